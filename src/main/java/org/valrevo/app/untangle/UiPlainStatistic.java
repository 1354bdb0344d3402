/*
 * Draws a statistics panel: a background rectangle, a heading line, and three rows of level
 * labels, each with a value string right-aligned in its own colour. setLevels takes the three
 * values as one semicolon-separated string. calcTextRect measures the values so that draw can
 * right-align them; the widths depend on both the text size and the value, so measuring runs again
 * after either changes. resizeDisplay sets the size from the display and sizeKoef and derives all
 * text sizes from the height. Each paint keeps its colour's alpha byte, which is multiplied by the
 * element's alpha on every draw.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class UiPlainStatistic extends UiElement {
    private Paint paint;
    private Paint paintNormal;
    private Paint paintHard;
    private Paint paintVeryHard;
    private Paint paintComplete;
    private float originalAlpha;
    private float originalAlphaNormal;
    private float originalAlphaHard;
    private float originalAlphaVeryHard;
    private float originalAlphaComplete;
    private Rect textRectNormal;
    private Rect textRectHard;
    private Rect textRectVeryHard;
    private String valueNormal;
    private String valueHard;
    private String valueVeryHard;

    UiPlainStatistic(UiCallback callback, Activity activity, ArrayList<UiElementPosition> positions, Vector2D sizeKoef, int id, int colorBg, int colorComplete, int colorNormal, int colorHard, int colorVeryHard, boolean dividePosAndAlpha)
    {
        // The panel is always created touchable.
        super(callback, activity, positions, sizeKoef, id, true, dividePosAndAlpha);
        // Zero coefficients mean the full display width or height.
        if (sizeKoef.x == 0.f) sizeKoef.x = 1.f;
        if (sizeKoef.y == 0.f) sizeKoef.y = 1.f;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorBg);
        // Top byte of the colour, masked because >> keeps the sign; the other four alpha values
        // below are taken the same way.
        originalAlpha = (colorBg >> 24) & 0xFF;
        paintComplete = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintComplete.setColor(colorComplete);
        originalAlphaComplete = (colorComplete >> 24) & 0xFF;
        paintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintNormal.setColor(colorNormal);
        originalAlphaNormal = (colorNormal >> 24) & 0xFF;
        paintHard = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHard.setColor(colorHard);
        originalAlphaHard = (colorHard >> 24) & 0xFF;
        paintVeryHard = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintVeryHard.setColor(colorVeryHard);
        originalAlphaVeryHard = (colorVeryHard >> 24) & 0xFF;
        textRectNormal = new Rect();
        textRectHard = new Rect();
        textRectVeryHard = new Rect();
        // Values start empty so that measuring and drawing work before setLevels supplies data.
        valueNormal = "";
        valueHard = "";
        valueVeryHard = "";
    }

    void setLevels(String value) {
        // For example, "12;5;1" fills the three rows. Fewer than three parts leave the old values,
        // and parts after the third are ignored.
        String[] data = value.split(";");
        if (data.length >= 3) {
            valueNormal = data[0];
            valueHard = data[1];
            valueVeryHard = data[2];
            // Widths must be measured again before the repaint, or the new values would be
            // right-aligned using the old widths.
            calcTextRect();
            repaint(false);
        }
    }


    @Override
    public void draw(Canvas pCanvas) {
        super.draw(pCanvas);
        if (alpha == 0.f) return;
        paint.setAlpha((int)(originalAlpha * alpha));
        paintComplete.setAlpha((int)(originalAlphaComplete * alpha));
        paintNormal.setAlpha((int)(originalAlphaNormal * alpha));
        paintHard.setAlpha((int)(originalAlphaHard * alpha));
        paintVeryHard.setAlpha((int)(originalAlphaVeryHard * alpha));
        pCanvas.drawRect(pos.x, pos.y, pos.x + size.x, pos.y + size.y, paint);

        // The usable height after 10% margins top and bottom is split in four, so a 600x400 panel
        // gets 80 per row.
        float heightText = size.y - size.y * 0.1f * 2.f;
        heightText /= 4f;
        // Vertical offsets scale with the width. For a 600x400 panel the heading baseline is 60
        // below the top and the rows sit at 170, 250 and 330.
        pCanvas.drawText(activity.getString(R.string.statistics_level_complete),
                pos.x + size.x * 0.07f,
                pos.y + size.x * 0.1f,
                paintComplete);
        pCanvas.drawText(activity.getString(R.string.statistics_level_normal),
                pos.x + size.x * 0.07f,
                pos.y + size.x * 0.1f * 1.5f + heightText,
                paintNormal);
        // Each value ends 7% of the width in from the right side, so it is shifted left by its
        // measured ink width; for a width of 600, values end at 558.
        pCanvas.drawText(valueNormal,
                pos.x + size.x - size.x * 0.07f - textRectNormal.width(),
                pos.y + size.x * 0.1f * 1.5f + heightText,
                paintNormal);

        pCanvas.drawText(activity.getString(R.string.statistics_level_hard),
                pos.x + size.x * 0.07f,
                pos.y + size.x * 0.1f * 1.5f + heightText * 2f,
                paintHard);
        pCanvas.drawText(valueHard,
                pos.x + size.x - size.x * 0.07f - textRectHard.width(),
                pos.y + size.x * 0.1f * 1.5f + heightText * 2f,
                paintHard);

        pCanvas.drawText(activity.getString(R.string.statistics_level_very_hard),
                pos.x + size.x * 0.07f,
                pos.y + size.x * 0.1f * 1.5f + heightText * 3,
                paintVeryHard);
        pCanvas.drawText(valueVeryHard,
                pos.x + size.x - size.x * 0.07f - textRectVeryHard.width(),
                pos.y + size.x * 0.1f * 1.5f + heightText * 3f,
                paintVeryHard);

    }

    private void calcTextRect()
    {
        paintNormal.getTextBounds(valueNormal, 0, valueNormal.length(), textRectNormal);
        paintHard.getTextBounds(valueHard, 0, valueHard.length(), textRectHard);
        paintVeryHard.getTextBounds(valueVeryHard, 0, valueVeryHard.length(), textRectVeryHard);
    }

    @Override
    public void resizeDisplay(int displayWidth, int displayHeight) {
        size.y = displayHeight * sizeKoef.y;
        size.x = displayWidth * sizeKoef.x;
        // The heading is slightly larger than the rows: a 400 px tall panel gives about 46.7 for
        // the heading and 40 for the rows.
        paintComplete.setTextSize((size.y / 6.f) * 0.7f);
        paintNormal.setTextSize((size.y / 7.f) * 0.7f);
        paintHard.setTextSize((size.y / 7.f) * 0.7f);
        paintVeryHard.setTextSize((size.y / 7.f) * 0.7f);
        // The text sizes have just changed, so the value widths are measured again before layout
        // continues.
        calcTextRect();
        super.resizeDisplay(displayWidth, displayHeight);
    }
}
