/*
 * Lets the player step through the game backgrounds in BgArray, showing the selected one in a
 * bordered preview with a left and a right arrow button. The selection is read from the
 * "GameBackground" preference on the first draw. It is changed by arrow clicks, which arrive
 * through action because the viewer is the buttons' callback. It is saved back and sent to this
 * viewer's callback with the drawable id in param1. The preview buffer is rebuilt in draw whenever
 * needPrepereBuffer has been set by a resize or a change of selection. Touches are routed to the
 * buttons by the viewer itself.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;

public class UiPicViewer extends UiElement implements UiCallback {

    /**
     * Button that took ACTION_DOWN; it also gets the matching ACTION_UP.
     */
    private UiElement focusElement;
    private ArrayList<GameButton> uiButtons;
    /**
     * The preference read waits for the first draw.
     */
    private boolean firstInit;

    private Paint paintBg;
    private Bitmap buffer;
    private boolean needPrepereBuffer;

    /**
     * Index into BgArray, kept in range by checkButton.
     */
    private int backgroundIndex;
    private static final int[] BgArray = new int[] {R.drawable.game_fon_1,
            R.drawable.game_fon_2,
            R.drawable.game_fon_3,
            R.drawable.game_fon_4,
            R.drawable.game_fon_5,
            R.drawable.game_fon_6,
            R.drawable.game_fon_7,
            R.drawable.game_fon_8,
            R.drawable.game_fon_9,
            R.drawable.game_fon_10
    };
    /**
     * Ids of the arrow buttons, which report to this viewer's action.
     */
    public static final int IdElementButPrev = 1250;
    public static final int IdElementButNext = 1251;

    UiPicViewer(UiCallback callback, Activity activity,
                ArrayList<UiElementPosition> elementPosition,
                Vector2D size, int id) {
        super(callback, activity, elementPosition, size, id, true, false);

        if (sizeKoef.x == 0)
            sizeKoef.x = 1;
        if (sizeKoef.y == 0)
            sizeKoef.y = 1;

        paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        needPrepereBuffer = false;
        buffer = null;

        focusElement = null;
        firstInit = true;

        uiButtons = new ArrayList<>();
        // The arrows sit 0.425 of the viewer width left and right of its first position, at the
        // same y, and start at HideAlpha. With x 0.5 and width 0.8 they land at 0.16 and 0.84.
        uiButtons.add(new GameButton(this, activity,
                new ArrayList<>(Collections.singletonList(new UiElementPosition(
                                new Vector2D(
                                        elementPosition.get(0).position.x - size.x * 0.425f,
                                        elementPosition.get(0).position.y),
                                HideAlpha))),
                new Vector2D(0.09f, 0.2f),
                IdElementButPrev, R.drawable.pointer_left,
                Color.rgb(0xe6, 0xe6, 0x32),
                2.0f, false));

        uiButtons.add(new GameButton(this, activity,
                new ArrayList<>(Collections.singletonList(new UiElementPosition(
                        new Vector2D(
                                elementPosition.get(0).position.x + size.x * 0.425f,
                                elementPosition.get(0).position.y),
                        HideAlpha))),
                new Vector2D(0.09f, 0.2f),
                IdElementButNext, R.drawable.pointer_right,
                Color.rgb(0xe6, 0xe6, 0x32),
                2.0f, false));

        backgroundIndex = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // On the first draw the stored index is loaded, clamped by checkButton before the array
        // lookup, and reported, so the listener can apply the background with no click.
        if (firstInit) {
            firstInit = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            backgroundIndex = prefs.getInt("GameBackground", 0);
            checkButton();
            callback.action(id, TypeActionClick, BgArray[backgroundIndex], 0);

        }
        // When hidden, neither the preview nor the buttons are drawn.
        if (alpha == 0.0f)
            return;
        if (needPrepereBuffer) {
            needPrepereBuffer = false;
            prepereBuffer();
        }
        if (buffer != null) {
            paintBg.setAlpha((int) (alpha * 255.0f));
            // The buffer is centred in the element box; being 70% as wide, it leaves room on each
            // side for the arrows.
            canvas.drawBitmap(buffer,
                    pos.x + (size.x - buffer.getWidth()) / 2.0f,
                    pos.y + (size.y - buffer.getHeight()) / 2.0f,
                    paintBg);
        }

        // Buttons are drawn after the preview so they appear on top.
        for (GameButton button :
                uiButtons)
            button.draw(canvas);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        for (GameButton button : uiButtons)
            button.setVisible(visible);
    }

    private void prepereBuffer() {

        // The preview takes the middle 70% of the width and the full height; with size.x 1000 it
        // is 700 wide and starts 150 in.
        Rect2D bounds = new Rect2D(
                pos.x + size.x * 0.15f,
                pos.y,
                size.x * 0.7f,
                size.y
        );

        buffer = null;
        if (backgroundIndex >= 0 && backgroundIndex < BgArray.length)
            buffer = BitmapLoader.loadScaledBitmapFromResource(activity.getResources(), BgArray[backgroundIndex],
                    (int) bounds.width(), (int) bounds.height());
        if (buffer != null) {
            Canvas canvas = new Canvas(buffer);
            paintBg.setColor(Color.rgb(190, 190, 210));
            paintBg.setStrokeWidth(buffer.getWidth() * 0.01f);
            paintBg.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, buffer.getWidth(), buffer.getHeight(), paintBg);
        }

        // A blank buffer is created when loading failed or the loaded size differs from the target
        // box.
        boolean needCreate = (buffer == null);
        if (buffer != null) {
            if (buffer.getWidth() != bounds.width() || buffer.getHeight() != bounds.height())
                needCreate = true;
        }

        if (needCreate) {
            try {
                buffer = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
                buffer.eraseColor(Color.TRANSPARENT);
            } catch (OutOfMemoryError err) {
                buffer = null;
            }
        }

        // The image is scaled to cover the whole box and centred, with negative offsets on the
        // overflowing side, so the buffer crops it. A border 1% of the buffer width is then drawn
        // around the edge.
        if (buffer != null && backgroundIndex >= 0 && backgroundIndex < BgArray.length) {
            Canvas canvas = new Canvas(buffer);

            Bitmap bitmap = BitmapLoader.loadScaledBitmapFromResource(activity.getResources(), BgArray[backgroundIndex],
                    BitmapLoader.ScaleType.KeepAspectRatioByExpanding, (int) bounds.width(), (int) bounds.height());
            if (bitmap != null) {
                float centerX = (buffer.getWidth() - bitmap.getWidth()) * 0.5f;
                float centerY = (buffer.getHeight() - bitmap.getHeight()) * 0.5f;
                canvas.drawBitmap(bitmap, centerX, centerY, null);
                bitmap.recycle();
            }
            paintBg.setColor(Color.rgb(190, 190, 210));
            paintBg.setStrokeWidth(buffer.getWidth() * 0.01f);
            paintBg.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, buffer.getWidth(), buffer.getHeight(), paintBg);
        }
    }

    /**
     * Clamps the index to 0..length-1 and disables the arrow at each end: index 0 disables prev,
     * and index 9 of ten disables next.
     */
    private void checkButton() {
        if (backgroundIndex < 0)
            backgroundIndex = 0;
        if (backgroundIndex >= BgArray.length)
            backgroundIndex = BgArray.length - 1;
        uiButtons.get(0).setEnabled(backgroundIndex != 0);
        uiButtons.get(1).setEnabled((backgroundIndex + 1) != BgArray.length);
    }

    /**
     * Returns the drawable resource id, not the index.
     */
    public int getBgIndex(){
        return BgArray[backgroundIndex];
    }

    @Override
    public void action(int id, int action, int param1, int param2) {

        // Only a click counts; the index is saved and reported only when the clamp
        // actually changed it.
        if (action == TypeActionClick) {

            // Pressing prev at index 0 makes -1, which checkButton clamps back to 0, so old equals
            // the result and nothing is saved.
            int old = backgroundIndex;

            if (id == IdElementButPrev)
                backgroundIndex--;
            if (id == IdElementButNext)
                backgroundIndex++;

            checkButton();

            if (old != backgroundIndex) {
                needPrepereBuffer = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                prefs.edit().putInt("GameBackground", backgroundIndex).apply();
                callback.action(this.id, TypeActionClick, BgArray[backgroundIndex], 0);
            }
        }
        // A repaint is requested for every action, click or not.
        repaint(false);
    }

    @Override
    public void resizeDisplay(int w, int h) {
        // The viewer size follows the display times its factors, and the preview is rebuilt on the
        // next draw.
        size.y = h * sizeKoef.y;
        size.x = w * sizeKoef.x;
        needPrepereBuffer = true;
        super.resizeDisplay(w, h);
        // Buttons are resized after the base call, with the viewer's display size.
        for (GameButton button : uiButtons)
            button.resizeDisplay(displayWidth, displayHeight);
    }

    @Override
    public void touchEvent(Vector2D pos, int event) {
        // ACTION_DOWN hit-tests touchable, visible buttons from last to first, passing 1.35 to
        // isInside, and gives focus to the first hit.
        if (event == MotionEvent.ACTION_DOWN) {
            focusElement = null;
            for (int i = uiButtons.size() - 1; i >= 0; i--) {
                if (uiButtons.get(i).isTouchable()
                        && uiButtons.get(i).isVisible()
                        && uiButtons.get(i).isInside(pos, 1.35f)) {
                    focusElement = uiButtons.get(i);
                    focusElement.touchEvent(pos, event);
                    break;
                }
            }
            repaint(false);
        }
        // ACTION_UP goes to the focused button even if the finger has moved off it; other event
        // types are ignored.
        if (event == MotionEvent.ACTION_UP) {
            repaint(false);
            if (focusElement != null) {
                focusElement.touchEvent(pos, event);
                focusElement = null;
            } else {
                // A tap on the preview itself, with no button pressed, is reported as a click
                // with param2 1001.
                if (isInside(pos)) {
                    // Sent only when no button took the matching ACTION_DOWN and the release point
                    // is inside the viewer.
                    callback.action(id, TypeActionClick, 0, 1001);
                }
            }
        }
    }
}
