/*
 * Shows a modal dialog over a dimmed full-screen backdrop, with a title, wrapped body text, a row
 * of buttons and an optional "do not show again" checkbox. setContent rebuilds the child buttons
 * from a flag word and marks the offscreen bitmap stale. The next draw with nonzero alpha rebuilds
 * the bitmap through prepereBuffer, which also moves the buttons below the text. Touches go to the
 * topmost hit button on down, and to that same button on up. Button events return through action,
 * which adds the checkbox state and dialogId before passing them to the outer callback.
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
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;

public class UiCustomDialog extends UiElement implements UiCallback {

    // Button
    public static final int ButtonOk = 200;        // Ok
    /**
     * Button layouts are exact values in the low 16 bits of the setContent flags, not bits, so
     * only one layout can be chosen per dialog.
     */
    public static final int ButtonYesNo = 201;     // Yes, No
    public static final int ButtonYesNoCancel = 202;  // Yes Cancel No
    public static final int DialogIdNone = 4000;
    /**
     * Sent to the outer callback as the third argument of action, in place of the touch value.
     */
    public static final int DialogNotShowAgain = 4001;     // 4001 пользователь выбрал не показывать окно в будущем
    public static final int DialogShowAgain = 4002;        // 4002 пользователь выбрал показать окно в будущем



    /**
     * Lies above ButtonMask, so it can be ORed with a layout; for example ButtonYesNo |
     * CheckBoxNotShow is 0x100C9, and masking with ButtonMask gives back 201.
     */
    public static final int CheckBoxNotShow = 0x10000; // Чек бокс не показывать в будущем
    public static final int ButtonMask = 0xFFFF;

    /**
     * Ids given to the child buttons, which come back as the id argument of action.
     */
    public static final int IdElementButOk = 1150;
    public static final int IdElementButNo = 1151;
    public static final int IdElementButCancel = 1152;
    public static final int IdElementCheckBoxNotShow = 1153;   // Чек бокс не показывать в будущем

    private Paint paint;    // Заливка закрашиваемой области
    /**
     * Alpha byte of the backdrop colour, scaled each frame by the fade value; for example bg
     * 0x80000000 gives 128, which becomes 64 at alpha 0.5.
     */
    private float originalAlpha;
    /**
     * colorBg fills the dialog panel, while colorFg colours the title, the body text and the
     * checkbox label.
     */
    private int colorBg;
    private int colorFg;

    /**
     * When the checkbox is requested it is always index 0; prepereBuffer and action read it by
     * that index.
     */
    private ArrayList<GameButton> uiButtons;    // Кнопки

    private UiElement focusElement; // Элемент в фокусе
    private String title;   // Заголовок
    private String text;    // Тело
    private int dialogId;

    private Bitmap buffer;  // Внеэкранный буфер для отрисовки диалогового окна
    /**
     * Set by setContent and resizeDisplay and cleared in draw, so the bitmap is rebuilt at most
     * once per change, and only while the dialog is visible.
     */
    private boolean needPrepereBuffer;  // Если диалоговое окно изменилось (пришли другие параметры)

    private boolean flagCheckBoxNotShow;    // Чек бокс не показывать в будущем
    private Vector2D fgPos;

    /**
     * Occupies one position at the screen centre that hides by alpha only, with size factor (1,1)
     * so it covers the whole display; it is touchable and does not animate position separately.
     */
    UiCustomDialog(UiCallback callback, Activity activity, int id, int bg, int bgDialog, int colorFg) {
        super(callback, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(
                new Vector2D(0.5f, 0.5f), HideAlpha))), new Vector2D(1, 1), id, true, false);

        uiButtons = new ArrayList<>();

        // A zero factor would give a zero-sized backdrop in resizeDisplay, so each axis falls back
        // to the full display.
        if (sizeKoef.x == 0)
            sizeKoef.x = 1;
        if (sizeKoef.y == 0)
            sizeKoef.y = 1;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bg);

        originalAlpha = (bg >> 24) & 0xFF;
        this.colorBg = bgDialog;
        this.colorFg = colorFg;

        this.fgPos = new Vector2D();
        this.focusElement = null;

        this.title = "";
        this.text = "";

        this.needPrepereBuffer = false;
        this.buffer = null;

        flagCheckBoxNotShow = false;
    }

    // Установить диалог
    public void setContent(String title, String text, int flags, int dialogId) {


        // title and text must not be null, since prepereBuffer calls length() on both.
        this.title = title;
        this.text = text;
        this.dialogId = dialogId;

        // Если все поменялось пересоздадим кнопки
        uiButtons.clear();

        // Reset first, so that a checkbox from an earlier dialog is not reported by action for
        // this one.
        flagCheckBoxNotShow = false;

        // Added before any button so that it sits at index 0, where prepereBuffer and action
        // expect it.
        if ((flags & CheckBoxNotShow) != 0) {
            flagCheckBoxNotShow = true;
            GameButton newUiButs = new GameButton(this, activity, new ArrayList<>(Collections.singletonList(
                    new UiElementPosition(new Vector2D(0.5f, 0.99f), HideAlpha))), new Vector2D(0.0f,
                    0.04f), IdElementCheckBoxNotShow, R.drawable.checkbox_unchecked, R.drawable.checkbox_checked,
                    activity.getString(R.string.do_not_show_again), colorFg, false, false, true);
            uiButtons.add(newUiButs);
        }


        // Matches only the exact Ok value; an unknown layout value produces no buttons, and only
        // the checkbox is shown if it was requested.
        if ((flags & ButtonMask) == ButtonOk) {
            GameButton newUiButs = new GameButton(this, activity, new ArrayList<>(Collections.singletonList(
                    new UiElementPosition(new Vector2D(0.5f, 0.99f), HideAlpha))), new Vector2D(0.25f,
                    0.07f), IdElementButOk, activity.getString(R.string.custom_dialog_ok), activity.getResources().getColor(R.color.colorBgButGreen),
                    activity.getResources().getColor(R.color.colorTextBut),false, false);
            uiButtons.add(newUiButs);
        }

        // The Yes button reuses IdElementButOk, so the callback receives the same id for Ok and
        // for Yes.
        if ((flags & ButtonMask) == ButtonYesNo || (flags & ButtonMask) == ButtonYesNoCancel) {
            GameButton newUiButs = new GameButton(this, activity, new ArrayList<>(Collections.singletonList(
                    new UiElementPosition(new Vector2D(0.35f, 0.99f), HideAlpha))), new Vector2D(0.25f,
                    0.07f), IdElementButOk, activity.getString(R.string.custom_dialog_yes), activity.getResources().getColor(R.color.colorBgButGreen),
                    activity.getResources().getColor(R.color.colorTextBut),false, false);
            uiButtons.add(newUiButs);
            newUiButs = new GameButton(this, activity, new ArrayList<>(Collections.singletonList(
                    new UiElementPosition(new Vector2D(0.65f, 0.99f), HideAlpha))), new Vector2D(0.25f,
                    0.07f), IdElementButNo, activity.getString(R.string.custom_dialog_no), activity.getResources().getColor(R.color.colorBgButYellow),
                    activity.getResources().getColor(R.color.colorTextBut), false, false);

            uiButtons.add(newUiButs);
        }

        // Cancel is added after Yes and No, so it is the last button; prepereBuffer takes the
        // button row height from the last entry.
        if ((flags & ButtonMask) == ButtonYesNoCancel) {
            GameButton newUiButs = new GameButton(this, activity,new ArrayList<>(Collections.singletonList(
                    new UiElementPosition(new Vector2D(0.5f, 0.99f), HideAlpha))), new Vector2D(0.25f,
                    0.07f), IdElementButCancel, activity.getString(R.string.custom_dialog_cancel),activity.getResources().getColor(R.color.colorBgButBlue),
                    activity.getResources().getColor(R.color.colorTextBut),false, false);
            uiButtons.add(newUiButs);



        }

        // Перерисуем дочернии элементы
        for (GameButton button : uiButtons)
            button.resizeDisplay(displayWidth, displayHeight);

        // The bitmap is not built here; draw builds it on the next visible frame, after the
        // display size is known.
        needPrepereBuffer = true;

        repaint(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // Advances the fade animation and sets alpha and pos before anything below reads them.
        super.draw(canvas);


        // When fully faded, the backdrop and the bitmap are skipped, but the buttons are still
        // drawn.
        if (alpha == 0) {
            for (GameButton button : uiButtons)
                button.draw(canvas);
            return;
        }

        // Deferred build happens here, so a dialog that is changed or resized while hidden
        // allocates no bitmap.
        if (needPrepereBuffer) {
            needPrepereBuffer = false;
            prepereBuffer();
        }

        paint.setAlpha((int) (originalAlpha * alpha));

        // The backdrop covers the whole element, which with size factor (1,1) is the full display.
        canvas.drawRect(pos.x, pos.y, pos.x + size.x, pos.y + size.y, paint);

        if (buffer != null) {
            // Reuses the backdrop paint with full opacity scaled by the fade, so the panel fades
            // in step with the dim.
            paint.setAlpha((int) (255 * alpha));
            // Centred with the same (size - bitmap) / 2 offset that prepereBuffer uses to place
            // the buttons, which keeps the panel and the buttons lined up.
            canvas.drawBitmap(buffer, pos.x + (size.x - buffer.getWidth()) / 2, pos.y + (size.y - buffer.getHeight()) / 2, paint);
        }

        for (GameButton button : uiButtons)
            button.draw(canvas);

    }

    @Override
    public boolean isRepaint() {
        // The dialog keeps asking for frames while any child button still needs one.
        boolean result = super.isRepaint();
        for (GameButton button : uiButtons)
            result = result || button.isRepaint();
        return result;
    }

    @Override
    public void setVisible(boolean visible) {
        // Children share the dialog's visibility, so they fade in and out with it.
        super.setVisible(visible);
        for (GameButton button : uiButtons)
            button.setVisible(visible);
    }

    /**
     * Measures the title and body, sizes the panel to fit them, places the buttons in screen
     * coordinates, and then renders the panel into an offscreen bitmap. On a 1080x1920 display the
     * panel is 928.8 wide, the margin is 92.88, the title size is 1920/18*0.7 ≈ 74.67 and the body
     * size is 1920/25*0.7 = 53.76.
     */
    private void prepereBuffer() {

        float maxWidthPerComparedToCentral = 0.86f;   // Ширина буфера диалогово окна в процентах относительно центрального окна
        float maxHeightPerComparedToCentral = 0.6f;   // Высота буфера диалогового окна в процентах относительно центрального окна
        float titleSizePer = 1 / 18.0f * 0.7f;  // Размер заголовка относительно центрального окна
        float textSizePer = 1 / 25.0f * 0.7f;   // Размер текста относительно центрального окна
        StaticLayout staticTextLayout;
        float totalHeight;

        // Определить настройки диалогового окна
        Rect2D rect = new Rect2D(0, 0, size.x * maxWidthPerComparedToCentral, size.y * maxHeightPerComparedToCentral);

        float bufferIntendent = rect.width() * 0.1f;   // Всeм Отступ от краев диалогового окна элементов
        // drawText treats y as the baseline, so the title rises above this point by its ascent.
        Vector2D posTitle = new Vector2D(bufferIntendent, bufferIntendent); // Поправка для заголовка
        Rect2D rectText = new Rect2D(bufferIntendent, bufferIntendent, rect.width() - bufferIntendent * 2,
                rect.height() - bufferIntendent * 2);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorFg);
        paint.setTextSize(size.y * titleSizePer);

        Rect boundsText = new Rect();
        paint.getTextBounds(title, 0, title.length(), boundsText);


        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(colorFg);
        textPaint.setTextSize(size.y * textSizePer);

        // API 23 and later build the layout with a cap of 10 lines; older versions use the plain
        // constructor, which has no line cap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder =
                    StaticLayout.Builder.obtain(text, 0, text.length(), new TextPaint(textPaint),
                            (int) rectText.getWidth())
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                            .setLineSpacing(0.0f, 1.0f)
                            .setIncludePad(false)
                            .setMaxLines(10);
            staticTextLayout = builder.build();
        } else {
            staticTextLayout = new StaticLayout(text, new TextPaint(textPaint), (int) rectText.getWidth(),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }
        // The text box takes the measured wrapped height, so the panel grows with the length of
        // the body.
        rectText.setHeight(staticTextLayout.getHeight());
        float heightButs = 0;
        // Uses the last child as the button row height; if only the checkbox exists, the row
        // height is the checkbox's own height.
        if (!uiButtons.isEmpty())
            heightButs = uiButtons.get(uiButtons.size() - 1).size.y;
        float checkHeight = 0;
        if (flagCheckBoxNotShow) {
            checkHeight = uiButtons.get(0).size.y;
            // With the checkbox, there is one extra margin plus the checkbox height. Without it,
            // for a title of 74.67, text of 300 and a margin of 92.88, the total is 74.67 + 300 +
            // 4*92.88 = 746.19 plus the button height.
            totalHeight = paint.getTextSize() + rectText.height() + bufferIntendent * 2 + bufferIntendent * 2 + bufferIntendent
                    + checkHeight + heightButs;
            rect.setHeight(totalHeight);
        } else {
            totalHeight = paint.getTextSize() + rectText.height() + bufferIntendent * 2 + bufferIntendent * 2 + heightButs;
            rect.setHeight(totalHeight);
        }

        // Moves the text box one more margin down, so the body starts below the title baseline.
        rectText.offset(0, bufferIntendent);


        // Координаты кнопок (конечная позиция после анимации)
        float curYBut = pos.y + (size.y - totalHeight) / 2 + totalHeight;
        // curYBut is the on-screen bottom of the centred panel, and every button is first placed
        // one margin above it.
        for (GameButton button : uiButtons)
            button.setPosY(curYBut - heightButs - bufferIntendent);

         // The checkbox is then lifted above the button row by its own height and one more margin.
         if (flagCheckBoxNotShow)   // Поправка для чек бокса "не показывать"
             uiButtons.get(0).setPosY(curYBut - heightButs - checkHeight - bufferIntendent * 2);

        // Cоздать буфер
        boolean needCreateBuffer = buffer == null;
        // A bitmap of the same size is reused; any change in panel size forces a new allocation.
        if (buffer != null) {
            needCreateBuffer = buffer.getWidth() != rect.width() || buffer.getHeight() != rect.height();
        }

        if (needCreateBuffer) {
            // If allocation fails, buffer stays null, and draw then shows only the backdrop and
            // the buttons.
            try {
                buffer = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                buffer = null;
            }
        }
        if (buffer == null)
            return;

        // Очистить буфер
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the bitmap starts transparent and gets a rounded panel below;
            // older versions fill the whole rectangle with colorBg, which gives square corners.
            buffer.eraseColor(0);
        } else {
            buffer.eraseColor(colorBg);
        }

        // Нарисовать
        Canvas canvasTmp = new Canvas(buffer);

        // Нарисовать бэкграунд диалогового окна
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint1.setColor(colorBg);
            // The corner radius is 7% of the width, about 65 px for a 928 px panel.
            canvasTmp.drawRoundRect(0, 0, buffer.getWidth(), buffer.getHeight(), buffer.getWidth() * 0.07f, buffer.getWidth() * 0.07f, paint1);

        }

        // Нарисовать заголовок
        canvasTmp.drawText(title, posTitle.x, posTitle.y, paint);

        // Нарисовать текст
        canvasTmp.save();
        // The layout draws at its own origin, so the canvas is translated to the text box; save
        // and restore undo the shift.
        canvasTmp.translate(rectText.left, rectText.top);
        staticTextLayout.draw(canvasTmp);
        canvasTmp.restore();
    }

    @Override
    public void resizeDisplay(int width, int height) {
            // size must be set before super.resizeDisplay, because calcPos there reads it. With
            // factor (1,1), calcPos centres the full-display rectangle, which puts pos at (0,0).
            size.y = height * sizeKoef.y;
            size.x = width * sizeKoef.x;
            needPrepereBuffer = true;

            super.resizeDisplay(width, height);

            // Uses displayWidth and displayHeight just stored by super, so the children lay out
            // against the same display.
            for (GameButton button : uiButtons)
                button.resizeDisplay(displayWidth, displayHeight);
    }

    @Override
    public void touchEvent(Vector2D pos, int touchEvent) {
        // On down, buttons are tested from last to first, and the first visible, touchable hit
        // takes the focus and receives the event.
        if (touchEvent == MotionEvent.ACTION_DOWN) {
            focusElement = null;

            for (int i = uiButtons.size() - 1; i >= 0; i--) { // Перебираем в обратную последовательность, т.к. последние кнопки нарисованы сверху
                UiElement element = uiButtons.get(i);
                if (element.isTouchable() && element.isVisible() && element.isInside(pos)) {
                    focusElement = element;
                    element.touchEvent(pos, touchEvent);
                    break;
                }
            }
            repaint(false);
        }
        // Up goes to the button that took the down, even if the finger has moved off it; events
        // other than down and up are not forwarded.
        if (touchEvent == MotionEvent.ACTION_UP) {
            repaint(false);
            if (focusElement != null) {
                focusElement.touchEvent(pos, touchEvent);
                focusElement = null;
            }
        }

    }

    // Передаем события с игрвых кнопок
    @Override
    public void action(int id, int typeEvent, int touch, int processCount) {
        // Without a checkbox the callback always gets DialogShowAgain.
        int showAgain = DialogShowAgain;
        if(flagCheckBoxNotShow) {
            if (uiButtons.get(0).isChecked())
                showAgain = DialogNotShowAgain;
            else
                showAgain = DialogShowAgain;
        }
        // Every child event is forwarded, including the checkbox's own toggles, with the button id
        // and event type unchanged, the show-again choice in place of touch, and dialogId in place
        // of processCount.
        callback.action(id, typeEvent, showAgain, dialogId);
    }
}
