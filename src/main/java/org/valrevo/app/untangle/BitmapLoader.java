package org.valrevo.app.untangle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Loads bitmaps from resources or from a Base64 PNG and scales them; every method returns null
 * where the image cannot be had.
 */
public class BitmapLoader {

    public enum ScaleType {
        NoScale,                    // as it is
        IgnoreAspectRatio,          // stretched to exactly w x h
        KeepAspectRatio,            // fitted inside w x h
        KeepAspectRatioByExpanding  // covers w x h, overflowing one side
    }

    public static Bitmap loadScaledBitmapFromResource(Resources res, int resId) {
        // Mutable, so callers may draw on what they get.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        // A missing resource or too little memory gives null instead of an exception.
        try {
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (Resources.NotFoundException | OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap loadScaledBitmapFromResource(Resources res, int resId, int w, int h) {
        // This overload defaults to fitting inside w x h with the aspect ratio kept.
        return loadScaledBitmapFromResource(res, resId, ScaleType.KeepAspectRatio, w, h);
    }

    public static Bitmap loadScaledBitmapFromResource(Resources res, int resId, ScaleType scaleType, int w, int h) {
        return scaleBitmap(loadScaledBitmapFromResource(res, resId), scaleType, w, h);
    }

    /**
     * data is a Base64 PNG as RemoteSettings stores it; empty or not an image gives null.
     */
    public static Bitmap loadScaledBitmapFromResource(Resources res, String data, int w, int h) {
        if (data == null || data.isEmpty())
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        try {
            // Bad Base64 throws IllegalArgumentException, which is caught below. Bytes that are no
            // image decode to null, which scaleBitmap passes on.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return scaleBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options),
                    ScaleType.KeepAspectRatio, w, h);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, ScaleType scaleType, int w, int h) {
        // Null passes through. A target of zero or less on either side returns the same bitmap
        // unscaled.
        if (bitmap == null || scaleType == ScaleType.NoScale || w <= 0 || h <= 0)
            return bitmap;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float factor;
        switch (scaleType) {
            case IgnoreAspectRatio:
                return scale(bitmap, w, h);
            case KeepAspectRatio:
                // 40x20 into 10x30: min(0.25, 1.5) = 0.25 gives 10x5. Expanding takes max = 1.5
                // and gives 60x30.
                factor = Math.min(w / width, h / height);
                break;
            default:
                factor = Math.max(w / width, h / height);
                break;
        }
        return scale(bitmap, Math.round(width * factor), Math.round(height * factor));
    }

    private static Bitmap scale(Bitmap bitmap, int w, int h) {
        try {
            // At least 1 pixel per side, because createScaledBitmap rejects a size of 0.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, w), Math.max(1, h), true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
