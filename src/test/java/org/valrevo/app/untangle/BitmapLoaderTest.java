/*
 * Checks BitmapLoader's scaling on a 40x20 bitmap, and its resource loader on the star drawable
 * and on an unknown id. Its Base64 loader is checked on a PNG made in the test and on strings that
 * are empty, null, not an image or not Base64. Every bitmap that loads must also be mutable and
 * take a drawn colour.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** BitmapLoader's scale types and its resource and Base64 sources. */
@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Compares one "WxH" string, so a failure shows both sizes together.
     */
    private static void assertSize(int w, int h, Bitmap b) {
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    /** The bitmap takes a drawn colour. */
    private static void assertDrawable(Bitmap b) {
        assertTrue(b.isMutable());
        new Canvas(b).drawColor(Color.BLUE);
        assertEquals(Color.BLUE, b.getPixel(0, 0));
    }

    @Test
    public void scaleTypes() {
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        assertSame(src, BitmapLoader.scaleBitmap(src, BitmapLoader.ScaleType.NoScale, 10, 30));
        assertSize(10, 30, BitmapLoader.scaleBitmap(src, BitmapLoader.ScaleType.IgnoreAspectRatio, 10, 30));
        // KeepAspectRatio uses the factor min(10/40, 30/20) = 0.25, which gives 10x5.
        assertSize(10, 5, BitmapLoader.scaleBitmap(src, BitmapLoader.ScaleType.KeepAspectRatio, 10, 30));
        // Expanding uses max(0.25, 1.5) = 1.5, which gives 60x30 and overflows the target width of
        // 10.
        assertSize(60, 30, BitmapLoader.scaleBitmap(src, BitmapLoader.ScaleType.KeepAspectRatioByExpanding, 10, 30));
        // No target size: left as it is.
        assertSame(src, BitmapLoader.scaleBitmap(src, BitmapLoader.ScaleType.KeepAspectRatio, 0, 30));
    }

    @Test
    public void resourceLoadsDrawableAndFits() {
        Bitmap star = BitmapLoader.loadScaledBitmapFromResource(res, R.drawable.star);
        assertSize(64, 64, star);
        assertDrawable(star);

        Bitmap fitted = BitmapLoader.loadScaledBitmapFromResource(res, R.drawable.star, 50, 50);
        // The star is square, so fitting it into 50x50 scales both sides by the same factor and
        // gives 50x50.
        assertSize(50, 50, fitted);
        assertDrawable(fitted);

        // An id with no resource ends in the caught NotFoundException and gives null.
        assertNull(BitmapLoader.loadScaledBitmapFromResource(res, 0x7f0fffff));
    }

    @Test
    public void base64PngFitsAndOtherStringsGiveNull() {
        Bitmap src = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, png);
        String data = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);

        Bitmap icon = BitmapLoader.loadScaledBitmapFromResource(res, data, 16, 16);
        // For 8x4 into 16x16, min(16/8, 16/4) = 2 gives 16x8. The pixel at 8,4 lies inside the
        // scaled red area.
        assertSize(16, 8, icon);
        assertEquals(Color.RED, icon.getPixel(8, 4));
        assertDrawable(icon);
        // When the target equals its own size, the factor is 1, and the result must still be
        // mutable and take drawing.
        assertDrawable(BitmapLoader.loadScaledBitmapFromResource(res, data, 8, 4));  // its own size

        assertNull(BitmapLoader.loadScaledBitmapFromResource(res, "", 16, 16));
        assertNull(BitmapLoader.loadScaledBitmapFromResource(res, (String) null, 16, 16));
        // This is valid Base64 whose bytes are no image. The decoder returns null, and scaleBitmap
        // passes the null through.
        assertNull(BitmapLoader.loadScaledBitmapFromResource(res, "aGVsbG8=", 16, 16));  // "hello"
        // Either decoding throws, which is caught, or the bytes make no image; both give null.
        assertNull(BitmapLoader.loadScaledBitmapFromResource(res, "not base64 !", 16, 16));
    }
}
