/*
 * Only draws a 50 dp strip reading Ad, where the SDK's banner loads ads; pause, resume and destroy
 * do nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for the ad network's banner (the ad SDK is not served here): a plain coloured strip
 * with the word "Ad".
 */
public class AdView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(70, 90, 160));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (50 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(getHeight() * 0.5f);
        canvas.drawText("Ad", getWidth() * 0.5f, getHeight() * 0.68f, paint);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
