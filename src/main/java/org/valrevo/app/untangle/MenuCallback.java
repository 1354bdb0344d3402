/*
 * Receives a finished game's result with a share bitmap, and typed events with an integer
 * parameter.
 */
package org.valrevo.app.untangle;

import android.graphics.Bitmap;

public interface MenuCallback {

	public void gameEnd(ResultInfo aDataResult, Bitmap aShareBitmap);

	public void event(EventType aEventType, int aParam); 

}
