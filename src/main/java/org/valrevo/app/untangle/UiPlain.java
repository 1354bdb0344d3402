/*
 * Draws a rectangular UI element whose content is chosen by the constructor: a filled colour
 * rectangle, a bitmap (loaded from a resource id or supplied through setBitmap), or text that is
 * pre-rendered as a multi-line layout when it contains a newline. bitmapLogoRes records where the
 * bitmap comes from: 0 for none, a positive value for a resource loaded at display size, and -1
 * for a bitmap already held that is rescaled in place. createResource turns the display size and
 * sizeKoef into size, scaled bitmaps, text size, baseline and the layout buffer. draw paints
 * whichever content is set, faded by the element's alpha. setBitmap and setText swap content after
 * construction and, once a display size is known, pass it back through resizeDisplay before
 * repainting.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

public class UiPlain extends UiElement {
    /**
     * Drawn instead of the rectangle or text whenever it is non-null; setText clears it.
     */
    private Bitmap bitmapLogo = null;
    private Paint paint;
    private final int colorBg;
    /**
     * Alpha byte of the construction colour, 0..255; draw multiplies it by the element's alpha
     * every frame, so fading keeps the colour's own transparency.
     */
    private final float originalAlpha;
    private BitmapLoader.ScaleType scaleType;
    private int bitmapLogoRes;
    private String text;
    private Rect textRect;
    /**
     * True only while the text contains a newline; it selects the StaticLayout buffer path in
     * createResource.
     */
    private boolean flagTextLayout;
    /**
     * Holds the pre-rendered multi-line text at the layout's size; null makes draw fall back to a
     * single drawText call.
     */
    private Bitmap textLayoutBuffer;
    /**
     * Baseline offset from pos.y that centres the single-line text's ink bounds vertically.
     */
    private float textY;

    UiPlain(UiCallback callback, Activity activity, ArrayList<UiElementPosition> positions, Vector2D sizeKoef, int id, int colorBg, boolean dividePosAndAlpha, boolean touchable)
    {
        super(callback, activity, positions, sizeKoef, id, touchable, dividePosAndAlpha);
        // A zero coefficient means the full display width or height; the passed sizeKoef object is
        // changed in place.
        if (sizeKoef.x == 0.f) sizeKoef.x = 1.f;
        if (sizeKoef.y == 0.f) sizeKoef.y = 1.f;
        this.colorBg = colorBg;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorBg);
        // An arithmetic shift keeps the sign of colours whose alpha is above 127, so the mask is
        // needed: 0xFF000000 >> 24 is -1, and & 0xFF gives 255.
        originalAlpha = (colorBg >> 24) & 0xFF;
        bitmapLogoRes = 0;
        text = null;
    }

    UiPlain(UiCallback callback, Activity activity, int logoRes, BitmapLoader.ScaleType scaleType, ArrayList<UiElementPosition> positions, Vector2D sizeKoef, int id, boolean dividePosAndAlpha, boolean touchable)
    {
        super(callback, activity, positions, sizeKoef, id, touchable, dividePosAndAlpha);
        colorBg = 0;
        originalAlpha = 255;
        if (sizeKoef.x == 0.f) sizeKoef.x = 1.f;
        if (sizeKoef.y == 0.f) sizeKoef.y = 1.f;
        this.scaleType = scaleType;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0);
        bitmapLogoRes = logoRes;
        text = null;
    }

    UiPlain(UiCallback callback, Activity activity, ArrayList<UiElementPosition> positions, Vector2D sizeKoef, int id, String text, int textColor, boolean dividePosAndAlpha, boolean touchable)
    {
        super(callback, activity, positions, sizeKoef, id, touchable, dividePosAndAlpha);
        colorBg = 0;
        originalAlpha = (textColor >> 24) & 0xFF;
        // Text height defaults to 20% of the display height. sizeKoef.x is not defaulted, and
        // createResource reads a zero width as a request to size the element from the measured
        // text.
        if (sizeKoef.y == 0.f) sizeKoef.y = 0.2f;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        bitmapLogoRes = 0;
        textRect = new Rect();
        setText(text);
    }

    public void setBitmap(Bitmap bmp)
    {
        // Null clears both the bitmap and the resource marker, so the element draws its rectangle
        // or text again.
        if (bmp == null) {
            bitmapLogo = null;
            bitmapLogoRes = 0;
        } else {
            // Stores an immutable ARGB_8888 copy, so the caller keeps its own bitmap. The value -1
            // tells createResource to rescale this bitmap instead of loading a resource.
            bitmapLogo = bmp.copy(Bitmap.Config.ARGB_8888, false);
            bitmapLogoRes = -1;
            // With no display size yet there is nothing to scale to, so sizing is left to a later
            // resizeDisplay.
            if (displayWidth > 0 && displayHeight > 0) {
                    resizeDisplay(displayWidth, displayHeight);
            }
            repaint(false);
        }
    }

    public void setText(String txt)
    {
        text = txt;
        flagTextLayout = false;
        // буфер от предыдущего текста больше не актуален
        textLayoutBuffer = null;
        // A newline selects the pre-rendered StaticLayout path; single-line text is drawn directly
        // with drawText.
        if (text != null && text.indexOf('\n') != -1) flagTextLayout = true;
        // Text and bitmap exclude each other. draw prefers a bitmap, so the bitmap is dropped to
        // let the text show.
        if (text != null && bitmapLogo != null) {
            bitmapLogo = null;
            bitmapLogoRes = 0;
        }
        if (displayWidth > 0 && displayHeight > 0) {
            resizeDisplay(displayWidth, displayHeight);
        }
        repaint(false);
    }

    @Override
    public void draw(Canvas pCanvas) {
        super.draw(pCanvas);
        if (!isVisibleOnScreen()) return;
        // Example: a colour alpha of 128 and an element alpha of 0.5 give a paint alpha of 64.
        paint.setAlpha((int)(originalAlpha * alpha));
        if (bitmapLogo == null) {
            if (text == null) {
                pCanvas.drawRect(pos.x, pos.y, pos.x + size.x, pos.y + size.y, paint);
            } else {
                if (textLayoutBuffer != null) {
                    pCanvas.drawBitmap(textLayoutBuffer, pos.x, pos.y, paint);
                } else {
                    // Centre shifts right by half the free width. Right treats pos.x as the right
                    // edge and moves left by the text's ink width. Left draws from pos.x.
                    float x = pos.x;
                    if (curAlignment == UiElementPosition.Alignment.Centre) x += size.x / 2.f - textRect.width() / 2.f;
                    if (curAlignment == UiElementPosition.Alignment.Right) x -= textRect.width();
                    pCanvas.drawText(text, x, pos.y + textY, paint);
                }
            }
        } else {
            pCanvas.drawBitmap(bitmapLogo, pos.x, pos.y, paint);
        }
    }

    @Override
    protected void createResource(int displayWidth, int displayHeight) 	{
        // A non-zero marker means the size comes from the bitmap rather than from the
        // coefficients.
        if (bitmapLogoRes != 0) {
            if (bitmapLogoRes > 0) {
                // Positive ids are decoded already scaled to the target box, which is the display
                // size times sizeKoef.
                bitmapLogo = BitmapLoader.loadScaledBitmapFromResource(activity.getResources(), bitmapLogoRes,
                        scaleType, (int) (displayWidth * sizeKoef.x), (int) (displayHeight * sizeKoef.y));
            } else {
                if (bitmapLogo != null) {
                    int width = bitmapLogo.getWidth();
                    int height = bitmapLogo.getHeight();
                    try {
                        switch (scaleType) {
                            case IgnoreAspectRatio:
                                // Stretches to exactly the box size, so the aspect ratio can
                                // change.
                                bitmapLogo = Bitmap.createScaledBitmap(bitmapLogo, (int) (displayWidth * sizeKoef.x),
                                        (int) (displayHeight * sizeKoef.y), true);
                                break;
                            case KeepAspectRatio: {
                                // Fits inside the box. For example, a 200x100 bitmap in a 540x192
                                // box gives factors 2.7 and 1.92; the minimum, 1.92, yields
                                // 384x192.
                                float factor = Math.min(displayWidth * sizeKoef.x / (float) width,
                                        displayHeight * sizeKoef.y / (float) height);
                                width = (int) (width * factor);
                                height = (int) (height * factor);
                                bitmapLogo = Bitmap.createScaledBitmap(bitmapLogo, width, height, true);
                                break;
                            }
                            case KeepAspectRatioByExpanding: {
                                // Covers the box instead. The same case takes the maximum, 2.7,
                                // giving 540x270, taller than the box.
                                float factor = Math.max(displayWidth * sizeKoef.x / (float) width,
                                        displayHeight * sizeKoef.y / (float) height);
                                width = (int) (width * factor);
                                height = (int) (height * factor);
                                bitmapLogo = Bitmap.createScaledBitmap(bitmapLogo, width, height, true);
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                        // некорректный размер — оставляем исходный bitmap
                    }
                }
            }
            // After scaling, the element takes the bitmap's real pixel size, which can differ from
            // the box.
            if (bitmapLogo != null) {
                size.y = bitmapLogo.getHeight();
                size.x = bitmapLogo.getWidth();
            }
        } else {
            size.y = displayHeight * sizeKoef.y;
            size.x = displayWidth * sizeKoef.x;
        }
        if (text != null) {
            size.y = displayHeight * sizeKoef.y;
            // Glyphs fill 70% of the element height. For example, a 1000 px display and a 0.2
            // coefficient give a height of 200 and a text size of 140.
            paint.setTextSize(size.y * 0.7f);
            paint.getTextBounds(text, 0, text.length(), textRect);
            if (sizeKoef.x == 0.f) {
                // A zero width coefficient sizes the element to the text plus 18%, so a string
                // measuring 200 px gives a width of 236.
                size.x = paint.measureText(text) * 1.18f;
            } else {
                size.x = displayWidth * sizeKoef.x;
            }
            // Example: a height of 200 and ink bounds from -100 to 0 give exactCenterY -50, so the
            // baseline sits at 150 and the ink is centred.
            textY = size.y / 2.f - textRect.exactCenterY();
            if (flagTextLayout) {
                // Only Left maps to ALIGN_NORMAL; Centre and Right both centre the lines within
                // the layout width.
                Layout.Alignment align = Layout.Alignment.ALIGN_CENTER;;
                if (curAlignment == UiElementPosition.Alignment.Left) align = Layout.Alignment.ALIGN_NORMAL;
                TextPaint textPaint = new TextPaint(paint);
                // The wrap width is the full display width when no width coefficient is given,
                // which replaces the measured single-line width.
                if (sizeKoef.x == 0.f) size.x = displayWidth; else size.x = displayWidth * sizeKoef.x;
                StaticLayout staticLayout;
                // StaticLayout.Builder exists from API 23 and caps the text at 10 lines; the older
                // constructor path sets no line limit.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, (int)size.x)
                        .setAlignment(align)
                        .setLineSpacing(0, 1)
                        .setIncludePad(false)
                        .setMaxLines(10)
                        .build();
                } else {
                    staticLayout = new StaticLayout(text, textPaint, (int)size.x,
                        align, 1, 0, false);
                }
                // The element takes the layout's size, so multi-line text can be taller than the
                // coefficient height.
                size.x = staticLayout.getWidth();
                size.y = staticLayout.getHeight();
                try {
                    textLayoutBuffer = Bitmap.createBitmap((int) size.x, (int) size.y, Bitmap.Config.ARGB_8888);
                    // Cleared to transparent so that draw lays only the glyphs over whatever is
                    // beneath.
                    textLayoutBuffer.eraseColor(0);
                    staticLayout.draw(new Canvas(textLayoutBuffer));
                } catch (OutOfMemoryError e) {
                    textLayoutBuffer = null;
                }
            }
        }
    }
}
