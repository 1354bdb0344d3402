/*
 * Draws an animated progress indicator made of three parts: rayCount evenly spaced lines from the
 * centre, a spiral whose length follows progress, and a small figure built from two fixed paths
 * that rides the spiral's tip. Callers set the target with setCurrentState, and each draw eases
 * the shown state toward it, so progress animates only while frames keep being drawn.
 * resizeDisplay fixes a square or rectangular size. Enabling and touch input are ignored.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public class UiPlainLoading extends UiElement {
    private int rayCount;
    private float startAng;
    private Path path;
    private Path path2;
    private Paint paint;
    /**
     * Target progress, drawn as 0..1; state is the displayed value that chases it.
     */
    private float currentState;
    private float state;

    UiPlainLoading(UiCallback callback, Activity activity, ArrayList<UiElementPosition> positions, Vector2D sizeKoef, int id, boolean dividePosAndAlpha, boolean touchable)
    {
        super(callback, activity, positions, sizeKoef, id, touchable, dividePosAndAlpha);
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Figure coordinates are set around the origin; draw translates them to the tip, scales
        // them by 0.2 and rotates them there.
        path.moveTo(10, -20);
        path.lineTo(17, -45);
        path.lineTo(9, -35);
        path.lineTo(5, -43);
        path.lineTo(2, -36);
        path.lineTo(-2, -36);
        path.lineTo(-5, -43);
        path.lineTo(-9, -35);
        path.lineTo(-17, -45);
        path.lineTo(-10, -20);
        path.quadTo(-35, +20, 0, 35);
        path.quadTo(35, +20, 10, -20);

        // path2 holds only open curves and is drawn stroked.
        path2 = new Path();
        path2.moveTo(+10, -30);
        path2.quadTo(30, -45, 25, -80);
        path2.moveTo(+10, -23);
        path2.quadTo(25, -30, 31, -45);

        path2.moveTo(-10, -30);
        path2.quadTo(-30, -45, -25, -80);
        path2.moveTo(-10, -23);
        path2.quadTo(-25, -30, -31, -45);

        path2.moveTo(+10, -17);
        path2.quadTo(30, -10, 30, 3);
        path2.moveTo(-10, -17);
        path2.quadTo(-30, -10, -30, 3);

        path2.moveTo(+10, 0);
        path2.quadTo(40, 5, 35, 60);
        path2.moveTo(-10, 0);
        path2.quadTo(-40, 5, -35, 60);
        startAng = (float) Math.random() * 360f;
        // A random int in 0..65534 taken mod 4 gives 7 to 10 rays.
        rayCount = 7 + ((int) (Math.random() * 65535)) % 4;
        currentState = 0.f;
        state = 0.f;
    }

    public void setCurrentState(float pCurrentState) {
        currentState = pCurrentState;
        // Lowering the target snaps the shown state down at once; only increases are animated.
        if (currentState < state) state = currentState;
    }

    @Override
    public void draw(Canvas pCanvas) {
        super.draw(pCanvas);
        if (alpha == 0.f) return;
        if (state < currentState) {
            // Each frame moves 8% of the remaining gap, so the shown state approaches the target
            // without quite reaching it.
            state += (currentState - state) * 0.08f;
        }
        // The clamp keeps a target above 1 from drawing past the spiral's end.
        if (state > 1.f) state = 1.f;
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setAlpha((int)(alpha * 255f));
        paint.setStrokeWidth(2);
        Vector2D center = pos.sumed(size.multipled(0.5f));
        float kSize = Math.min(size.x, size.y);
        float maxRadius = kSize * 0.38f;
        float stepAng = 360f / rayCount;
        for (int i = 0; i < rayCount; ++i) {
            // Rays extend to half the shorter side, past the spiral's outer radius of 38%.
            Vector2D v = center.sumed(Vector2D.getRotated(startAng + stepAng * i, kSize * 0.5f));
            pCanvas.drawLine(center.x, center.y, v.x, v.y, paint);
        }

        // спираль, растущая вместе с прогрессом
        float step = maxRadius * 0.1f / rayCount;
        // Number of turns: step times rayCount is 10% of maxRadius, so this is about 10, and
        // the radius grows from 10% to about 110% of maxRadius.
        int count = (int) (maxRadius / (step * rayCount));
        int allCount = count * rayCount;
        // pre starts at the centre, so when no segment is drawn (state 0) the tip line runs from
        // the centre.
        Vector2D pre = new Vector2D(center.x, center.y);
        float rad = maxRadius * 0.1f;
        // Each segment advances one ray step in angle and one step in radius. For example, 8 rays,
        // 10 turns and state 0.5 give allCount 80 and 39 segments, ending at step index 39.
        for (int i = 0; i < state * allCount - 1.f; ++i) {
            Vector2D v = center.sumed(Vector2D.getRotated(startAng + (i) * stepAng, rad));
            rad += step;
            Vector2D v1 = center.sumed(Vector2D.getRotated(startAng + (i + 1) * stepAng, rad));
            pCanvas.drawLine(v.x, v.y, v1.x, v1.y, paint);
            pre.set(v1);
        }
        pCanvas.save();
        // The tip sits at the exact fractional position: 0.5 × 360 × 10 is 1800 degrees, which is
        // step index 40 for 8 rays, one step past the last segment.
        Vector2D v = center.sumed(Vector2D.getRotated(startAng + state * 360.f * count, maxRadius * 0.1f + step * allCount * state));
        pCanvas.drawLine(pre.x, pre.y, v.x, v.y, paint);
        pCanvas.translate(v.x, v.y);
        pCanvas.scale(0.2f, 0.2f);
        // This rotation turns the figure to follow the tip's angle, offset by 180 degrees.
        pCanvas.rotate(startAng + 180.f + state * 360.f * count);
        paint.setStrokeWidth(2.5f);
        // Colour and stroke width are reset at the top of every draw because these lines leave
        // them black and 2.5.
        paint.setColor(Color.argb((int) (alpha * 255f), 0, 0, 0));
        pCanvas.drawPath(path, paint);
        // A new Paint fills by default, so path is filled and path2 is stroked; the style goes
        // back to FILL for the next frame.
        paint.setStyle(Paint.Style.STROKE);
        pCanvas.drawPath(path2, paint);
        paint.setStyle(Paint.Style.FILL);
        pCanvas.restore();
    }

    @Override
    public void resizeDisplay(int displayWidth, int displayHeight) {
        // A zero coefficient makes the element square, taken from the other axis: a coefficient of
        // (0.3, 0) on a 1080 px wide display gives 324x324.
        if (sizeKoef.y == 0.f) {
            size.x = displayWidth * sizeKoef.x;
            size.y = size.x;
        } else if (sizeKoef.x == 0.f) {
            size.y = displayHeight * sizeKoef.y;
            size.x = size.y;
        } else {
            size.y = displayHeight * sizeKoef.y;
            size.x = displayWidth * sizeKoef.x;
        }
        super.resizeDisplay(displayWidth, displayHeight);
    }

    @Override
    public void setEnabled(boolean enable) {
    }


    @Override
    public void touchEvent(Vector2D position, int type) {
    }
}
