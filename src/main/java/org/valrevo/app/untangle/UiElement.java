/*
 * Base for screen UI elements: anchors given as fractions of the display become pixel positions,
 * and an animation value from 0 to 1 blends the element between a hidden spot and its on-screen
 * spot or drives its alpha. resizeDisplay has to run before drawing so that display size,
 * absPosition and hidePos exist. Each frame, draw advances the animations and sets pos and alpha
 * for subclasses to paint with. The repaint flags tell the render loop, through isRepaint, whether
 * another frame is needed. Subclasses fill in createResource and the input hooks, and animation
 * notifications go to the callback as TypeActionAnimation.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

// Элемент пользовательского интерфейса
public abstract class UiElement implements UiAnimationCallback {
    /**
     * Values of typeEvent in UiCallback.action.
     */
    public static final int TypeActionAnimation = 1000; // Действие анимации state (value достигнуто, processCount возможности)
    public static final int TypeActionClick = 1001; // Клик по кнопке
    public static final int TypeActionPress = 1002; // Команда нажатие
    public static final int TypeActionRelease = 1003;   // Команда отжание
    public static final int TypeActionClickDisable = 1004; // Клик по отключьенной кнопке
    public static final int TypeActionToggle = 1005;    // Чек бокс включен/выключен

    // Анимации
    public static final int IdAnimationAlpha = 1; // Анимация прозрачности
    /**
     * Ids given to UiAnimation and reported back through state.
     */
    public static final int IdAnimationPos = 2; // Анимация перемещения
    public static final int IdAnimationPress = 3;   // Анимация нажатия
    public static final int IdAnimationInternal = 4;   // Внутренняя анимация

    // Поведение при изчезновении
    public static final int HidePosLeft = 0x1;  // Скрыть как окно уходит влево
    public static final int HidePosRight = 0x2; // Скрыть как окно уходит право
    public static final int HidePosTop = 0x3;   // Скрыть как окно уходит вверх
    public static final int HidePosBottom = 0x4; // Скрыть как окно уходит вниз
    public static final int HidePosUser = 0x5;  // Как указано пользователем
    /**
     * Slide types are the values 1 to 5 in the low three bits, so they are compared after masking
     * with HidePosMask, not tested as separate bits.
     */
    public static final int HidePosMask = 0x7;  // Маска типа сокрытия по позиции

    /**
     * A separate bit that can be ORed with a slide type; for example HidePosLeft | HideAlpha = 9
     * both slides and fades.
     */
    public static final int HideAlpha = 0x8;    // Скрыть через прозрачность

    protected UiCallback callback;    // Объект который будет принимать события от UI

    /**
     * Fraction of the size added around the hit rectangle in isInside; 0 means the exact bounds.
     */
    protected float touchSpace = 0;     // Область расположение события

    protected Vector2D pos;

    protected Vector2D hidePos;  // Позиция сокрытия pos смещяется в эту точку
    protected Vector2D size;
    /**
     * Scale of the element relative to the display, which subclasses such as the dialog use to
     * derive size.
     */
    protected Vector2D sizeKoef;

    protected boolean touchable;  // Реагирует ли элемент на касания
    protected boolean oneRepaint;   // Один раз перерисовать элемент
    protected boolean childrenRepaint;  // Перерисовать детей
    /**
     * Set by repaint(true) and cleared only by a later repaint(false).
     */
    private boolean allRepaint;     // Все-время перерисовывать и только метод resize может перейти в состояние oneRepaint

    private UiAnimation animation;  // Анимация элементов
    /**
     * Drives pos only when dividePosAndAlpha is true; otherwise the main animation moves the
     * element.
     */
    private UiAnimation animationPos;   // Анимация для перемещения

    protected int displayWidth, displayHeight;  // Параметры экрана
    /**
     * The on-screen top-left target computed by calcPos; pos moves between this point and hidePos.
     */
    protected Vector2D absPosition; // Текущая абосолютная координата

    protected boolean visible;  // Виден или нет

    protected Activity activity;

    protected float alpha;  // Прозрачность последняя

    /**
     * firstInit forces the very first resizeDisplay to create resources; later resizes of a hidden
     * element only set flagNeedCreateResource, which draw consumes.
     */
    protected boolean firstInit;    // Флаг первой генерации ресурсов
    protected boolean flagNeedCreateResource;   // Требуется создать ресурсы

    protected int id;   // Идентификатор компонента

    protected ArrayList<UiElementPosition> position;   // Варианты расположения
    protected UiElementPosition.Alignment curAlignment; // Выравнивание текущее

    /**
     * Index into position, which setVisible clamps into range.
     */
    private int positionIndex;  // Ключь текущей позиции
    /**
     * When true, setPositionIndex slides the element through animationPos, while the main
     * animation affects only alpha.
     */
    private boolean dividePosAndAlpha;  // 位置とアルファを分ける

    /**
     * position must hold at least one entry, since draw and calcPos read
     * position.get(positionIndex) starting from index 0.
     */
    UiElement(UiCallback callback, Activity activity, ArrayList<UiElementPosition> position, Vector2D sizeKoef, int id,
              boolean touchable, boolean dividePosAndAlpha) {

        this.dividePosAndAlpha = dividePosAndAlpha;

        this.activity = activity;
        this.touchable = touchable;

        positionIndex = 0;

        touchSpace = 0;
        firstInit = true;
        this.sizeKoef = sizeKoef;
        this.flagNeedCreateResource = false;
        this.id = id;

        this.callback = callback;
        pos = new Vector2D();
        hidePos = new Vector2D();
        size = new Vector2D();
        oneRepaint = false;
        allRepaint = false;
        absPosition = new Vector2D();
        visible = false;
        alpha = 1;
        curAlignment = UiElementPosition.Alignment.Centre;
        displayWidth = 0;
        displayHeight = 0;

        this.position = position;
        this.animation = new UiAnimation(this, IdAnimationAlpha, 0.01f);
        this.animationPos = new UiAnimation(this, IdAnimationPos, 0.01f);
        childrenRepaint = false;
    }

    // Элемент реагирует на касания и виден
    public boolean isTouchable() {
        // Any nonzero animation value counts, so an element that is fading out still takes touches
        // until the value reaches exactly 0.
        return (touchable && (animation.getValue() != 0));
    }

    // Перерисовать объект
    protected void repaint(boolean allTime) {
        // repaint(false) also clears allRepaint, which ends continuous mode.
        allRepaint = allTime;
        if (!allRepaint) {
            oneRepaint = true;
        }
    }

    // Установить позицию
    public void setPositionIndex(int n) {
        // Index 0 animates towards hidePos and any other index towards absPosition; positionIndex
        // itself is not changed.
        if (dividePosAndAlpha) {
            if (n == 0) {
                animationPos.startAnimation(0f);
            } else {
                animationPos.startAnimation(1f);
            }
            repaint(false);
        }
    }


    public boolean isVisible() {
        return visible;
    }

    // Установить флаг видимости и поменять позицию с анимацией
    public void setVisible(boolean visible, int positionIndex) {
        this.visible = visible;
        // The position is recalculated only when the index changes; out-of-range values are
        // clamped, so with two positions an index of 5 becomes 1 and -3 becomes 0.
        if (positionIndex != this.positionIndex) {
            this.positionIndex = positionIndex;
            if (this.positionIndex < 0)
                this.positionIndex = 0;
            if (this.positionIndex >= position.size())
                this.positionIndex = position.size() - 1;
            calcPos();
        }
        if (visible) {
            animation.startAnimation(1.0f);
        } else {
            animation.startAnimation(0.0f);
        }
        repaint(false);
    }

    public void setVisible(boolean visible) {
        setVisible(visible, positionIndex);
    }

    // Все компоненты обновлены?
    public boolean isRepaint() {
        return (oneRepaint || allRepaint || childrenRepaint);
    }

    public int getId() {
        return id;
    }

    public void draw(Canvas canvas) {
        // The bitwise | makes sure both animations are updated every frame, even when the first
        // one already reports true.
        boolean force = animation.update();
        if (dividePosAndAlpha) {
            force = force | animationPos.update();
        }

        // oneRepaint is cleared first, so the element keeps requesting frames only while an update
        // returns true.
        oneRepaint = false;
        if (force)  // Нужно принудительно перерасчитать
            repaint(false);

        float value = animation.getValue();

        // Resources deferred by resizeDisplay are created once the element becomes visible, and
        // calcPos then runs again because the size may have changed.
        if (flagNeedCreateResource && isVisibleOnScreen()) {
            flagNeedCreateResource = false;
            createResource(displayWidth, displayHeight);
            calcPos();
        }

        // Linear blend; with hidePos.x -110, absPosition.x 100 and value 0.5, pos.x is -5.
        if ((position.get(positionIndex).hideType & HidePosMask) != 0 && !dividePosAndAlpha) {
            pos.x = hidePos.x * (1 - value) + absPosition.x * value;
            pos.y = hidePos.y * (1 - value) + absPosition.y * value;
        }

        // Without the HideAlpha bit the element stays opaque while it slides.
        if ((position.get(positionIndex).hideType & HideAlpha) != 0) {
            alpha = value;
        } else {
            alpha = 1;
        }

        // Двигаем отдельно
        if (dividePosAndAlpha) {
            float valuePos = animationPos.getValue();
            pos.x = hidePos.x * (1 - valuePos) + absPosition.x * valuePos;
            pos.y = hidePos.y * (1 - valuePos) + absPosition.y * valuePos;
        }

    }

    // Такой растеризируется (имеет ненулевой alpha)
    public boolean isVisibleOnScreen() {
        // Only a value of exactly 0 counts as hidden.
        return (animation.getValue() != 0 ? true : false);
    }

    // Вычислить абсолютную позицию
    private void calcPos() {
        UiElementPosition position = this.position.get(positionIndex);
        this.curAlignment = position.alignment;

        // On a 1080x1920 display, an anchor of (0.5,0.99) and a size of (270,134) give 540-135 =
        // 405 and 1900.8-67 = 1833.8, because y is always centred and x is centred only for Centre
        // alignment.
        this.absPosition.x = this.displayWidth * position.position.x;
        this.absPosition.y = this.displayHeight * position.position.y;

        this.absPosition.y -= this.size.y * 0.5f;
        if (position.alignment == UiElementPosition.Alignment.Centre) {
            this.absPosition.x -= this.size.x * 0.5f;
        }

        this.pos.set(this.absPosition);

        // Slide types park the element just past the matching edge, 10% of its size beyond it.
        // With no slide bits, hidePos equals absPosition, so the element does not move.
        switch (position.hideType & HidePosMask) {
            case HidePosLeft:
                this.hidePos.x = -this.size.x * 1.1f;
                this.hidePos.y = this.pos.y;
                break;
            case HidePosRight:
                this.hidePos.x = this.displayWidth + this.size.x * 0.1f;
                this.hidePos.y = this.pos.y;
                break;
            case HidePosTop:
                this.hidePos.x = this.pos.x;
                this.hidePos.y = -this.size.y * 1.1f;
                break;
            case HidePosBottom:
                this.hidePos.x = this.pos.x;
                this.hidePos.y = this.displayHeight + this.size.y * 0.1f;
                break;
            case HidePosUser:
                this.hidePos.x = this.displayWidth * position.userPos.x - this.size.x * 0.5f;
                this.hidePos.y = this.displayHeight * position.userPos.y - this.size.y * 0.5f;
                break;
            default:
                this.hidePos.set(this.absPosition);
                break;
        }

        // Поправка для INVISIBLE
        if (visible == false && (position.hideType & HidePosMask) != 0)
            this.pos.set(this.hidePos);


    }

    // Изменить разрешение
    public void resizeDisplay(int width, int height) {
        // createResource receives the new size as arguments, because displayWidth and
        // displayHeight are only updated afterwards.
        if (firstInit) {
            firstInit = false;
            createResource(width, height);
        } else {
            if (isVisibleOnScreen()) {
                createResource(width, height);
            } else {
                flagNeedCreateResource = true;
            }
        }

        this.displayWidth = width;
        this.displayHeight = height;

        calcPos();
    }

    // Часть информации реализуемая в потомках

    // Загрузить ресурсы
    protected void createResource(int width, int height) {
    }

    // События
    public void touchEvent(Vector2D pos, int touchEvent) {
    }

    // Единичный палец
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
        return false;
    }

    public boolean onSingleTap(Vector2D pos) {
        return false;
    }

    public void setEnabled(boolean value) {
    }

    // Попадает ли указально значение внутрь элеекта
    public boolean isInside(Vector2D pos, float space) {
        // With a nonzero space the rectangle grows by space*size on each side; pos (100,100), size
        // (50,20) and space 0.1 give (95,98) to (155,122).
        if (space == 0) {
            return Vector2D.pointInsadeRect(pos, this.pos, this.pos.sumed(this.size));
        } else {
            return Vector2D.pointInsadeRect(pos, this.pos.subed(this.size.multipled(space)),
                    this.pos.sumed(this.size.multipled(1 + space)));
        }
    }

    public boolean isInside(Vector2D pos) {
        return isInside(pos, touchSpace);
    }

    public static int getGrayColor(int what) {

        // Takes the plain average of r, g and b, capped at 180, and keeps alpha, so 0xFFFFFFFF
        // becomes 0xFFB4B4B4.
        int a = (what >> 24) & 0xFF;
        int r = (what >> 16) & 0xFF;
        int g = (what >> 8) & 0xFF;
        int b = what & 0xFF;

        int gray = (r + g + b) / 3;
        gray = gray > 180 ? 180 : gray;
        return (a << 24) | (gray << 16) | (gray << 8) | gray;
    }

    public static int setColorBright(int what, int value) {
        // Adds value to all four channels, alpha included, each clamped to 0..255; 0x80102030 plus
        // 20 gives 0x94243444.
        int a = (what >> 24) & 0xFF;
        int r = (what >> 16) & 0xFF;
        int g = (what >> 8) & 0xFF;
        int b = what & 0xFF;
        a = Math.max(0, Math.min(255, a + value));
        r = Math.max(0, Math.min(255, r + value));
        g = Math.max(0, Math.min(255, g + value));
        b = Math.max(0, Math.min(255, b + value));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // Анимация оповестила об событии
    @Override
    public void state(int idStateAnimation, int processCount) {
        // Passes animation notifications on under this element's id.
        callback.action(id, TypeActionAnimation, idStateAnimation, processCount);
    }

    public static int getColor(int c1, int c2, float beta) {
        // Linear blend for each channel, from c1 at beta 0 to c2 at beta 1, truncated; halfway
        // between 0xFF000000 and 0xFFFFFFFF gives 0xFF7F7F7F.
        int r = (int) (((c1 >> 16) & 0xFF) * (1 - beta) + ((c2 >> 16) & 0xFF) * beta);
        int g = (int) (((c1 >> 8) & 0xFF) * (1 - beta) + ((c2 >> 8) & 0xFF) * beta);
        int b = (int) ((c1 & 0xFF) * (1 - beta) + (c2 & 0xFF) * beta);
        int a = (int) (((c1 >> 24) & 0xFF) * (1 - beta) + ((c2 >> 24) & 0xFF) * beta);

        return (((a << 24) | (r << 16) | (g << 8)) | b);
    }

    public static int setColorAlpha(int c1, float alpha) {
        int rgb = 0x00ffffff & c1;
        // Replaces the alpha byte with alpha*255 truncated, so 0.5 gives 0x7F.
        int n = (int) (alpha * 255);
        int alphaBits = (n << 24) & 0xff000000;
        return rgb | alphaBits;
    }

}
