/*
 * Builds and draws a full-screen composite: a supplied logo bitmap drawn twice under different
 * transforms, with a resource image laid over it, cached in bitmapBg and shown with the element's
 * alpha. setBitmap takes over the incoming bitmap and rebuilds the composite once a display size
 * is known. resizeDisplay does the rebuilding and then hands off to the base class. draw only
 * blits the cached composite, so nothing appears until a resize has produced it.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

public class UiFinalScreen extends UiElement {

    /**
     * Base opacity that draw multiplies by alpha; with alpha 0.5 the paint alpha becomes (int)
     * 127.5 = 127.
     */
    private float originalAlpha = 255;
    private Paint paint;
    private Bitmap bitmapLogo;
    private Bitmap bitmapBg;

    UiFinalScreen(UiCallback callback, Activity activity,
                  ArrayList<UiElementPosition> elementPosition,
                  Vector2D size, int id, boolean dividePosAndAlpha) {
        super(callback, activity, elementPosition, size, id, true, dividePosAndAlpha);

        // A zero factor would make every computed size zero, so it falls back to 1, meaning the
        // full display width or height.
        if (sizeKoef.x == 0)
            sizeKoef.x = 1;
        if (sizeKoef.y == 0)
            sizeKoef.y = 1;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.TRANSPARENT);

        bitmapLogo = null;
        bitmapBg = null;
    }

    public void setBitmap(Bitmap logo) {
        // The previous logo is recycled, and the argument is copied to ARGB_8888 and then
        // recycled, so callers must not use it after this call.
        if (bitmapLogo != null) bitmapLogo.recycle();
        bitmapLogo = logo.copy(Bitmap.Config.ARGB_8888, false);
        logo.recycle();
        // Before the first resizeDisplay the display size is still 0, so building waits for that
        // call.
        if (displayWidth > 0 && displayHeight > 0)
            resizeDisplay(displayWidth, displayHeight);
        repaint(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (alpha == 0.0f)
            return;

        paint.setAlpha((int) (originalAlpha * alpha));

        if (bitmapBg != null)
            canvas.drawBitmap(bitmapBg, pos.x, pos.y, paint);

    }

    @Override
    public void resizeDisplay(int w, int h) {

        size.x = w * sizeKoef.x;
        // The composite is first laid out at a fixed aspect ratio taken from the width alone; with
        // w = 1080 and factors of 1 it is 1080 x about 2009, whatever the screen height.
        size.y = w * 1.8601851f * sizeKoef.y;

        if (bitmapLogo != null) {
            bitmapLogo = Bitmap.createScaledBitmap(
                    bitmapLogo, (int) size.x, (int) size.y, true);
        }

        if (bitmapBg != null) {
            bitmapBg.recycle();
            bitmapBg = null;
        }
        try {
            // Keeps createBitmap from being called with zero or negative dimensions.
            if (size.x > 1 && size.y > 1) {
                bitmapBg = Bitmap.createBitmap((int) size.x, (int) size.y, Bitmap.Config.ARGB_8888);
                Bitmap mask = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(activity.getResources(), R.drawable.final_screen_bg),
                        (int) size.x, (int) size.y, true);

                bitmapBg.eraseColor(Color.TRANSPARENT);
                Canvas canvas = new Canvas(bitmapBg);
                Paint paint = new Paint();
                // The logo is drawn twice, once scaled about a point left of centre, and once
                // scaled, rotated 13.5 degrees and shifted about the centre. save and restore keep
                // each transform from affecting the next draw, and the image drawn last covers
                // both copies.
                if (bitmapLogo != null) {
                    canvas.save();
                    canvas.scale(0.84f, 0.70f, canvas.getWidth() * 0.27f, canvas.getHeight() * 0.475f);
                    canvas.drawBitmap(bitmapLogo, 0, 0, paint);
                    canvas.restore();

                    canvas.save();
                    canvas.scale(0.83f, 0.70f, canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
                    canvas.rotate(13.5f, canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
                    canvas.translate(-canvas.getWidth() * 0.015f, canvas.getHeight() * 0.01f);
                    canvas.drawBitmap(bitmapLogo, 0, 0, paint);
                    canvas.restore();
                }
                canvas.drawBitmap(mask, 0, 0, paint);

            }
        } catch (OutOfMemoryError err) {
            // When memory runs out, the composite is dropped and draw shows only what the base
            // class paints.
            bitmapBg = null;
        }

        // The height then switches to the real display height, and the fixed-ratio composite is
        // stretched to it; with h = 1920 the 1080 x 2009 layout becomes 1080 x 1920.
        size.y = h * sizeKoef.y;
        if (bitmapBg != null) {
            bitmapBg = Bitmap.createScaledBitmap(
                    bitmapBg, (int) size.x, (int) size.y, true);
        }
        super.resizeDisplay(w, h);
    }
}
