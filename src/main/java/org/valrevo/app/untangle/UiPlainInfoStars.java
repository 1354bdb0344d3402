/*
 * Shows a rating as a horizontal strip of MAX_STARS star images, filled from the left up to the
 * given count and disabled for the rest. Each setStar call composes a new strip and hands it to
 * setBitmap, which keeps its own copy and rescales it with KeepAspectRatio. The resource id 0
 * passed to the superclass means nothing is loaded from resources.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.ArrayList;

public class UiPlainInfoStars extends UiPlain {
    public static final int MAX_STARS = 3;

    UiPlainInfoStars(UiCallback callback, Activity activity, ArrayList<UiElementPosition> positions, Vector2D sizeKoef, int id, boolean dividePosAndAlpha, boolean touchable)
    {
        super(callback, activity, 0, BitmapLoader.ScaleType.KeepAspectRatio, positions, sizeKoef, id, dividePosAndAlpha, touchable);
        setStar(MAX_STARS);
    }

    public void setStar(int count)
    {
        Bitmap enableStar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.star);
        Bitmap disableStar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.star_disabled);
        int singleStarWidth = disableStar.getWidth();
        // Every slot uses the disabled star's size, so three 64 px stars make a 192 px strip.
        int width = singleStarWidth * MAX_STARS;
        int height = disableStar.getHeight();
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (int i = 0; i < MAX_STARS; ++i) {
                // A count of 2 fills slots 0 and 1 only; counts above MAX_STARS fill every slot,
                // and zero or below fill none.
                if (count > i) {
                    canvas.drawBitmap(enableStar, singleStarWidth * i, 0, null);
                } else {
                    canvas.drawBitmap(disableStar, singleStarWidth * i, 0, null);
                }
            }
            // The decoded sources are no longer needed once they are drawn into the strip, which
            // setBitmap copies.
            disableStar.recycle();
            enableStar.recycle();
            setBitmap(bitmap);
        } catch (OutOfMemoryError e){}
    }
}
