/*
 * Shows a stored coin or crystal balance as a button image holding an icon, an add icon for coins,
 * and the count, and animates the shown number from the old balance to the new one. The balance is
 * kept in default SharedPreferences under a key chosen by the money type. addReward and getMoney
 * change it, save it and set the animation target through changeMoney, and calcMoney starts the
 * count. Each visible draw advances the animation and rebuilds the bitmap with createResource.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

public class UiMoney extends GameButton {

    enum MoneyType {
        MoneyCoins,
        MoneyCrystal
    }

    private static final String CRYSTALS = "CrystalsCount";
    private static final String COINS = "CoinsCount";
    /**
     * Action codes sent to the callback, the first when calcMoney runs for coins and the second
     * when coins are spent.
     */
    public static final int ActionAddCoins = 3001;
    public static final int ActionRemCoins = 3002;

    private MoneyType moneyType;
    private String text;
    private Paint paint;
    private Rect textRect;
    private float textX, textY, bitmapX;

    private UiAnimation animation;

    /**
     * Stored balance, which changes at once.
     */
    private int value;
    /**
     * Number the count animation starts from.
     */
    private int lastValue;
    /**
     * Number the count animation ends at.
     */
    private int newValue;
    /**
     * Number currently shown in the text.
     */
    private int curValue;

    UiMoney(UiCallback callback, Activity activity,
            ArrayList<UiElementPosition> elementPosition,
            Vector2D size, int id, MoneyType moneyType, boolean dividePosAndAlpha) {
        super(callback, activity, elementPosition, size, id, 0, 0, dividePosAndAlpha);

        this.moneyType = moneyType;

        if (sizeKoef.x == 0)
            sizeKoef.x = 1;
        if (sizeKoef.y == 0)
            sizeKoef.y = 1;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(activity.getResources().getColor(R.color.colorTextTime));
        textRect = new Rect();

        animation = new UiAnimation(this, IdAnimationInternal, 0.003f);

        // With nothing saved, coins start at 150 and crystals at 0.
        if (moneyType == MoneyType.MoneyCoins)
            value = PreferenceManager.getDefaultSharedPreferences(activity).getInt(COINS, 150);
        else
            value = PreferenceManager.getDefaultSharedPreferences(activity).getInt(CRYSTALS, 0);
        // The cap of 99900 is applied only when loading; addReward does not apply it again.
        value = (value > 99900)? 99900 : value;

        lastValue = newValue = curValue = value;
        updateValue();
    }

    @Override
    public void draw(Canvas canvas) {

        boolean needUpdate = false;
        if (alpha != 0.0f) {

            // While the animation runs, the shown number is interpolated; with lastValue 100,
            // newValue 300 and t 0.25 it is (int) 150. The bitmap is rebuilt at every step.
            if (animation.update()) {
                float t = animation.getValue();
                curValue = (int) (lastValue*(1.0f - t) + t*newValue);
                updateValue();
                createResource(displayWidth, displayHeight);
                needUpdate = true;
            } else if (newValue != curValue) {
                curValue = newValue;
                updateValue();
                createResource(displayWidth, displayHeight);
                needUpdate = true;
            }
        }

        super.draw(canvas);
        // Asks for another frame after this one is drawn, so that the count keeps advancing.
        if (needUpdate) {
            repaint(false);
        }
    }

    @Override
    protected void createResource(int w, int h) {

        size.x = w * sizeKoef.x;
        size.y = h * sizeKoef.y;

        bitmap = Bitmap.createBitmap((int) size.x, (int) size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);

        int iconRes = (moneyType == MoneyType.MoneyCoins) ? R.drawable.money_coin : R.drawable.money_crystal;
        // The icon is a square as tall as the element, cut to 73.33% on narrow screens
        // (width/height of 0.5 or less), and centred vertically at the left edge.
        int imgSize = (int) size.y;
        if ((float) w / (float) h <= 0.5f) {
            imgSize *= 0.7333f;
        }
        Bitmap icon = BitmapLoader.loadScaledBitmapFromResource(activity.getResources(), iconRes, imgSize, imgSize);
        float offsetY = (size.y - icon.getHeight()) / 2.0f;
        canvas.drawBitmap(icon, 0, offsetY, null);

        // Only coins get the add icon, placed flush with the right edge.
        if (moneyType == MoneyType.MoneyCoins) {
            iconRes = R.drawable.money_add;
            icon = BitmapLoader.loadScaledBitmapFromResource(activity.getResources(), iconRes, imgSize, imgSize);
            canvas.drawBitmap(icon, size.x - icon.getWidth(), offsetY, null);
        }

        Paint paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);

        float k = 0.75f;
        // Numbers of five or more digits get smaller text, so "12345" uses 0.65 of the height
        // instead of 0.75.
        if (text.length() > 4)
            k = 0.65f;
        if ((float) w / (float) h <= 0.5f) {
            k *= 0.7333f;
        }
        paint.setTextSize(size.y * k);
        paint.setColor(activity.getResources().getColor(R.color.colorPriceText));
        paint.setShadowLayer(paint.getTextSize() * 0.13f, 0, 0,
                activity.getResources().getColor(R.color.colorPriceTextShadow));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Places the baseline so that the measured text bounds are centred vertically.
        textY = 0.5f * size.y - bounds.exactCenterY();

        float offset = 0.5f * size.x;
        // For crystals, icon is still the main icon, and the text moves right by half its width to
        // clear it.
        if (moneyType != MoneyType.MoneyCoins)
            offset += icon.getWidth() * 0.5f;

        canvas.drawText(text, offset, textY, paint);

        this.bitmap = bitmap;
        // The pressed-state image is rebuilt from the new bitmap, so both states show the same
        // number.
        bitmapDown = GameButton.createDownBitmap(this.bitmap);
    }

    /**
     * Formats with the English locale so the digits stay ASCII, and falls back to a single space.
     * textRect is measured with the field paint, not the local one used in createResource.
     */
    private void updateValue() {
        try {
            text = String.format(Locale.ENGLISH, "%d", curValue);
        } catch (Exception e) {
            text = " ";
        }
        paint.getTextBounds(text, 0, text.length(), textRect);
    }

    /**
     * The animation starts from the number now shown, not from the old balance, so a count that is
     * interrupted carries on without a jump.
     */
    private void changeMoney(int newValue) {
        lastValue = curValue;
        this.newValue = newValue;
    }

    public void addReward(int money) {

        // Each reward adds at most 500; a negative amount passes through unchanged.
        value += Math.min(money, 500);

        if (moneyType == MoneyType.MoneyCoins)
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(COINS, value).apply();
        else
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(CRYSTALS, value).apply();

        // No animation is started here, so unless calcMoney follows, draw snaps straight to the
        // new number.
        changeMoney(value);
    }

    public void calcMoney() {
        calcMoney(true);
    }

    private void calcMoney(boolean addBtn) {
        animation.startAnimation(0.0f, 1.0f);
        // The public calcMoney reports ActionAddCoins for coins; the call from getMoney passes
        // false and skips it.
        if (addBtn && moneyType == MoneyType.MoneyCoins)
            callback.action(id, 0, 0, ActionAddCoins);
        repaint(false);
    }

    public boolean getMoney(int money) {

        // Spends only when the balance covers the amount; with value 120 and money 150 nothing
        // changes and false is returned.
        if (value >= money) {
            value -= money;

            if (moneyType == MoneyType.MoneyCoins)
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(COINS, value).apply();
            else
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(CRYSTALS, value).apply();

            changeMoney(value);
            calcMoney(false);

            if (moneyType == MoneyType.MoneyCoins)
                callback.action(id, 0, 0, ActionRemCoins);
            return true;
        }
        return false;
    }

    /**
     * Same test as getMoney, without spending.
     */
    public boolean checkMoney(int money) {
        return value >= money;
    }
}
