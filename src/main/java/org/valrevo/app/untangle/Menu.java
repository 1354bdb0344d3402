/*
 * Runs the game's whole on-screen interface as a state machine over one list of widgets, where
 * each widget's list position is also its id. Widgets report presses, clicks, toggles and finished
 * show or hide animations back through action(). The game reports loading progress, timer ticks
 * and load completion through the same method, using negative ids. action() hides one group of
 * widgets, moves menuState to a transition state, and shows the next group only once a hide or
 * show animation reports that it has finished. Commands for the game go out through the outer
 * callback, and level results, statistics and help flags live in the default SharedPreferences.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

// Класс меню
// -----------------------------------------------------------------------------
public class Menu implements UiCallback, MenuCallback
{
    // Константы событий
    public static final int MenuActionRemVertex = 2001;           // Удалить точку на поле
    /**
     * Each MenuAction value is sent as the id argument of callback.action, the same callback that
     * also receives widget ids 0 to 48, so these values must stay clear of that range. The v
     * argument carries extras such as a coin amount.
     */
    public static final int MenuActionRemLine = 2002;             // Удалить линию
    public static final int MenuActionViewAdRew = 2003;           // Смотреть рекламный ролик за бесплатные монетки
    public static final int MenuActionReqestViewAdRew = 2004;     // Перейти к диалогу запроса на просмтор рекламы за подарок
    public static final int MenuActionUseRemVertex = 2005;        // Использовать сброс вершины
    public static final int MenuActionUseRemLine = 2006;          // Использовать сброс линии
    public static final int MenuActionRemBannerAd = 2007;         // Убрать баннерную рекламу
    /**
     * Sent from gameEnd only when the item after the finished level was still locked, with
     * lastGameLevel as v2. Replaying an already unlocked level does not send it again.
     */
    public static final int MenuActionFirstLevelComplete = 2008;  // Первое прохождение уровня (открыт следующий уровень)
    public static final int MenuActionShowInterstitialAd = 2009;  // Показать интерстициальную рекламу после завершения уровня
    public static final int MenuActionClickMoreGames = 2010;      // Нажатие кнопки "Другие игры"

    // Константы параметров диалогов
    public static final int DialogIdGetFreeCoins = 4001;
    /**
     * A dialog id is handed to showDialog and comes back as v2 in the OK reply, where the
     * confirmation switch in action() picks the follow-up step by it. Dialogs opened without an id
     * get UiCustomDialog.DialogIdNone, which matches none of these.
     */
    public static final int DialogIdResetStatistics = 4002;
    public static final int DialogIdRemVertexHelp = 4003;
    public static final int DialogIdRemLineHelp = 4004;
    public static final int DialogIdNoBannerAd = 4005;

    // Константы стоимости действий
    public static final int CoinsNeedRemBannerAd = 100;
    /**
     * CoinsNeedRemBannerAd is checked before its dialog opens and taken on confirmation. The
     * vertex and line costs are only checked when their toggle is switched on; the coins are taken
     * in event() when the game reports the tool was used. CoinsAddForAdVideo travels as v with
     * MenuActionViewAdRew.
     */
    public static final int CoinsAddForAdVideo = 50;
    public static final int CoinsNeedRemLine = 50;
    public static final int CoinsNeedRemVertex = 150;

    // Константы для настройки меняющихся параметров
    private static final int LevelForNormalLevel = 11; // Начиная с этого уровня обычной случайной игры доступен
    /**
     * Compared in loadResult against i+1, the number of level records loaded in an unbroken run
     * from the first item. For example, normal random mode and relax mode unlock once items 0 to
     * 10 all load. The same values are put into the "opens after level" dialog text.
     */
    private static final int LevelForHardLevel = 44; // Начиная с этого уровня сложной случайной игры доступен
    private static final int LevelForVeryHardLevel = 66; // Начиная с этого уровня очень сложной случайной игры доступен

    // Идентификаторы элементов меню
    private final static int IdElementPlainMainMenuBg = 0;
    /**
     * Each IdElement value is both the id a widget reports back in action() and its index in
     * uiElements. This holds only because the constructor adds the widgets in exactly this order,
     * so inserting or reordering an add() without renumbering makes every
     * uiElements.get(IdElement...) return the wrong widget. The public ones are also passed to the
     * outer callback as ids.
     */
    private final static int IdElementPlainPauseMenuBg = 1;
    private final static int IdElementPlainGameEndBg = 2;
    private final static int IdElementPlainBottomBarBg = 3;
    private final static int IdElementPlainTopBarBg = 4;
    private final static int IdElementPlainLogo = 5;
    private final static int IdElementButContinue = 6;
    public final static int IdElementButNewGame = 7;
    private final static int IdElementButStat = 8;
    private final static int IdElementButSettings = 9;
    public final static int IdElementButExit = 10;
    private final static int IdElementPlainLoading = 11;
    public final static int IdElementButMainMenu = 12;
    public final static int IdElementButMenuPause = 13;
    private final static int IdElementButNextLevel = 14;
    private final static int IdElementButMenuChoiceLevel = 15;
    private final static int IdElementButMenuRandomLevel = 16;
    private final static int IdElementButMenuRelaxMode = 17;
    private final static int IdElementButBackFromMenuGameType = 18;
    private final static int IdElementButChoiceLevelStartGameTmp = 19;
    private final static int IdElementButBackFromMenuChoiceLevel = 20;
    private final static int IdElementButNormalRandom = 21;
    private final static int IdElementButHardRandom = 22;
    private final static int IdElementButVeryHardRandom = 23;
    private final static int IdElementButBackFromMenuRandomLevel = 24;
    public final static int IdElementButMenuRestart = 25;
    public final static int IdElementButHowToPlay = 26;
    public final static int IdElementButRemoveVertex = 27;
    public final static int IdElementButRemoveLine = 28;
    public final static int IdElementButContinueMenuPause = 29;
    private final static int IdElementButSoundOnOff = 30;
    public final static int IdElementButFullscreenOnOff = 31;
    private final static int IdElementButPrivacyPolicy = 32;
    private final static int IdElementMoneyViewer = 33;
    private final static int IdElementPlainInfoTime = 34;
    public final static int IdElementPlainInfoLevel = 35;
    private final static int IdElementPlainInfoStars = 36;
    private final static int IdElementPlainInfoTimeResult = 37;
    private final static int IdElementPlainInfoStarsResult = 38;
    private final static int IdElementButRepeatLevel = 39;
    private final static int IdElementPlainStatistics = 40;
    private final static int IdElementButBackFromMenuStatistics = 41;
    private final static int IdElementButResetStatistics = 42;
    private final static int IdElementScrollAreaLevels = 43;
    private final static int IdElementPlainFinalScreen = 44;
    public final static int IdElementBackgroundSelect = 45;
    private final static int IdElementButRemoveBannerAd = 46;
    private final static int IdElementButMoreGame = 47;
    private final static int IdElementCustomDialog = 48;
    // Состояние меню
    private final static int MenuStateMainMenuTransition = 0; // Переход в главное меню
    /**
     * Even values are transition states that wait for an animation to finish; odd values are
     * settled screens that accept clicks. backPressed acts only in settled states, so a back press
     * during a transition does nothing.
     */
    private final static int MenuStateMainMenu = 1;
    private final static int MenuStateGameTransition = 2;
    private final static int MenuStateGame = 3;
    private final static int MenuStatePauseMenuTransition = 4;
    private final static int MenuStatePauseMenu = 5;
    private final static int MenuStateGameEndTransition = 6; // Переход к экрану завершения уровня
    private final static int MenuStateGameEnd = 7;
    private final static int MenuStateChoiceGameTypeTransition = 8; // Переход в меню выбора вида игры
    private final static int MenuStateChoiceGameType = 9;
    private final static int MenuStateChoiceLevelTransition = 10; // Переход в выбор уровня
    private final static int MenuStateChoiceLevel = 11;
    private final static int MenuStateChoiceRandomModeTransition = 12; // Переход в меню выбора случайного уровня
    private final static int MenuStateChoiceRandomMode = 13;
    private final static int MenuStateSettingsTransition = 14; // Переход в меню настроек
    private final static int MenuStateSettings = 15;
    private final static int MenuStateStatisticsTransition = 16; // Переход в меню статистики
    private final static int MenuStateStatistics = 17;

    /**
     * Plays the button, coin and level-end sounds and owns the sound on/off setting toggled from
     * the settings screen.
     */
    private SoundHelper soundHelper;                            // Обработчик звуков
    /**
     * showDialog(true) is asked after certain levels before moving on, and showDialog(false) after
     * later levels to decide whether an interstitial ad is requested.
     */
    private RateEngine rateEngine;                              // Обработчик событий для запроса оценки приложения пользователем
    private FullscreenController m_fullscreenController;        // Контролер полноэкранного режима
    /**
     * Set by repaint(false) and cleared at the start of every draw, so each request produces
     * exactly one extra frame. It starts true so that the first frame is drawn.
     */
    private boolean oneRepaint = true;                          // Нужно перерисваться только один раз
    /**
     * While true, isRepaint reports true on every frame until repaint(false) clears it.
     */
    private boolean allRepaint = false;                         // Нужно перерисовываться все время
    /**
     * Indexed by the IdElement constants; see the ordering rule on those constants.
     */
    private ArrayList<UiElement> uiElements;                    // Элементы интерфейса
    private Activity activity;                                  // Активити
    /**
     * Picks which branch of action() handles an event. Events a state does not expect are dropped
     * there, though the money sounds, timer, loading and dialog handling outside the switch still
     * run.
     */
    private int menuState;                                      // Состояниие слоя, отображаемого в текущий момент
    private int displayWidth = 0;                               // Ширина дисплея
    private int displayHeight = 0;                              // Высота дисплея
    /**
     * Stays true until the first draw that sees a new canvas size. That draw shows the main-menu
     * background, which starts the startup animation chain.
     */
    private boolean firstInit;                                  // Первый запуск инициализации
    private Paint paint;                                        // Бомага для расавания тектуры
    /**
     * Painted over the whole canvas by draw() while drawBackground is true.
     */
    private Shader bgShader;                                    // Текстура фона
    protected UiCallback callback;                              // Функция обратного вызова
    private GestureDetector gestureDetector;                    // Детектор жестов
    /**
     * Chosen on ACTION_DOWN and kept until the next ACTION_DOWN. It receives the ACTION_UP and all
     * gesture callbacks, even if the finger has moved off it.
     */
    private UiElement focusElement;                             // Фокус событий
    /**
     * Level number from the last gameEnd. Normal levels are 1-based; random and relax modes are
     * negative codes. The end-screen buttons use it to restart or advance, and gameEnd uses it to
     * pick the rate and ad behaviour.
     */
    private int lastGameLevel;                                  // Номер последнего уровня игры
    /**
     * Index, not count, of the last item loaded in an unbroken run by loadResult. It is passed as
     * v when relax mode starts.
     */
    private int maxLevelComplete;                               // Индекс последнего завершенного по порядку уровня
    /**
     * Held both while the loading-progress message (id -3) is applied and while the loaded level
     * is switched into the game screen (id -1). The two updates therefore cannot interleave if
     * they arrive on different threads.
     */
    private ReentrantLock locker;                               // Блокировщик
    /**
     * Updated when widget 0, the main-menu background, finishes an animation, and cleared when a
     * level has loaded. Callers read it through isFullscreen.
     */
    private boolean fullScreen;                                 // Режим отображения
    /**
     * When false, draw skips every widget and touchEvent ignores input.
     */
    private boolean drawForeground;                             // Отрисовывать ли интерфейс
    /**
     * Turned off once the main menu is fully shown and back on at exit, when every widget is
     * hidden and only the background fill remains.
     */
    private boolean drawBackground;                             // Отрисовывать ли фон
    private String m_moreGameAppId;                               // Идентификатор приложения в Google Play
    /**
     * Starts true; the constructor clears it only when the ad-service interval preference is
     * missing. Every time the main menu is shown, the "more games" button's visibility is set from
     * it.
     */
    private boolean m_moreGameVisible;                          // Показывать ли кнопку m_moreGame

    // Конструктор
    // -------------------------------------------------------------------------
    Menu(Activity activity, UiCallback _callback, SoundHelper _soundHelper, RateEngine _rateEngine, FullscreenController fullscreenController)
    {
        // Сохраняем контрллер полноэкранного режима
        m_fullscreenController = fullscreenController;

        // Инициализируем детектор жестов
        gestureDetector = new GestureDetector(activity, new MenuGestureListener());

        // Сохраняем звуковой обработчик и рейт-экран
        soundHelper = _soundHelper;
        // RateEngine decides itself whether a rating dialog is shown; this class only reacts to
        // its boolean answer.
        rateEngine = _rateEngine;

        // Инициализация переменных
        this.activity = activity;
        // Nothing is visible yet. The first draw makes the main-menu background visible, and its
        // finished animation drives the rest of the startup through action().
        menuState = MenuStateMainMenuTransition;
        firstInit = true;
        lastGameLevel = 0;
        maxLevelComplete = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uiElements = new ArrayList<>();
        callback = _callback;
        focusElement = null;
        // Used only for the loading-progress and level-loaded handling in action().
        locker = new ReentrantLock();
        // Overwritten as soon as the main-menu background finishes its first show animation or a
        // level finishes loading.
        fullScreen = true;

        // Другие программы
        int moreGameImgId = R.drawable.bbbp_icon;
        String moreGameImg = "";
        m_moreGameAppId = "";
        m_moreGameVisible = true;
        // The "more games" button is configured from ad-service records stored in preferences
        // under the AdServ_ prefix.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Проверяем состояние рекламного сервиса
        int adServInterval = sharedPreferences.getInt("AdServ_Interval", -2);
        // -2 - рекламный сервис не инициализирован, кнопку "Другие игры" не показываем
        if ( adServInterval == -2 )
        {
            // The default -2 is returned when the key was never written, so the button stays
            // hidden until the service has stored an interval.
            m_moreGameVisible = false;
        }
        // A negative interval other than -2 leaves the button visible but skips reading any
        // record, so the fallback package id below is used.
        if (  adServInterval >= 0 )
        {
            // Получаем количество рекламы
            int nAdCount = sharedPreferences.getInt("AdServ_ItemCount", 0);
            if ( nAdCount > 0 )
            {
                // Берем первую запись рекламного сервиса
                String sIndexName = "AdServ_0_";

                // This is a two-step lookup: the record's icon_name entry holds the name of
                // another preference key, and that key's value is the image passed to the button.
                moreGameImg = sharedPreferences.getString(sharedPreferences.getString(sIndexName+"icon_name", ""), "");
                m_moreGameAppId = sharedPreferences.getString(sIndexName+"bundle_id", "");
            }
        }
        // Any missing or blank package id falls back to one fixed id, so moreGames always has an
        // id to build the store address from.
        if ( m_moreGameAppId == null )
        {
            m_moreGameAppId = "org.example.app.balls";
        }
        else if ( m_moreGameAppId.isEmpty() )
        {
            m_moreGameAppId = "org.example.app.balls";
        }

        // **************************************************
        // Главное меню

        // Фон главного меню
        uiElements.add(new UiPlain(this, activity, R.drawable.fon_smooth, BitmapLoader.ScaleType.IgnoreAspectRatio, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.5f), 8)) ), new Vector2D(1.0f, 1.0f), IdElementPlainMainMenuBg, false, false));
        // Фон меню паузы
        uiElements.add(new UiPlain(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.5f), 8)) ), new Vector2D(1.0f, 1.0f), IdElementPlainPauseMenuBg, activity.getResources().getColor(R.color.colorBgGeneral),false, true));
        // Фон экрана завершения уровня
        uiElements.add(new UiPlain(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.5f), 8))), new Vector2D(1.0f, 1.0f), IdElementPlainGameEndBg, activity.getResources().getColor(R.color.colorBgGeneral), false, true));
        // Нижняя полоса в игре
        uiElements.add(new UiPlain(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.96f), 4))), new Vector2D(1.0f, 0.08f), IdElementPlainBottomBarBg, activity.getResources().getColor(R.color.colorGamePanel), false, false));
        // Верхняя полоса в игре
        uiElements.add(new UiPlain(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.04f), 3))), new Vector2D(1.0f, 0.08f), IdElementPlainTopBarBg, activity.getResources().getColor(R.color.colorGamePanel), false, false));
        // Логотип игры
        uiElements.add(new UiPlain(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.19f), 13, new Vector2D(0.5f, 0.5f)))), new Vector2D(0.0f, 0.13f), IdElementPlainLogo, activity.getString(R.string.app_name), activity.getResources().getColor(R.color.colorTextGeneral), true, false));
        // Кнопка "Продолжить в главном меню [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.34f), 9))), new Vector2D(0.8f, 0.0f), IdElementButContinue, activity.getString(R.string.but_continue_game), activity.getResources().getColor(R.color.colorBgButGreen), activity.getResources().getColor(R.color.colorTextBut), false, false));
        // Кнопка "Новая игра [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.47f), 10, new Vector2D(0.5f, 0.5f)))), new Vector2D(0.8f, 0.0f), IdElementButNewGame, activity.getString(R.string.but_new_game), Color.rgb(50, 50, 190), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Статистика [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.60f), 9, new Vector2D(0.5f, 0.5f)))), new Vector2D(0.8f, 0.0f), IdElementButStat, activity.getString(R.string.but_statistics), Color.rgb(50, 190, 190), Color.rgb(255, 255, 255), false, false ));
        // Кнопка "Настройки [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.73f), 10, new Vector2D(0.5f, 0.5f)))), new Vector2D(0.8f, 0.0f), IdElementButSettings, activity.getString(R.string.but_settings), activity.getResources().getColor(R.color.colorBgButYellow), activity.getResources().getColor(R.color.colorTextBut), false, false));
        // Кнопка "Выход [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.86f), 9, new Vector2D(0.5f, 0.5f)))), new Vector2D(0.8f, 0.0f), IdElementButExit, activity.getString(R.string.but_exit), Color.rgb(190, 50, 50), Color.rgb(255, 255, 255), false, false));

        // **************************************************
        // Остальные диалоги

        // Индикатор загрузки уровня
        uiElements.add(new UiPlainLoading(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.5f), 8))), new Vector2D(0.65f, 0.0f), IdElementPlainLoading, false, false));
        // Кнопка "Главное меню [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Arrays.asList(new UiElementPosition(new Vector2D(0.5f, 0.86f), 10), new UiElementPosition(new Vector2D(0.5f, 0.73f), 10))), new Vector2D(0.8f, 0.0f), IdElementButMainMenu, activity.getString(R.string.but_main_menu), Color.rgb(50, 50, 190), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Пауза [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.12f, 0.96f), 4))), new Vector2D(0.0f, 0.06f), IdElementButMenuPause, R.drawable.but_pause, Color.rgb(230, 230, 50), false ));
        // Кнопка "Следующий уровень [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.60f), 10, new Vector2D(0.5f, 0.5f)))), new Vector2D(0.8f, 0.0f), IdElementButNextLevel, activity.getString(R.string.but_next_level), Color.rgb(50, 190, 50), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Выбор уровня [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.47f), 1))), new Vector2D(0.8f, 0.0f), IdElementButMenuChoiceLevel, activity.getString(R.string.but_choice_level), Color.rgb(50, 190, 50), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Случайный уровень [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.60f), 2))), new Vector2D(0.8f, 0.0f), IdElementButMenuRandomLevel, activity.getString(R.string.but_random_level), Color.rgb(50, 50, 190), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Релакс-режим [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Arrays.asList(new UiElementPosition(new Vector2D(0.5f, 0.73f), 1))), new Vector2D(0.8f, 0.0f), IdElementButMenuRelaxMode, activity.getString(R.string.but_relax), activity.getResources().getColor(R.color.colorBgButYellow), activity.getResources().getColor(R.color.colorTextBut), false, false));
        // Кнопка "Назад [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Arrays.asList(new UiElementPosition(new Vector2D(0.5f, 0.86f), 2), new UiElementPosition(new Vector2D(0.5f, 0.86f), 10))), new Vector2D(0.8f, 0.0f), IdElementButBackFromMenuGameType, activity.getString(R.string.but_back), Color.rgb(190, 50, 50), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Начать игру... [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.45f), 2))), new Vector2D(0.8f, 0.0f), IdElementButChoiceLevelStartGameTmp, activity.getString(R.string.but_choice_level_tmp), Color.rgb(50, 190, 50), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Назад [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.90f), 4))), new Vector2D(0.8f, 0.0f), IdElementButBackFromMenuChoiceLevel, activity.getString(R.string.but_back), Color.rgb(190, 50, 50), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Нормальный режим[B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.30f), 2))), new Vector2D(0.8f, 0.0f), IdElementButNormalRandom, activity.getString(R.string.but_random_level_normal), Color.rgb(50, 190, 50), Color.rgb(255, 255, 255), false, true));
        // Кнопка "Сложный режим[B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.45f), 1))), new Vector2D(0.8f, 0.0f), IdElementButHardRandom, activity.getString(R.string.but_random_level_hard), activity.getResources().getColor(R.color.colorBgButYellow), activity.getResources().getColor(R.color.colorTextBut), false, true));
        // Кнопка "Очень сложный режим[B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.60f), 2))), new Vector2D(0.8f, 0.0f), IdElementButVeryHardRandom, activity.getString(R.string.but_random_level_very_hard), Color.rgb(100, 50, 190), Color.rgb(255, 255, 255), false, true));
        // Кнопка "Назад [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.75f), 1))), new Vector2D(0.8f, 0.0f), IdElementButBackFromMenuRandomLevel, activity.getString(R.string.but_back), Color.rgb(190, 50, 50), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Перезапустить [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.88f, 0.96f), 4))), new Vector2D(0.0f, 0.06f), IdElementButMenuRestart, R.drawable.but_restart, Color.rgb(230, 230, 50), false ));
        // Кнопка "Как играть [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.88f, 0.96f), 4))), new Vector2D(0.0f, 0.06f), IdElementButHowToPlay, R.drawable.but_qestion, Color.rgb(230, 230, 50), false ));
        // Кнопка "Сбросить вершину [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.74f, 0.96f), 4))), new Vector2D(0.0f, 0.06f), IdElementButRemoveVertex, R.drawable.but_rem_vertex, Color.rgb(210, 50, 50), false, true, true ));
        // Кнопка "Сбросить линию [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.62f, 0.96f), 4))), new Vector2D(0.0f, 0.06f), IdElementButRemoveLine, R.drawable.but_rem_line, Color.rgb(210, 130, 50), false, true, true));
        // Кнопка "Продолжить в меню паузы [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.47f), 10))), new Vector2D(0.8f, 0.0f), IdElementButContinueMenuPause, activity.getString(R.string.but_continue_game), Color.rgb(50, 190, 50), Color.rgb(255, 255, 255), false, false));
        // Кнопка "Вкл. / Откл. звук [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.60f), 10))), new Vector2D(0.8f, 0.0f), IdElementButSoundOnOff, activity.getString(R.string.but_sound_off), activity.getResources().getColor(R.color.colorBgButYellow), activity.getResources().getColor(R.color.colorTextBut), false, false));
        // Кнопка "Вкл. / Откл. полноэкранный режим [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.73f), 9))), new Vector2D(0.8f, 0.0f), IdElementButFullscreenOnOff, activity.getString(R.string.but_fullscreen_off), activity.getResources().getColor(R.color.colorBgButBlue), activity.getResources().getColor(R.color.colorTextBut), false, false));
        // Кнопка "Политика приватности [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.96f), 12))), new Vector2D(0.0f, 0.05f), IdElementButPrivacyPolicy, activity.getString(R.string.but_privacy_policy), Color.argb(0,0,0,0), activity.getResources().getColor(R.color.colorTextBut), false, false ));
        // Количество денег
        uiElements.add(new UiMoney(this, activity, new ArrayList<>(Arrays.asList(new UiElementPosition(new Vector2D(0.37f, 0.96f), 4), new UiElementPosition(new Vector2D(0.16f, 0.04f), 3))), new Vector2D(0.3f, 0.05f), IdElementMoneyViewer, UiMoney.MoneyType.MoneyCoins, false));
        // Информационный текст "Текущее время в игре"
        uiElements.add(new UiPlain(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.16f, 0.04f), 3))), new Vector2D(0.3f, 0.05f), IdElementPlainInfoTime, activity.getString(R.string.zero_time), activity.getResources().getColor(R.color.colorTextTime), false, false));
        // Информационный текст "Номер текущего уровня сложности"
        uiElements.add(new UiPlain(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.04f), 3))), new Vector2D(0.3f, 0.05f), IdElementPlainInfoLevel, activity.getString(R.string.level_number), activity.getResources().getColor(R.color.colorTextTime), false, false));
        // Информационный текст "Текущее количество звезд"
        uiElements.add(new UiPlainInfoStars(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.86f, 0.04f), 3))), new Vector2D(0.3f, 0.05f), IdElementPlainInfoStars, false, false));
        // Информационный текст "Итоговое время игры"
        uiElements.add(new UiPlain(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.205f), 8))), new Vector2D(0.4f, 0.09f), IdElementPlainInfoTimeResult, timeToStr(0), activity.getResources().getColor(R.color.colorTextTime), false, false ));
        // Итоговое количество звезд
        uiElements.add(new UiPlainInfoStars(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.10f), 8))), new Vector2D(0.5f, 0.10f), IdElementPlainInfoStarsResult, false, false));
        // Кнопка "Повторить игру [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Arrays.asList(new UiElementPosition(new Vector2D(0.5f, 0.73f), 9), new UiElementPosition(new Vector2D(0.5f, 0.60f), 9))), new Vector2D(0.8f, 0.0f), IdElementButRepeatLevel, activity.getString(R.string.but_repeat_level), activity.getResources().getColor(R.color.colorBgButYellow), activity.getResources().getColor(R.color.colorTextBut), false, false));
        // Область отрисовывающая статистику
        uiElements.add(new UiPlainStatistic(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.45f), 8))), new Vector2D(0.8f, 0.35f), IdElementPlainStatistics, Color.argb(160,50,50,50), Color.rgb(220, 220, 220), Color.rgb(100, 220, 100), Color.rgb(220, 220, 100), Color.rgb(100, 100, 220), false ));
        // Кнопка "Назад [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.86f), 1))), new Vector2D(0.8f, 0.0f), IdElementButBackFromMenuStatistics, activity.getString(R.string.but_back), Color.rgb(190, 50, 50), Color.rgb(255, 255, 255), false, false));
        // Кнопка сброса статистики
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.73f), 10))), new Vector2D(0.8f, 0.0f), IdElementButResetStatistics, activity.getString(R.string.but_reset_statistics), activity.getResources().getColor(R.color.colorBgButYellow), activity.getResources().getColor(R.color.colorTextBut), false, false ));
        // Прокручиваемая зона с уровнями
        uiElements.add(new UiScrollArea(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.42f), 8))), new Vector2D(1.0f, 0.80f), IdElementScrollAreaLevels,Color.argb(0,0,0,0), false, true));
        // Финальный экран
        uiElements.add(new UiFinalScreen(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.39f), 8))), new Vector2D(0.6f, 0.26f), IdElementPlainFinalScreen, false));
        // Интерфейс выбора заднего фона
        uiElements.add(new UiPicViewer(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.5f, 0.385f), 8))), new Vector2D(0.8f, 0.25f), IdElementBackgroundSelect));
        // Кнопка "Убрать баннер [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.86f, 0.04f), 3))), new Vector2D(0.0f, 0.05f), IdElementButRemoveBannerAd, R.drawable.but_remove_banner_ad, Color.rgb(230, 230, 50), false));
        // Кнопка "Другие игры [B]"
        uiElements.add(new GameButton(this, activity, new ArrayList<>(Collections.singletonList(new UiElementPosition(new Vector2D(0.555f, 0.04f), 3))), new Vector2D(0.4f, 0.06f), IdElementButMoreGame, moreGameImgId, moreGameImg, 0, activity.getString(R.string.more_games), Color.rgb(90,100, 190), Color.rgb(255, 255, 255), false, false, false));
        // Универсальный диалог
        uiElements.add(new UiCustomDialog(this, activity, IdElementCustomDialog, activity.getResources().getColor(R.color.colorBgGeneral), activity.getResources().getColor(R.color.colorBgCustomDialog), activity.getResources().getColor(R.color.colorTextCustomDialog)));

        // Отключаем некоторые кнопки для случайной игры
        uiElements.get(IdElementButNormalRandom).setEnabled(false);
        // These get() calls rely on the add order above matching the IdElement constants. The
        // three random modes start disabled, and only loadResult(false) enables them once the
        // level thresholds are reached; nothing in this class disables them again.
        uiElements.get(IdElementButHardRandom).setEnabled(false);
        uiElements.get(IdElementButVeryHardRandom).setEnabled(false);

        // Релакс-режим недоступен, пока не пройден нужный уровень
        uiElements.get(IdElementButMenuRelaxMode).setEnabled(false);

        // Отрисовываем все по умолчанию
        drawBackground = true;
        // Both layers start on; the background is switched off once the main menu is ready.
        drawForeground = true;
    }

    // Вовращает true если нужно перерисоваться
    // -------------------------------------------------------------------------
    boolean isRepaint()
    {
        // Проверяем, нужно ли перерисовать какой-либо элемент
        for (UiElement elem : uiElements)
        {
            // A single widget that still animates or changed keeps frames coming, even when no
            // repaint flag is set.
            if ( elem.isRepaint() ) return true;
        }

        // Нужно ли обновиться и чекнуть изменения для элементов
        if ( oneRepaint || allRepaint )
        {
            // oneRepaint is cleared by the next draw, so a single request yields one frame.
            // allRepaint keeps requesting frames until repaint(false) is called.
            return true;
        }

        return false;
    }

    public boolean isFullscreen()
    {
        // Reflects the last fullscreen change this menu saw, not a query of the window.
        return fullScreen;
    }

    // Перерисовать
    // -------------------------------------------------------------------------
    private void repaint(boolean allRepaint)
    {
       // Passing false both stops continuous repainting and schedules one more frame, so the
       // screen catches up with the latest change.
       this.allRepaint = allRepaint;

       if ( !allRepaint ) oneRepaint = true;
    }

    // Отрисовка меню на кадре
    // -------------------------------------------------------------------------
    void draw(Canvas canvas)
    {
        // Снимаем признак единичной отрисовки
        oneRepaint = false;

        // Если размеры поменялись, то корректируем все элементы
        if ( displayWidth != canvas.getWidth() || displayHeight != canvas.getHeight() )
        {
            // Every widget is resized from the new canvas size, so layouts follow rotation or
            // window changes without a separate callback.
            displayWidth = canvas.getWidth();
            displayHeight = canvas.getHeight();
            for (UiElement elem: uiElements)
            {
                elem.resizeDisplay(displayWidth, displayHeight);
            }

            // При первой инициализации включаем первый фон
            if ( firstInit )
            {
                firstInit = false;
                // Done inside the size check so that it happens on the first frame, once widgets
                // know the display size. Its animation end (id 0) reaches MainMenuTransition in
                // action().
                uiElements.get(IdElementPlainMainMenuBg).setVisible(true);
            }
        }

        // Рисуем фон
        if ( drawBackground )
        {
            // The black fill goes first so that any transparent parts of the shader still end on a
            // defined colour. The shader is removed again so it does not leak into later paint
            // use.
            paint.setShader(bgShader);
            canvas.drawColor(Color.BLACK);
            canvas.drawRect(0, 0, displayWidth, displayHeight, paint);
            paint.setShader(null);
        }

        // Если все отрисовывается
        if ( drawForeground )
        {
            // Widgets draw in list order, so later entries such as the custom dialog appear above
            // earlier ones. touchEvent scans in the reverse order to match this.
            for (UiElement element: uiElements)
            {
                element.draw(canvas);
            }
        }
    }

    // Обработка нажатия на экран или тача
    // -------------------------------------------------------------------------
    boolean touchEvent(MotionEvent event)
    {
        // Если отрисовка интерфейса запрещена, то ничего не делаем
        if ( !drawForeground ) return false;

        // Получаем информацию о событии
        int action = event.getActionMasked();
        event.getActionIndex();
        event.getPointerCount();
        Vector2D point = new Vector2D( event.getX(), event.getY() );

        // На нажатие сбрасываем указатель на фокусируемый элемент
        if ( action == MotionEvent.ACTION_DOWN )
        {
            // Ищем того, кого можно пнуть
            focusElement = null;
            // Scanning from the end picks the topmost drawn widget under the finger, so an open
            // dialog, the last entry, takes the press before anything beneath it. Only the first
            // hit receives the down event.
            for ( int i = uiElements.size()-1; i >= 0; i-- )
            {
                UiElement elem = uiElements.get(i);
                // Hidden or non-touchable widgets are skipped even when the point lies inside
                // them.
                if ( elem.isTouchable() && elem.isVisible() && elem.isInside(point) )
                {
                    focusElement = elem;
                    focusElement.touchEvent(point, action);
                    break;
                }
            }
            // Перерисовываем
            repaint(false);
        }

        // Обрабатываем события жестов
        gestureDetector.onTouchEvent(event);

        // При отпускании пальца передаем событие элементу в фокусе
        if ( action == MotionEvent.ACTION_UP )
        {
            // Перерисовываем
            repaint(false);

            if ( focusElement != null )
            {
                // The up event goes to the widget chosen at down time even if the finger is now
                // elsewhere. The widget itself decides whether that counts as a click.
                focusElement.touchEvent(point, action);

                // На этом лучше закончим
                return true;
            }
        }

        // Если есть фокус, то возвращаем что событие обработано иначе продолжаем дальнейшую обработку
        if ( focusElement != null )
        {
            // True tells the caller the menu took the event. This stays true for every later event
            // until a down lands outside all touchable widgets, which sets focusElement back to
            // null.
            return true;
        }
        return false;
    }

    // Загрузка информации о результатах пользователя для указанного окна скрола
    // -------------------------------------------------------------------------
    private void loadResult(boolean bShowFirstAddedLevel)
    {
        // Получаем доступ к хранилищу параметров программы
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        // Получаем ссылку на прокручиваемую зону с уровнями
        UiScrollArea scrollAreaLevels = (UiScrollArea)uiElements.get(IdElementScrollAreaLevels);

        // Загружаем информацию об уровнях
        for ( int i = 0; i < scrollAreaLevels.getItemCount(); i++ )
        {
            // Получаем информацию об уровне
            final UiScrollArea.UiScrollAreaItem item = scrollAreaLevels.getItem(i);

            // Получаем сохраненную информацию об этом уровне
            String strLvlStat = sharedPreferences.getString( String.format(Locale.ENGLISH, "%s_%d", "ResultLevelSavedData_v3", item.getLevelId()), "" );

            // Загружаем информацию об уровне
            if ( !item.load(strLvlStat) )
            {
                // Скролим до того уровня, который нужно открыть
                scrollAreaLevels.scrolTo(i);
                // The first item whose record fails to load ends the scan and is scrolled into
                // view as the next level to play. Items after it are never read here.
                break;
            }

            // Сохраняем индекс максимального завершенного уровня
            maxLevelComplete = i;

            // Если пройдены все уровни, скроллим до последнего
            if ( i == scrollAreaLevels.getItemCount()-1 ) scrollAreaLevels.scrolTo(i);

            // Если есть уровень, лищний за этим, то разлочим его
            if ( bShowFirstAddedLevel )
            {
                // Разлочиваем следующий уровень
                if ( i+1 < scrollAreaLevels.getItemCount() )
                    scrollAreaLevels.getItem(i+1).setEnabled(true);
            }
            else
            {
                // Without bShowFirstAddedLevel, items are not unlocked; instead the mode buttons
                // open at exact counts. Since the run passes through every index, reaching i = 10
                // (count 11) enables normal random and relax, i = 43 enables hard, and i = 65
                // enables very hard.
                if ( (i+1) == LevelForNormalLevel )
                {
                    uiElements.get(IdElementButNormalRandom).setEnabled(true);
                    uiElements.get(IdElementButMenuRelaxMode).setEnabled(true);
                }
                if ( (i+1) == LevelForHardLevel )
                {
                    uiElements.get(IdElementButHardRandom).setEnabled(true);
                }
                if ( (i+1) == LevelForVeryHardLevel )
                {
                    uiElements.get(IdElementButVeryHardRandom).setEnabled(true);
                }
            }

        }
    }

    // Обратный вызов от интерфейса
    // -------------------------------------------------------------------------
    @Override
    public void action(int id, int code, int v, int v2)
    {
        // Код 1002 - нажатие на кнопку
        if (code == UiElement.TypeActionPress)
        {
            // Запускаем проигрывание звука нажатия на кнопку
            soundHelper.play(SoundHelper.SoundIdButPress, false);
        }

        // Код 1003 - отжатие от кнопки
        if (code == UiElement.TypeActionRelease)
        {
            // Запускаем проигрывание звука отжатия кнопки
            soundHelper.play(SoundHelper.SoundIdButRelease, false);
        }

        // Обновление времени и звезд в игре
        if (id == -4)
        {
            // Получаем ссылку на информационный текст о времени
            UiPlain uiInfoTimeText = (UiPlain) uiElements.get(IdElementPlainInfoTime);

            if ( v < 0 )
            {
                uiInfoTimeText.setText("--:--");
            }
            else
            {
                // Minutes and seconds come from integer division and remainder; for example, v =
                // 125 shows "02:05". Minutes are not capped, so 6000 seconds shows "100:00".
                uiInfoTimeText.setText( String.format(Locale.ENGLISH, "%02d:%02d", v / 60, v % 60) );
            }

            // Выставляем количество звезде, которое нужно заполнить
            UiPlainInfoStars uiPlainInfoStars = (UiPlainInfoStars)uiElements.get(IdElementPlainInfoStars);
            // The star widget shows whatever value arrives; no range check is made here.
            uiPlainInfoStars.setStar(v2);
        }

        // При загрузки уровня
        if ( id == -3 )
        {
            // Loading progress arrives with id -3: v is in thousandths, so 250 becomes 0.25 on the
            // indicator, and v2 names the level being loaded.
            locker.lock();
            try
            {
                // Устанавливаем положение для загрузки уровня
                UiPlainLoading uiPlainLoadingElement = (UiPlainLoading) uiElements.get(IdElementPlainLoading);
                uiPlainLoadingElement.setCurrentState(v / 1000.0f);

                // Получаем ссылку на информационный текст о уровне
                UiPlain uiInfoLevelText = (UiPlain) uiElements.get(IdElementPlainInfoLevel);

                // Если загружается специальный уровень
                if (v2 < 0)
                {
                    // These negative codes match the ones sent when a mode is started: -1 normal,
                    // -2 hard and -3 very hard random, and -5 relax. Any other negative code
                    // leaves the level label unchanged.
                    switch (v2)
                    {
                        case -1:
                            uiInfoLevelText.setText(activity.getString(R.string.but_random_level_normal));
                            break;
                        case -2:
                            uiInfoLevelText.setText(activity.getString(R.string.but_random_level_hard));
                            break;
                        case -3:
                            uiInfoLevelText.setText(activity.getString(R.string.but_random_level_very_hard));
                            break;
                        case -5:
                            uiInfoLevelText.setText(activity.getString(R.string.but_relax));
                            break;
                    }
                }
                // Если загружается обычный уровень
                else
                {
                    // Normal levels show the level label followed by the number, for example the
                    // label and " 7".
                    uiInfoLevelText.setText(activity.getString(R.string.level_number) + " " + v2);
                }
            }
            finally
            {
                locker.unlock();
            }
        }

        // Событие изменения свойств экрана
        if (id == 0 && code == UiElement.TypeActionAnimation)
        {
            // Если сработал триггер изменения полноэкранного режима, то меняем настройку
            if (v == 1) fullScreen = (v2 == 1);
        }

        // Уведомление о событии денег
        if ( id == IdElementMoneyViewer )
        {
            // Adding and removing coins each play their own sound. Other values are silent.
            if ( v2 == UiMoney.ActionAddCoins ) soundHelper.play(SoundHelper.SoundIdAddCoins, false);
            // The money widget's own id brings these events, with the kind of change in v2.
            if ( v2 == UiMoney.ActionRemCoins ) soundHelper.play(SoundHelper.SoundIdRemCoins, false);
        }

        // Обработка в зависимости от состояния меню
        switch ( menuState )
        {
            // Startup trace: the first draw shows the background. Its finished animation finds the
            // logo hidden and shows it. The logo's finished animation then finds the logo visible
            // and shows the menu buttons. The New Game button's finished show moves the state to
            // MainMenu.
            case MenuStateMainMenuTransition:
                // In this state only completed animations (TypeActionAnimation) matter. Presses are
                // ignored until the menu is fully shown.
                if ( code == UiElement.TypeActionAnimation )
                {
                    // Завершилась анимация фона или логотипа
                    if ( id == IdElementPlainMainMenuBg || id == IdElementPlainLogo )
                    {
                        // Both this background and the logo report here when their show animation
                        // ends. Which step comes next is decided by whether the logo is already
                        // visible, not by which widget reported.
                        if ( v == 1 && v2 == 1 )
                        {
                            // Если логотип уже отображается, то показываем главное меню
                            if ( uiElements.get(IdElementPlainLogo).isVisible() )
                            {
                                // Если есть сохраненная игра, то включаем кнопку "продолжить"
                                boolean enableForwardButton = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("LastStateSaved_v3", false);
                                // Continue is shown in every case but can only be clicked when a
                                // saved game flag exists in preferences.
                                uiElements.get(IdElementButContinue).setEnabled(enableForwardButton);
                                uiElements.get(IdElementButContinue).setVisible(true);
                                uiElements.get(IdElementButNewGame).setVisible(true);
                                // The money widget is built with two positions, one on the
                                // bottom-bar row and one on the top row. Main-menu code passes 1
                                // here, and in-game code passes 0.
                                uiElements.get(IdElementMoneyViewer).setVisible(true, 1);
                                uiElements.get(IdElementButRemoveBannerAd).setVisible(true);
                                uiElements.get(IdElementButStat).setVisible(true);
                                uiElements.get(IdElementButSettings).setVisible(true);
                                uiElements.get(IdElementButExit).setVisible(true);
                                // Once the buttons appear, the logo is asked for position 1
                                // instead of its starting one.
                                uiElements.get(IdElementPlainLogo).setPositionIndex(1);
                                uiElements.get(IdElementButMoreGame).setVisible(m_moreGameVisible);
                            }
                            // Иначе отображаем логотип
                            else
                            {
                                uiElements.get(IdElementPlainLogo).setVisible(true);
                            }
                        }
                    }
                    // Кнопка "Новая игра" появилась - главное меню готово
                    else if ( id == IdElementButNewGame )
                    {
                        if ( v == 1 && v2 == 1 )
                        {
                            // The menu is treated as ready only after New Game has finished
                            // appearing, so clicks made during the fade-in are not handled as
                            // main-menu clicks.
                            menuState = MenuStateMainMenu;
                            // The main-menu background widget now covers the screen, so the
                            // separate background fill stops.
                            drawBackground = false;
                        }
                    }
                    // Возврат из подменю
                    else if ( (id == IdElementButBackFromMenuGameType || id == IdElementButBackFromMenuStatistics) && v == 1 && v2 == 0 )
                    {
                        // Reached after Back in the game-type menu, the settings screen (which
                        // reuses that Back button) or statistics has finished hiding. The
                        // main-menu buttons are shown again, and the state becomes MainMenu when
                        // New Game's show animation ends.
                        uiElements.get(IdElementButContinue).setVisible(true);
                        uiElements.get(IdElementButNewGame).setVisible(true);
                        uiElements.get(IdElementMoneyViewer).setVisible(true, 1);
                        uiElements.get(IdElementButRemoveBannerAd).setVisible(true);
                        uiElements.get(IdElementButStat).setVisible(true);
                        uiElements.get(IdElementButSettings).setVisible(true);
                        uiElements.get(IdElementButExit).setVisible(true);
                        uiElements.get(IdElementPlainLogo).setVisible(true);
                        uiElements.get(IdElementButMoreGame).setVisible(m_moreGameVisible);
                    }
                }
                break;

            case MenuStateMainMenu:

                // Нажатие кнопок главного меню
                if ( code == UiElement.TypeActionClick )
                {
                    // Нажата кнопка продолжения игры
                    if ( id == IdElementButContinue )
                    {
                        // Переходи в игру с использование анимации перехода
                        menuState = MenuStateGameTransition;
                        // Выключаем отображения элементов главного меню
                        uiElements.get(IdElementButContinue).setVisible(false);
                        // The main-menu group is hidden. The button that started the transition
                        // then reports its finished hide, and MenuStateGameTransition reacts by
                        // showing the loading indicator.
                        uiElements.get(IdElementButNewGame).setVisible(false);
                        uiElements.get(IdElementMoneyViewer).setVisible(false);
                        uiElements.get(IdElementButRemoveBannerAd).setVisible(false);
                        uiElements.get(IdElementButStat).setVisible(false);
                        uiElements.get(IdElementButSettings).setVisible(false);
                        uiElements.get(IdElementButExit).setVisible(false);
                        uiElements.get(IdElementPlainLogo).setVisible(false);
                        // Запускаем игру с сохраненного состояния
                        callback.action(IdElementButNewGame, UiElement.TypeActionClick, 0, -10);
                        // Закрываем кнопку "Другие игры"
                        uiElements.get(IdElementButMoreGame).setVisible(false);
                    }

                    // Новая игра - переход к выбору типа игры
                    if ( id == IdElementButNewGame )
                    {
                        // The logo stays visible here; the game-type menu keeps it, and
                        // MenuStateChoiceGameTypeTransition waits for New Game to finish hiding.
                        menuState = MenuStateChoiceGameTypeTransition;
                        uiElements.get(IdElementButContinue).setVisible(false);
                        uiElements.get(IdElementButNewGame).setVisible(false);
                        uiElements.get(IdElementMoneyViewer).setVisible(false);
                        uiElements.get(IdElementButRemoveBannerAd).setVisible(false);
                        uiElements.get(IdElementButStat).setVisible(false);
                        uiElements.get(IdElementButSettings).setVisible(false);
                        uiElements.get(IdElementButExit).setVisible(false);
                        uiElements.get(IdElementButMoreGame).setVisible(false);
                    }

                    // Статистика
                    if ( id == IdElementButStat )
                    {
                        // Переходим в показ статистики
                        menuState = MenuStateStatisticsTransition;
                        // Отключаем все интерактивные обьекты
                        uiElements.get(IdElementButContinue).setVisible(false);
                        uiElements.get(IdElementButNewGame).setVisible(false);
                        uiElements.get(IdElementMoneyViewer).setVisible(false);
                        uiElements.get(IdElementButRemoveBannerAd).setVisible(false);
                        uiElements.get(IdElementButStat).setVisible(false);
                        uiElements.get(IdElementButSettings).setVisible(false);
                        uiElements.get(IdElementButExit).setVisible(false);
                        uiElements.get(IdElementButMoreGame).setVisible(false);
                    }

                    // Настройки
                    if ( id == IdElementButSettings )
                    {
                        // Переходим
                        menuState = MenuStateSettingsTransition;
                        // Отключаем все интерактивные обьекты
                        uiElements.get(IdElementButContinue).setVisible(false);
                        uiElements.get(IdElementButNewGame).setVisible(false);
                        uiElements.get(IdElementMoneyViewer).setVisible(false);
                        uiElements.get(IdElementButRemoveBannerAd).setVisible(false);
                        uiElements.get(IdElementButStat).setVisible(false);
                        uiElements.get(IdElementButSettings).setVisible(false);
                        uiElements.get(IdElementButExit).setVisible(false);
                        uiElements.get(IdElementButMoreGame).setVisible(false);
                    }

                    // Нажата кнопка "выйти" в меню
                    if ( id == IdElementButExit )
                    {
                        // Завершаем работу приложения
                        callback.action(IdElementButExit, UiElement.TypeActionClick, 0, 0);
                        // Скрываем все элементы => чистим холст
                        drawBackground = true;
                        for (int i = 0; i < uiElements.size(); i++) uiElements.get(i).setVisible(false);
                    }

                    // Убрать баннерную рекламу
                    if ( id == IdElementButRemoveBannerAd )
                    {
                        UiMoney uiMoney = (UiMoney) uiElements.get(IdElementMoneyViewer);
                        // Only a balance check happens here; the 100 coins are taken with getMoney
                        // when the dialog's OK reply carries DialogIdNoBannerAd. If coins are
                        // short, a plain OK dialog with no id is shown instead.
                        if ( uiMoney.checkMoney(CoinsNeedRemBannerAd) )
                        {
                            showDialog(activity.getString(R.string.rem_banner_ad_dialog_title), activity.getString(R.string.rem_banner_ad_dialog_message), UiCustomDialog.ButtonYesNo, DialogIdNoBannerAd);
                        }
                        else
                        {
                            showDialog(activity.getString(R.string.no_coins_dialog_title), activity.getString(R.string.no_coins_dialog_message), UiCustomDialog.ButtonOk);
                        }
                    }

                    // Если нажато "Другие игры"
                    if ( id == IdElementButMoreGame )
                    {
                        // Tries the store app first and then the web store page.
                        moreGames();
                    }
                }
                break;

            case MenuStateGameTransition:

                // Кнопка, с которой начался переход, скрылась - показываем загрузку
                if ( (id == IdElementButBackFromMenuRandomLevel || id == IdElementButBackFromMenuChoiceLevel || id == IdElementButContinue || id == IdElementButNextLevel || id == IdElementButBackFromMenuGameType || id == IdElementButRepeatLevel) && code == UiElement.TypeActionAnimation && v == 1 && v2 == 0 )
                {
                    // Включаем отображение окна пред игры
                    uiElements.get(IdElementPlainLoading).setVisible(true);
                }
                // Если загрузка уровня завершилась
                if ( id == -1 )
                {
                    locker.lock();
                    try
                    {
                        // Переходим к игре
                        menuState = MenuStateGame;
                        // Отключаем окно запуска
                        uiElements.get(IdElementPlainLoading).setVisible(false);
                        uiElements.get(IdElementPlainMainMenuBg).setVisible(false);
                        // Выключаем полноэкранный режим
                        fullScreen = false;
                        // Включаем отображение игры
                        uiElements.get(IdElementButMenuPause).setVisible(true);
                        // The restart button shares this bottom-right position with How to Play,
                        // and only How to Play is shown here.
                        uiElements.get(IdElementButHowToPlay).setVisible(true);
                        uiElements.get(IdElementButRemoveVertex).setVisible(true);
                        ((GameButton)uiElements.get(IdElementButRemoveVertex)).setChecked(false);
                        // The vertex button is reset and the game is told the vertex tool is off
                        // (v = 0). The line button is only unchecked here, without a message.
                        callback.action(MenuActionRemVertex, UiElement.TypeActionToggle, 0, 0);
                        uiElements.get(IdElementButRemoveLine).setVisible(true);
                        ((GameButton)uiElements.get(IdElementButRemoveLine)).setChecked(false);

                        uiElements.get(IdElementPlainBottomBarBg).setVisible(true);
                        uiElements.get(IdElementPlainTopBarBg).setVisible(true);
                        // Position index 0 places the coin counter on the bottom bar during play.
                        uiElements.get(IdElementMoneyViewer).setVisible(true, 0);
                        uiElements.get(IdElementPlainInfoTime).setVisible(true);
                        uiElements.get(IdElementPlainInfoLevel).setVisible(true);
                        uiElements.get(IdElementPlainInfoStars).setVisible(true);
                    }
                    finally
                    {
                        locker.unlock();
                    }
                }
                break;

            case MenuStateGame:

                // Нажатие кнопок в игре
                if ( code == UiElement.TypeActionClick )
                {
                    // Pause hides the whole in-game layer and shows the pause background and logo.
                    // The pause buttons appear in MenuStatePauseMenuTransition once the pause
                    // button has finished hiding.
                    if ( id == IdElementButMenuPause )
                    {
                        // Отключаем все интерактивные обьекты
                        uiElements.get(IdElementButMenuPause).setVisible(false);
                        uiElements.get(IdElementButMenuRestart).setVisible(false);
                        uiElements.get(IdElementButHowToPlay).setVisible(false);
                        uiElements.get(IdElementButRemoveVertex).setVisible(false);
                        uiElements.get(IdElementButRemoveLine).setVisible(false);

                        uiElements.get(IdElementPlainBottomBarBg).setVisible(false);
                        uiElements.get(IdElementPlainTopBarBg).setVisible(false);
                        uiElements.get(IdElementMoneyViewer).setVisible(false);
                        uiElements.get(IdElementPlainInfoTime).setVisible(false);
                        uiElements.get(IdElementPlainInfoLevel).setVisible(false);
                        uiElements.get(IdElementPlainInfoStars).setVisible(false);

                        // Включаем задний фон
                        uiElements.get(IdElementPlainPauseMenuBg).setVisible(true);
                        uiElements.get(IdElementPlainLogo).setVisible(true);
                        // Переходим в меню паузы
                        menuState = MenuStatePauseMenuTransition;
                        // Пауза
                        callback.action(IdElementButMenuPause, UiElement.TypeActionClick, 0, 0);
                    }
                    if ( id == IdElementButMenuRestart )
                    {
                        // Restart stays on the game screen and state; the game does the reset
                        // itself.
                        callback.action(IdElementButMenuRestart, UiElement.TypeActionClick, 0, 0);
                    }
                    // Показ диалогового окна с информацией
                    if ( id == IdElementButHowToPlay )
                    {
                        // The dialog's own show and hide animations pause and resume the game
                        // through the handling after this switch.
                        showDialog(activity.getString(R.string.howto_dialog_title), activity.getString(R.string.howto_dialog_message), UiCustomDialog.ButtonOk);
                    }
                }
                // Если изменилось состояние кнопок сброса вершины или линии
                if ( code == UiElement.TypeActionToggle )
                {
                    // Если кнопка удаления вершины нажата
                    if ( id == IdElementButRemoveVertex )
                    {
                        // v == 1 means the toggle was switched on. Switching it off (v == 0) is
                        // passed straight to the game at the else branch.
                        if ( v == 1 )
                        {
                            UiMoney uiMoney = (UiMoney)uiElements.get(IdElementMoneyViewer);
                            // For example, with 120 coins the vertex tool (150) is refused and its
                            // button unchecked, while the line tool (50) is allowed. No coins are
                            // taken at this point.
                            if (  uiMoney.checkMoney(CoinsNeedRemVertex) )
                            {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                boolean bMenuShowHelpRemVertex = sharedPreferences.getBoolean("MenuShowDialogRemVertexHelp", true);
                                // The help dialog defaults to shown and appears each time until
                                // its "don't show again" box is confirmed. The tool is enabled for
                                // the game either way.
                                if ( bMenuShowHelpRemVertex )
                                {
                                    showDialog(activity.getString(R.string.information_dialog_title), activity.getString(R.string.rem_vertex_dialog_message), UiCustomDialog.CheckBoxNotShow | UiCustomDialog.ButtonOk, DialogIdRemVertexHelp);
                                }
                                callback.action(Menu.MenuActionRemVertex, code, v, 0);
                            }
                            else
                            {
                                showDialog(activity.getString(R.string.no_coins_dialog_title), activity.getString(R.string.no_coins_dialog_message), UiCustomDialog.ButtonOk);
                                ((GameButton)uiElements.get(IdElementButRemoveVertex)).setChecked(false);
                            }
                        }
                        else
                        {
                            callback.action(Menu.MenuActionRemVertex, code, v, 0);
                        }
                    }
                    // Кнопка удаления линии
                    if ( id == IdElementButRemoveLine )
                    {
                        if ( v == 1 )
                        {
                            UiMoney uiMoney = (UiMoney)uiElements.get(IdElementMoneyViewer);
                            if (  uiMoney.checkMoney(CoinsNeedRemLine) )
                            {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                boolean bMenuShowHelpRemLine = sharedPreferences.getBoolean("MenuShowDialogRemLineHelp", true);
                                if ( bMenuShowHelpRemLine )
                                {
                                    // Same rule as the vertex tool: the help flag is read with a
                                    // default of true and cleared only by a confirmed "don't show
                                    // again".
                                    showDialog(activity.getString(R.string.information_dialog_title), activity.getString(R.string.rem_line_dialog_message), UiCustomDialog.CheckBoxNotShow | UiCustomDialog.ButtonOk, DialogIdRemLineHelp);
                                }
                                callback.action(Menu.MenuActionRemLine, code, v, 0);
                            }
                            else
                            {
                                showDialog(activity.getString(R.string.no_coins_dialog_title), activity.getString(R.string.no_coins_dialog_message), UiCustomDialog.ButtonOk);
                                ((GameButton)uiElements.get(IdElementButRemoveLine)).setChecked(false);
                            }
                        }
                        else
                        {
                            // Switching the line tool off is always passed on; there is no cost
                            // check.
                            callback.action(Menu.MenuActionRemLine, code, v, 0);
                        }
                    }
                }
                break;

            case MenuStatePauseMenuTransition:

                // Кнопка паузы скрылась - показываем меню паузы
                if ( code == UiElement.TypeActionAnimation )
                {
                    // Waiting for the pause button's finished hide keeps the pause buttons from
                    // appearing while the game layer is still fading out.
                    if ( id == IdElementButMenuPause && v == 1 && v2 == 0 )
                    {
                        uiElements.get(IdElementButContinueMenuPause).setVisible(true);
                        // Main Menu and Repeat are built with two positions each. The pause screen
                        // uses index 1, and the level-end screen uses index 0.
                        uiElements.get(IdElementButMainMenu).setVisible(true, 1);
                        uiElements.get(IdElementButExit).setVisible(true);
                        uiElements.get(IdElementButRepeatLevel).setVisible(true, 1);

                        menuState = MenuStatePauseMenu;
                    }
                }
                break;

            case MenuStatePauseMenu:

                // Нажатие кнопок меню паузы
                if ( code == UiElement.TypeActionClick )
                {
                    // Нажата кнопка продолжения игры или повтора уровня
                    if ( id == IdElementButContinueMenuPause || id == IdElementButRepeatLevel )
                    {
                        // Если повторяем игру
                        if ( id == IdElementButRepeatLevel )
                        {
                            // Repeat from pause first asks the game to restart, then falls through
                            // to the same steps as Continue, so the player returns to a fresh run
                            // of the level.
                            callback.action(IdElementButMenuRestart, UiElement.TypeActionClick, 0, 0);
                        }

                        // Выключаем меню паузы
                        uiElements.get(IdElementPlainLogo).setVisible(false);
                        uiElements.get(IdElementButContinueMenuPause).setVisible(false);
                        uiElements.get(IdElementButRepeatLevel).setVisible(false);
                        uiElements.get(IdElementButMainMenu).setVisible(false);
                        uiElements.get(IdElementButExit).setVisible(false);
                        uiElements.get(IdElementPlainPauseMenuBg).setVisible(false);

                        // Включаем отображение игры
                        uiElements.get(IdElementButMenuPause).setVisible(true);
                        uiElements.get(IdElementButHowToPlay).setVisible(true);
                        uiElements.get(IdElementButRemoveVertex).setVisible(true);
                        ((GameButton)uiElements.get(IdElementButRemoveVertex)).setChecked(false);
                        // As on level load, the vertex tool is reset and the game is told it is
                        // off.
                        callback.action(MenuActionRemVertex, UiElement.TypeActionToggle, 0, 0);

                        uiElements.get(IdElementButRemoveLine).setVisible(true);
                        ((GameButton)uiElements.get(IdElementButRemoveLine)).setChecked(false);
                        uiElements.get(IdElementPlainBottomBarBg).setVisible(true);
                        uiElements.get(IdElementPlainTopBarBg).setVisible(true);
                        uiElements.get(IdElementMoneyViewer).setVisible(true, 0);
                        uiElements.get(IdElementPlainInfoTime).setVisible(true);
                        uiElements.get(IdElementPlainInfoLevel).setVisible(true);
                        uiElements.get(IdElementPlainInfoStars).setVisible(true);
                        menuState = MenuStateGame;

                        // Возобновляем игровой процесс
                        callback.action(IdElementButContinueMenuPause, UiElement.TypeActionClick, 0, 0);
                    }

                    // Нажата кнопка главного меню
                    if ( id == IdElementButMainMenu )
                    {
                        // v2 = 1 on this message tells the game that the player left through the
                        // pause menu.
                        callback.action(IdElementButMainMenu, UiElement.TypeActionClick, 0, 1);

                        // The pause screen had already shown the logo, so when the main-menu
                        // background finishes appearing, the MainMenuTransition branch finds the
                        // logo visible and shows the main-menu buttons straight away.
                        menuState = MenuStateMainMenuTransition;

                        uiElements.get(IdElementButContinueMenuPause).setVisible(false);
                        uiElements.get(IdElementButRepeatLevel).setVisible(false);
                        uiElements.get(IdElementButMainMenu).setVisible(false);
                        uiElements.get(IdElementButExit).setVisible(false);

                        uiElements.get(IdElementPlainPauseMenuBg).setVisible(false);
                        uiElements.get(IdElementPlainMainMenuBg).setVisible(true);
                    }

                    // Нажата кнопка выхода из приложения
                    if ( id == IdElementButExit )
                    {
                        // Завершаем работу приложения
                        callback.action(IdElementButExit, UiElement.TypeActionClick, 0, 0);
                        // Скрываем все элементы => чистим холст
                        drawBackground = true;
                        // Same exit sequence as in the main menu: notify the game, then hide
                        // everything over the background fill.
                        for (int i = 0; i < uiElements.size(); i++)
                            uiElements.get(i).setVisible(false);
                    }
                }
                break;

            case MenuStateGameEndTransition:

                // Завершение анимации
                if ( id == IdElementPlainGameEndBg && code == UiElement.TypeActionAnimation )
                {
                    // The end-screen buttons were already made visible by gameEnd. This only waits
                    // for the backdrop to finish appearing before clicks are accepted.
                    if ( v == 1 && v2 == 1 )
                    {
                        // Переходим к показу меню конца игры
                        menuState = MenuStateGameEnd;
                    }
                }
                break;

            case MenuStateGameEnd:

                // Нажатие кнопок экрана завершения уровня
                if ( code == UiElement.TypeActionClick )
                {
                    // Обработка нажатия на кнопку "повторить игру"
                    if ( id == IdElementButRepeatLevel )
                    {
                        // Скрываем результаты игры
                        uiElements.get(IdElementPlainInfoTimeResult).setVisible(false);
                        uiElements.get(IdElementPlainInfoStarsResult).setVisible(false);
                        uiElements.get(IdElementPlainFinalScreen).setVisible(false);

                        uiElements.get(IdElementButMainMenu).setVisible(false);
                        uiElements.get(IdElementButNextLevel).setVisible(false);
                        uiElements.get(IdElementButRepeatLevel).setVisible(false);
                        // Выключаем интерфейс завершения уровня
                        uiElements.get(IdElementPlainGameEndBg).setVisible(false);
                        // Переходи в игру с использование анимации перехода
                        menuState = MenuStateGameTransition;
                        // The main-menu background comes back as the loading backdrop.
                        // lastGameLevel is sent unchanged, so a random mode replays the same mode
                        // code, although gameEnd disables Repeat for negative levels.
                        uiElements.get(IdElementPlainMainMenuBg).setVisible(true);
                        // Запускаем тот же уровень
                        callback.action(IdElementButNewGame, UiElement.TypeActionClick, 0, lastGameLevel);
                    }

                    // Нажата кнопка перехода на следующий уровень
                    if ( id == IdElementButNextLevel )
                    {
                        // После определенных уровней предлагаем оценить приложение
                        if (
                            lastGameLevel == 18 ||
                            lastGameLevel == 40 ||
                            lastGameLevel == 54 ||
                            lastGameLevel == 95
                            )
                        {
                            // Если диалог оценки показан, то пока остаемся на этом экране
                            if ( rateEngine.showDialog(true) ) break;
                        }

                        // Скрываем результаты игры
                        uiElements.get(IdElementPlainInfoTimeResult).setVisible(false);
                        uiElements.get(IdElementPlainInfoStarsResult).setVisible(false);
                        uiElements.get(IdElementPlainFinalScreen).setVisible(false);

                        uiElements.get(IdElementButMainMenu).setVisible(false);
                        uiElements.get(IdElementButNextLevel).setVisible(false);
                        uiElements.get(IdElementButRepeatLevel).setVisible(false);
                        // Выключаем интерфейс завершения уровня
                        uiElements.get(IdElementPlainGameEndBg).setVisible(false);

                        // Переходим в игру с использованием анимации
                        menuState = MenuStateGameTransition;

                        // Если проходилась случайная игра
                        if ( lastGameLevel < 0 )
                        {
                            uiElements.get(IdElementPlainMainMenuBg).setVisible(true);
                            // Запускаем игру того же типа
                            callback.action(Menu.IdElementButNewGame, UiElement.TypeActionClick, 0, lastGameLevel);
                        }
                        // Если проходился обычный уровень и он не последний
                        else if ( (lastGameLevel+1) <= ((UiScrollArea)uiElements.get(Menu.IdElementScrollAreaLevels)).getItemCount() )
                        {
                            uiElements.get(IdElementPlainMainMenuBg).setVisible(true);
                            // Запускаем игру со следующего уровня
                            callback.action(Menu.IdElementButNewGame, UiElement.TypeActionClick, 0, lastGameLevel+1);
                        }
                        // Следующего уровня нет - переходим в главное меню
                        else
                        {
                            // With no next level, the menu returns home. The logo is not visible
                            // at this point, so the startup-style chain shows the logo first and
                            // then the buttons.
                            menuState = Menu.MenuStateMainMenuTransition;
                            uiElements.get(IdElementPlainMainMenuBg).setVisible(true);
                        }
                    }

                    // Нажата кнопка перехода в главное меню
                    if ( id == IdElementButMainMenu )
                    {
                        // Переходим в главное меню с использованием анимации
                        menuState = MenuStateMainMenuTransition;

                        // Скрываем результаты игры
                        uiElements.get(IdElementPlainInfoTimeResult).setVisible(false);
                        uiElements.get(IdElementPlainInfoStarsResult).setVisible(false);
                        uiElements.get(IdElementPlainFinalScreen).setVisible(false);

                        uiElements.get(IdElementButMainMenu).setVisible(false);
                        uiElements.get(IdElementButNextLevel).setVisible(false);
                        uiElements.get(IdElementButRepeatLevel).setVisible(false);
                        // Выключаем интерфейс завершения уровня
                        uiElements.get(IdElementPlainGameEndBg).setVisible(false);

                        uiElements.get(IdElementPlainMainMenuBg).setVisible(true);
                    }
                }
                break;

            case MenuStateChoiceGameTypeTransition:

                // Предыдущие элементы скрылись - показываем меню выбора типа игры
                if ( (id == IdElementButNewGame || id == IdElementButBackFromMenuChoiceLevel || id == IdElementButBackFromMenuRandomLevel) && code == UiElement.TypeActionAnimation && v == 1 && v2 == 0 )
                {
                    menuState = MenuStateChoiceGameType;
                    // Корректируем номер максимально доступмого уровня
                    loadResult(false);
                    // Отображаем выбор типа игры
                    uiElements.get(IdElementButMenuChoiceLevel).setVisible(true);
                    uiElements.get(IdElementButMenuRandomLevel).setVisible(true);
                    uiElements.get(IdElementButMenuRelaxMode).setVisible(true);
                    // Back is built with two positions: index 0 is the one used in this menu, and
                    // settings shows it with index 1.
                    uiElements.get(IdElementButBackFromMenuGameType).setVisible(true, 0);
                    // Показываем логотип
                    uiElements.get(IdElementPlainLogo).setVisible(true);
                }
                break;

            case MenuStateChoiceGameType:

                // Нажатие кнопок выбора типа игры
                if ( code == UiElement.TypeActionClick )
                {
                    if ( id == IdElementButMenuChoiceLevel )
                    {
                        // Level choice and random mode both wait for this menu's Back button to
                        // finish hiding; menuState tells which screen to show.
                        menuState = MenuStateChoiceLevelTransition;

                        uiElements.get(IdElementButMenuChoiceLevel).setVisible(false);
                        uiElements.get(IdElementButMenuRandomLevel).setVisible(false);
                        uiElements.get(IdElementButMenuRelaxMode).setVisible(false);
                        uiElements.get(IdElementButBackFromMenuGameType).setVisible(false);

                        // Отключаем логотип
                        uiElements.get(IdElementPlainLogo).setVisible(false);
                    }
                    if ( id == IdElementButMenuRandomLevel )
                    {
                        menuState = MenuStateChoiceRandomModeTransition;
                        uiElements.get(IdElementButMenuChoiceLevel).setVisible(false);
                        uiElements.get(IdElementButMenuRandomLevel).setVisible(false);
                        uiElements.get(IdElementButMenuRelaxMode).setVisible(false);
                        uiElements.get(IdElementButBackFromMenuGameType).setVisible(false);

                        // Отключаем логотип
                        uiElements.get(IdElementPlainLogo).setVisible(false);
                    }
                    if ( id == IdElementButMenuRelaxMode )
                    {
                        // Relax goes straight into the level-loading transition. It sends
                        // maxLevelComplete as v and -5 as v2, the code the loading label maps to
                        // relax mode.
                        menuState = MenuStateGameTransition;

                        uiElements.get(IdElementButMenuChoiceLevel).setVisible(false);
                        uiElements.get(IdElementButMenuRandomLevel).setVisible(false);
                        uiElements.get(IdElementButMenuRelaxMode).setVisible(false);
                        uiElements.get(IdElementButBackFromMenuGameType).setVisible(false);

                        // Отключаем логотип
                        uiElements.get(IdElementPlainLogo).setVisible(false);

                        // Запускаем игру в релакс-режиме
                        callback.action(IdElementButNewGame, UiElement.TypeActionClick, maxLevelComplete, -5);
                    }
                    if ( id == IdElementButBackFromMenuGameType )
                    {
                        // Once this Back button finishes hiding, the MainMenuTransition branch
                        // shows the main-menu buttons again.
                        menuState = MenuStateMainMenuTransition;

                        uiElements.get(IdElementButMenuChoiceLevel).setVisible(false);
                        uiElements.get(IdElementButMenuRandomLevel).setVisible(false);
                        uiElements.get(IdElementButMenuRelaxMode).setVisible(false);
                        uiElements.get(IdElementButBackFromMenuGameType).setVisible(false);
                    }
                }

                // Нажатие на недоступную кнопку
                if ( code == UiElement.TypeActionClickDisable )
                {
                    if ( id == IdElementButMenuRelaxMode )
                    {
                        // The locale-neutral format puts the unlock level, for example 11, into
                        // the message text.
                        showDialog(activity.getString(R.string.information_dialog_title), String.format(Locale.ENGLISH, activity.getString(R.string.random_level_open_dialog_message), LevelForNormalLevel), UiCustomDialog.ButtonOk);
                    }
                }
                break;

            case MenuStateChoiceRandomModeTransition:

                // Кнопка "назад" меню выбора типа игры скрылась
                if ( id == IdElementButBackFromMenuGameType && code == UiElement.TypeActionAnimation && v==1 && v2==0 )
                {
                    menuState = MenuStateChoiceRandomMode;
                    uiElements.get(IdElementButNormalRandom).setVisible(true);
                    uiElements.get(IdElementButHardRandom).setVisible(true);
                    uiElements.get(IdElementButVeryHardRandom).setVisible(true);
                    uiElements.get(IdElementButBackFromMenuRandomLevel).setVisible(true);

                    // Корректируем информацию о доступном уровне
                    loadResult(false);
                }
                break;

            case MenuStateChoiceRandomMode:

                // Нажатие кнопок выбора случайного уровня
                if ( code == UiElement.TypeActionClick )
                {
                    if ( id == IdElementButNormalRandom || id == IdElementButHardRandom || id == IdElementButVeryHardRandom )
                    {
                        // Скрываем элементы
                        uiElements.get(IdElementButNormalRandom).setVisible(false);
                        uiElements.get(IdElementButHardRandom).setVisible(false);
                        uiElements.get(IdElementButVeryHardRandom).setVisible(false);
                        uiElements.get(IdElementButBackFromMenuRandomLevel).setVisible(false);
                        // Переходим в игру с использованием анимации
                        menuState = MenuStateGameTransition;
                        // -1, -2 and -3 are the same codes that the loading label, gameEnd's
                        // statistics and the Next button use for the three random difficulties.
                        switch ( id )
                        {
                            case IdElementButNormalRandom:
                                callback.action(IdElementButNewGame, UiElement.TypeActionClick, 0, -1);
                                break;
                            case IdElementButHardRandom:
                                callback.action(IdElementButNewGame, UiElement.TypeActionClick, 0, -2);
                                break;
                            case IdElementButVeryHardRandom:
                                callback.action(IdElementButNewGame, UiElement.TypeActionClick, 0, -3);
                                break;
                        }
                    }

                    // Нажата кнопка "назад"
                    if ( id == IdElementButBackFromMenuRandomLevel )
                    {
                        // Hiding this Back button triggers the game-type menu again through
                        // MenuStateChoiceGameTypeTransition.
                        menuState = MenuStateChoiceGameTypeTransition;
                        uiElements.get(IdElementButNormalRandom).setVisible(false);
                        uiElements.get(IdElementButHardRandom).setVisible(false);
                        uiElements.get(IdElementButVeryHardRandom).setVisible(false);
                        uiElements.get(IdElementButBackFromMenuRandomLevel).setVisible(false);
                    }
                }

                // Нажатие на недоступную кнопку
                if ( code == UiElement.TypeActionClickDisable )
                {
                    if ( id == IdElementButNormalRandom )
                    {
                        // Each locked mode shows its own threshold: 11, 44 or 66.
                        showDialog(activity.getString(R.string.information_dialog_title), String.format(Locale.ENGLISH, activity.getString(R.string.random_level_open_dialog_message), LevelForNormalLevel), UiCustomDialog.ButtonOk);
                    }
                    if ( id == IdElementButHardRandom )
                    {
                        showDialog(activity.getString(R.string.information_dialog_title), String.format(Locale.ENGLISH, activity.getString(R.string.random_level_open_dialog_message), LevelForHardLevel), UiCustomDialog.ButtonOk);
                    }
                    if ( id == IdElementButVeryHardRandom )
                    {
                        showDialog(activity.getString(R.string.information_dialog_title), String.format(Locale.ENGLISH, activity.getString(R.string.random_level_open_dialog_message), LevelForVeryHardLevel), UiCustomDialog.ButtonOk);
                    }
                }
                break;

            case MenuStateChoiceLevelTransition:

                // Если выбор уровня появился, то позиционируемся на последнем доступном для прохода
                if ( id == IdElementButBackFromMenuGameType && code == UiElement.TypeActionAnimation && v == 1 && v2 == 0 )
                {
                    menuState = MenuStateChoiceLevel;
                    uiElements.get(IdElementButBackFromMenuChoiceLevel).setVisible(true);
                    uiElements.get(IdElementScrollAreaLevels).setVisible(true);
                    // Заружаем информацию о пройденных уровнях
                    loadResult(true);
                }
                break;

            case MenuStateChoiceLevel:

                if ( code == UiElement.TypeActionClick )
                {
                    // Нажата кнопка возврата
                    if ( id == IdElementButBackFromMenuChoiceLevel )
                    {
                        menuState = MenuStateChoiceGameTypeTransition;
                        uiElements.get(IdElementButBackFromMenuChoiceLevel).setVisible(false);
                        uiElements.get(IdElementScrollAreaLevels).setVisible(false);
                    }
                    // Выбран уровень
                    if ( id == IdElementScrollAreaLevels )
                    {
                        // Выключаем интерфейс выбора уровня
                        uiElements.get(IdElementScrollAreaLevels).setVisible(false);
                        uiElements.get(IdElementButBackFromMenuChoiceLevel).setVisible(false);
                        // Переходи в игру с использование анимации перехода
                        menuState = MenuStateGameTransition;
                        // Запускаем выбранный уровень
                        callback.action(IdElementButNewGame, UiElement.TypeActionClick, 0, v);
                    }
                }
                break;

            case MenuStateSettingsTransition:

                // Кнопки главного меню скрылись - показываем настройки
                if ( id == IdElementButSettings && code == UiElement.TypeActionAnimation && v == 1 && v2 == 0 )
                {
                    menuState = MenuStateSettings;
                    // Текст кнопки звука
                    if (soundHelper.getSoundFxEnable())
                        ((GameButton)uiElements.get(IdElementButSoundOnOff)).setText(activity.getString(R.string.but_sound_on));
                    else
                        ((GameButton)uiElements.get(IdElementButSoundOnOff)).setText(activity.getString(R.string.but_sound_off));
                    // Текст кнопки полноэкранного режима
                    if ( m_fullscreenController.getFullscreen() )
                        ((GameButton)uiElements.get(IdElementButFullscreenOnOff)).setText(activity.getString(R.string.but_fullscreen_on));
                    else
                        ((GameButton)uiElements.get(IdElementButFullscreenOnOff)).setText(activity.getString(R.string.but_fullscreen_off));
                    // Выбор фонового изображения
                    uiElements.get(IdElementBackgroundSelect).setVisible(true);
                    uiElements.get(IdElementButSoundOnOff).setVisible(true);
                    uiElements.get(IdElementButFullscreenOnOff).setVisible(true);
                    // Кнопка политики приватности
                    uiElements.get(IdElementButPrivacyPolicy).setVisible(true);
                    // Кнопка назад
                    uiElements.get(IdElementButBackFromMenuGameType).setVisible(true, 1);
                    // Включаем логотип
                    uiElements.get(IdElementPlainLogo).setVisible(true);
                }
                break;

            case MenuStateSettings:

                if ( code == UiElement.TypeActionClick )
                {
                    // Назад из настроек
                    if ( id == IdElementButBackFromMenuGameType )
                    {
                        // Moving to MainMenuTransition before hiding lets the Back button's hide
                        // completion bring the main-menu buttons back.
                        menuState = MenuStateMainMenuTransition;
                        // Убираем выбор фонового изображения
                        uiElements.get(IdElementBackgroundSelect).setVisible(false);
                        // Убираем кнопки настроек
                        uiElements.get(IdElementButSoundOnOff).setVisible(false);
                        uiElements.get(IdElementButFullscreenOnOff).setVisible(false);
                        uiElements.get(IdElementButPrivacyPolicy).setVisible(false);
                        // Убираем кнопку назад
                        uiElements.get(IdElementButBackFromMenuGameType).setVisible(false);
                    }
                    // Нажатие на кнопку включить/отключить звук
                    if ( id == IdElementButSoundOnOff )
                    {
                        // The setting is flipped first, and the caption is then read back from
                        // soundHelper, so it shows the state actually in effect.
                        soundHelper.setSoundFxEnable(!soundHelper.getSoundFxEnable());
                        if (soundHelper.getSoundFxEnable())
                            ((GameButton)uiElements.get(IdElementButSoundOnOff)).setText(activity.getString(R.string.but_sound_on));
                        else
                            ((GameButton)uiElements.get(IdElementButSoundOnOff)).setText(activity.getString(R.string.but_sound_off));
                    }
                    // Нажатие на кнопку включить/отключить полноэкранный режим
                    if ( id == IdElementButFullscreenOnOff )
                    {
                        // Same read-back pattern as sound: the caption follows what the controller
                        // reports after the change.
                        m_fullscreenController.setFullscreen(!m_fullscreenController.getFullscreen());
                        if (m_fullscreenController.getFullscreen())
                            ((GameButton)uiElements.get(IdElementButFullscreenOnOff)).setText(activity.getString(R.string.but_fullscreen_on));
                        else
                            ((GameButton)uiElements.get(IdElementButFullscreenOnOff)).setText(activity.getString(R.string.but_fullscreen_off));
                    }
                    // Открытие WEB-страницы с политикой приватности
                    if ( id == IdElementButPrivacyPolicy )
                    {
                        // Opens the privacy policy page through an ACTION_VIEW intent for a web
                        // address.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://games-studio.example/privacy/privacy_policy_untangle_en.html"));
                        activity.startActivity(browserIntent);
                    }
                }
                break;

            case MenuStateStatisticsTransition:

                // Pressing Statistics in the main menu hides the Settings button along with the
                // rest, and its finished hide is the signal used here.
                if ( id == IdElementButSettings && code == UiElement.TypeActionAnimation && v == 1 && v2 == 0 )
                {
                    // Загружаем результат
                    loadStatisticsResult();
                    // Переходим к состоянию показа статистики
                    menuState = MenuStateStatistics;
                    uiElements.get(IdElementPlainStatistics).setVisible(true);
                    uiElements.get(IdElementButResetStatistics).setVisible(true);
                    uiElements.get(IdElementButBackFromMenuStatistics).setVisible(true);
                    uiElements.get(IdElementPlainLogo).setVisible(true);
                }
                break;

            case MenuStateStatistics:

                if ( code == UiElement.TypeActionClick )
                {
                    if ( id == IdElementButBackFromMenuStatistics )
                    {
                        menuState = MenuStateMainMenuTransition;
                        uiElements.get(IdElementPlainStatistics).setVisible(false);
                        uiElements.get(IdElementButResetStatistics).setVisible(false);
                        uiElements.get(IdElementButBackFromMenuStatistics).setVisible(false);
                    }
                    if ( id == IdElementButResetStatistics )
                    {
                        // Reset only asks for confirmation here; the stored counters are removed
                        // when the OK reply carries DialogIdResetStatistics.
                        showDialog(activity.getString(R.string.yesno_dialog_title), activity.getString(R.string.yesno_dialog_message), UiCustomDialog.ButtonYesNo, DialogIdResetStatistics);
                    }
                }
                break;

            default:
                break;
        }

        // Диалог скрылся или появился - продолжаем или приостанавливаем игру
        if ( code == UiElement.TypeActionAnimation && id == IdElementCustomDialog && v == 1 )
        {
            if ( v2 == 0 )
            {
                callback.action(IdElementButContinueMenuPause, UiElement.TypeActionClick, 0, 0);
            }
            else
            {
                callback.action(IdElementButMenuPause, UiElement.TypeActionClick, 0, 0);
            }
        }

        // Если нажатие на кнопки
        if ( code == UiElement.TypeActionClick )
        {
            switch (id)
            {
                // Положительный ответ в диалоге
                case UiCustomDialog.IdElementButOk:
                    // The dialog is hidden before the follow-up runs. Its hide animation then
                    // resumes the game through the check above.
                    uiElements.get(IdElementCustomDialog).setVisible(false);
                    switch ( v2 )
                    {
                        case DialogIdGetFreeCoins:
                            // Asks the app to play a rewarded video, with CoinsAddForAdVideo (50)
                            // as v.
                            callback.action(MenuActionViewAdRew, code, CoinsAddForAdVideo, 0);
                            break;

                        case DialogIdResetStatistics:
                        {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                            // Сбрасываем статистику случайных уровней
                            sharedPreferences.edit().remove("ResultRandomLevelSavedData_v1").apply();
                            loadStatisticsResult();
                            break;
                        }

                        case DialogIdRemVertexHelp:
                            // The "don't show again" flag is stored only when v is DialogNotShowAgain.
                            // Other confirmations close the dialog and leave the help enabled.
                            if ( v == UiCustomDialog.DialogNotShowAgain )
                            {
                                // Сохраняем в настройки то что отключаем диалоги
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                sharedPreferences.edit().putBoolean("MenuShowDialogRemVertexHelp", false).apply();
                            }
                            break;

                        case DialogIdRemLineHelp:
                            if ( v == UiCustomDialog.DialogNotShowAgain )
                            {
                                // Сохраняем в настройки то что отключаем диалоги
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                sharedPreferences.edit().putBoolean("MenuShowDialogRemLineHelp", false).apply();
                            }
                            break;

                        case DialogIdNoBannerAd:
                            UiMoney uiMoney = (UiMoney)uiElements.get(IdElementMoneyViewer);
                            // getMoney is used here because the balance can change between opening
                            // the dialog and confirming it. The banner removal is requested only
                            // if the 100 coins were actually taken.
                            if ( uiMoney.getMoney(CoinsNeedRemBannerAd) )
                            {
                                callback.action(MenuActionRemBannerAd, 0, CoinsNeedRemBannerAd, 0);
                            }
                            break;
                    }
                    break;

                // Прочие ответы в диалоге
                case UiCustomDialog.IdElementButNo:
                case UiCustomDialog.IdElementButCancel:
                    // No and Cancel just close the dialog; their dialog ids are not examined.
                    uiElements.get(IdElementCustomDialog).setVisible(false);
                    break;

                case IdElementBackgroundSelect:
                    // Выбрано новое фоновое изображение
                    if ( v2 == 0 )
                        callback.action(IdElementBackgroundSelect, UiElement.TypeActionClick, v, v2);
                    if ( v2 == 1001 )
                    {
                        showDialog(activity.getString(R.string.information_dialog_title), activity.getString(R.string.background_dialog_message), UiCustomDialog.ButtonOk);
                    }
                    break;

                case IdElementMoneyViewer:
                    // Уведомляем приложение для показа рекламы
                    callback.action(MenuActionReqestViewAdRew, UiElement.TypeActionClick, 0, 0);
                    break;
            }
        }
    }

    // Отобразить соообщение для пользователя
    // -------------------------------------------------------------------------
    private void showDialog(String title, String message, int flags)
    {
        // Dialogs with no specific id use DialogIdNone, which matches no case in the
        // confirmation switch.
        showDialog(title, message, flags, UiCustomDialog.DialogIdNone);
    }

    // Отобразить сообщение для пользователя
    // -------------------------------------------------------------------------
    private void showDialog(String title, String message, int flags, int id)
    {
        // Отобразить диалог
        UiCustomDialog uiCustomDialog = (UiCustomDialog) uiElements.get(IdElementCustomDialog);
        // The id set here comes back as v2 in the IdElementButOk reply, which is how the reply
        // is routed.
        uiCustomDialog.setContent(title, message, flags, id);
        // Only one custom dialog widget exists, so a new call replaces any content already
        // showing.
        uiCustomDialog.setVisible(true);
    }

    // Нажатие на кнопку назад
    // -------------------------------------------------------------------------
    boolean backPressed()
    {
        // Если окно диалога активно, то убираем
        if ( uiElements.get(IdElementCustomDialog).isVisible()  )
        {
            // Back first closes an open dialog and stops there; false means the caller should not
            // act on the press.
            uiElements.get(IdElementCustomDialog).setVisible(false);
            return false;
        }

        // Отработаем выходы из разных состояний
        switch ( menuState )
        {
            case MenuStateSettings:
                action(IdElementButBackFromMenuGameType, UiElement.TypeActionClick, 0, 0);
                break;
            case MenuStateStatistics:
                action(IdElementButBackFromMenuStatistics, UiElement.TypeActionClick, 0, 0);
                break;
            case MenuStateMainMenu:
                // Only the main menu returns true, leaving the press to the caller. Transition
                // states and every other case return false.
                return true;
            case MenuStateChoiceRandomMode:
                action(IdElementButBackFromMenuRandomLevel, UiElement.TypeActionClick, 0, 0);
                break;
            case MenuStateChoiceLevel:
                action(IdElementButBackFromMenuChoiceLevel, UiElement.TypeActionClick, 0, 0);
                break;
            case MenuStateChoiceGameType:
                action(IdElementButBackFromMenuGameType, UiElement.TypeActionClick, 0, 0);
                break;
            case MenuStateGame:
                // In play, Back behaves like the pause button, including the pause message to the
                // game.
                action(IdElementButMenuPause, UiElement.TypeActionClick, 0, 0);
                break;
            case MenuStatePauseMenu:
                // From pause or the level-end screen, Back behaves like the Main Menu button.
                action(IdElementButMainMenu, UiElement.TypeActionClick, 0, 0);
                break;
            case MenuStateGameEnd:
                action(IdElementButMainMenu, UiElement.TypeActionClick, 0, 0);
                break;

        }
        return false;
    }

    //********************************************
    // Достигнут конец игры
    //********************************************
    @Override
    public void gameEnd(ResultInfo resultInfo, Bitmap bitmap)
    {
        // Переходим в режим анимации завершения
        soundHelper.play(SoundHelper.SoundIdLevelEnd, false);

        // Every widget is hidden first, including in-game ones, so only the end-screen elements
        // set visible below remain. They appear when MenuStateGameEndTransition sees the backdrop
        // finish.
        menuState = MenuStateGameEndTransition;

        for (int i = 0; i < uiElements.size(); i++ ) uiElements.get(i).setVisible(false);

        // Показываем подложку
        uiElements.get(IdElementPlainGameEndBg).setVisible(true);
        // Активируем кнопку главного меню
        uiElements.get(IdElementButMainMenu).setVisible(true, 0);
        // Активируем кнопку повторной игры этого уровня
        uiElements.get(IdElementButRepeatLevel).setVisible(true, 0);

        UiFinalScreen uiFinalScreen = (UiFinalScreen)uiElements.get(IdElementPlainFinalScreen);
        // Whatever bitmap the game sends is shown as the final-board preview.
        uiFinalScreen.setBitmap(bitmap);
        uiFinalScreen.setVisible(true);

        // Показываем количество звезд за уровень
        UiPlainInfoStars uiPlainInfoStars = (UiPlainInfoStars) uiElements.get(IdElementPlainInfoStarsResult);
        uiPlainInfoStars.setStar(resultInfo.getStars());
        uiPlainInfoStars.setVisible(true);
        // Показываем время прохождения
        UiPlain uiPlainInfoTimeResult = (UiPlain) uiElements.get(IdElementPlainInfoTimeResult);
        int levelTime = resultInfo.getTimeSec();
        // timeToStr gives, for example, 75 seconds as the time label followed by "01:15".
        uiPlainInfoTimeResult.setText(timeToStr(levelTime));
        uiPlainInfoTimeResult.setVisible(true);

        // Получаем номер уровня, который завершили
        int levelFinish = resultInfo.getLevel();
        lastGameLevel = levelFinish;

        // Сохранившийся результат прохождения уровня
        boolean levelComplete = false;
        boolean showInterstitialAd = false;
        // Maps the 1-based level number to its 0-based item index, for example level 5 to item 4.
        // Negative random and relax codes stay negative and take the statistics branch below.
        int levelSave = (levelFinish > 0) ? levelFinish - 1 : levelFinish;

        // Сообщаем приложению о завершении уровня
        callback.action(IdElementPlainInfoLevel, UiElement.TypeActionClick, levelFinish, levelTime);

        // Доступность кнопки "играть снова" в интерфейсе завершения
        uiElements.get(IdElementButRepeatLevel).setEnabled(levelSave >= 0);

        // Сохраняем результат
        if(levelSave >= 0)
        {
            // Получаем ссылку на окно скрола
            final UiScrollArea scrollAreaLevels = (UiScrollArea) uiElements.get(Menu.IdElementScrollAreaLevels);
            // Получаем информацию об уровне (номера уровней начинаются с 1)
            final UiScrollArea.UiScrollAreaItem item = scrollAreaLevels.getItem(levelSave);
            // getItem may return null for an index outside the list, so the result is saved only
            // when a matching item exists.
            if ( item != null )
            {
                // Сохраняем результат
                item.setResultInfo(resultInfo);
                // Сохраняем информацию об уровне
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
                // Written under the same versioned key loadResult reads, so the level counts as
                // completed on the next scan.
                sharedPreferences.edit().putString( String.format(Locale.ENGLISH, "%s_%d", "ResultLevelSavedData_v3", item.getLevelId()), item.save()).apply();
            }
            // Zero stars saves the result but neither unlocks the next level nor shows Next.
            if ( resultInfo.getStars() != 0 )
            {
                // Если есть следующий уровень
                if( (levelSave + 1) < scrollAreaLevels.getItemCount() )
                {
                    // Разлочиваем следующий уровень
                    final UiScrollArea.UiScrollAreaItem nextItem = scrollAreaLevels.getItem(levelSave + 1);
                    // Only a first unlock notifies the app; replays of a completed level skip the
                    // message.
                    if ( !nextItem.isEnabled() )
                    {
                        // Уведомляем о первом прохождении уровня
                        callback.action(MenuActionFirstLevelComplete, 0, 0, lastGameLevel);
                        // Разлочиваем следующий уровень
                        nextItem.setEnabled(true);
                    }
                    levelComplete = true;
                }
                else
                {
                    // Это последний уровень
                    showDialog(activity.getString(R.string.all_level_complete_dialog_title), activity.getString(R.string.all_level_complete_dialog_message) , UiCustomDialog.ButtonOk);
                }
            }
        }
        // Завершен случайный уровень
        else
        {
            // Получение доступа к помощнику хранения данных
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );

            int LevelNormalCompleted = 0;
            int LevelHardCompleted = 0;
            int LevelVeryHardCompleted = 0;

            // Загружаем статистику
            String strData = sharedPreferences.getString("ResultRandomLevelSavedData_v1", "0;0;0");
            // Counters are stored as "normal;hard;very hard". With fewer than three fields all
            // three restart at 0; a non-numeric field would make parseInt throw
            // NumberFormatException, which nothing here catches.
            String[] arrParam = strData.split(";");
            if ( arrParam.length >= 3 )
            {
                LevelNormalCompleted = Integer.parseInt(arrParam[0]);
                LevelHardCompleted = Integer.parseInt(arrParam[1]);
                LevelVeryHardCompleted = Integer.parseInt(arrParam[2]);
            }

            // Only the three random codes count; relax (-5) matches no case, and the counters are
            // written back unchanged.
            switch ( lastGameLevel )
            {
                case -1:
                    LevelNormalCompleted++;
                    break;
                case -2:
                    LevelHardCompleted++;
                    break;
                case -3:
                    LevelVeryHardCompleted++;
                    break;
            }

            // For example, "3;1;0" after a hard random level becomes "3;2;0".
            sharedPreferences.edit().putString("ResultRandomLevelSavedData_v1", String.format(Locale.ENGLISH, "%d;%d;%d", LevelNormalCompleted, LevelHardCompleted, LevelVeryHardCompleted)).apply();

            // Показываем кнопку "следующий уровень"
            levelComplete = true;
        }

        // Если нужно, то включаем кнопку "Следующий уровень"
        if ( levelComplete ) uiElements.get(IdElementButNextLevel).setVisible(true);

        // На первых уровнях показываем межстраничную рекламу всегда,
        // иначе - только если не показан диалог оценки приложения
        if( lastGameLevel >= 0 && lastGameLevel <= 19 )
        {
            showInterstitialAd = true;
        }
        else
        {
            showInterstitialAd = !rateEngine.showDialog(false);
        }

        if ( showInterstitialAd )
        {
            callback.action(MenuActionShowInterstitialAd, 0, lastGameLevel, 0 );
        }
    }

    //********************************************
    // загрузка статистического результата игры
    //********************************************
    private void loadStatisticsResult()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Получаем ссылку на элемент
        UiPlainStatistic uiPlainStatistic = (UiPlainStatistic)uiElements.get(IdElementPlainStatistics);
        // The raw "normal;hard;very hard" string is passed as is, with "0;0;0" when nothing is
        // stored or after a reset.
        uiPlainStatistic.setLevels(sharedPreferences.getString("ResultRandomLevelSavedData_v1", "0;0;0"));
    }

    //********************************************
    // Событие от обработчки событий (Менеджера приложения)
    //********************************************
    @Override
    public void event(EventType ET, int param)
    {
        // Отработаем действия в зависимости от типа полученного события
        switch (ET)
        {
            case ET_GAME_HIDE:

                // Only during play is an open dialog closed on this event; on other screens a
                // dialog stays.
                if ( menuState == MenuStateGame )
                {
                    // Скрываем диалоговое окно, если оно открыто
                    if ( uiElements.get(IdElementCustomDialog).isVisible() )
                    {
                        uiElements.get(IdElementCustomDialog).setVisible(false);
                    }
                }
                break;

            case ET_GAME_REM_VERTEX_UNCHECKED:
                // Отжимаем кнопку удаления вершины
                ((GameButton)uiElements.get(IdElementButRemoveVertex)).setChecked( false );
                if ( param == 1 )
                {
                    // Списываем нужную сумму монет
                    UiMoney uiMoney = (UiMoney) uiElements.get(IdElementMoneyViewer);
                    uiMoney.getMoney(CoinsNeedRemVertex);
                    // Уведомляем об использовании удаления вершины
                    callback.action(Menu.MenuActionUseRemVertex, 0, CoinsNeedRemVertex, 0);
                }
                break;
            case ET_GAME_REM_LINE_UNCHECKED:
                // Отжимаем кнопку удаления линии
                ((GameButton)uiElements.get(IdElementButRemoveLine)).setChecked( false );
                if ( param == 1 )
                {
                    // Списываем нужную сумму монет
                    UiMoney uiMoney = (UiMoney) uiElements.get(IdElementMoneyViewer);
                    uiMoney.getMoney(CoinsNeedRemLine);
                    // Уведомляем об использовании удаления линии
                    callback.action(Menu.MenuActionUseRemLine, 0, CoinsNeedRemLine, 0);
                }
                break;
            case ET_AD_FAILED_VIEW:
                // A plain OK dialog with no id, so confirming it only closes it.
                showDialog(activity.getString(R.string.get_free_money_fail_dialog_title), activity.getString(R.string.get_free_money_fail_dialog_message), UiCustomDialog.ButtonOk);
                break;
            case ET_AD_OK_VIEW:
                // The yes reply carries DialogIdGetFreeCoins back to action(), which then asks the
                // app to play the video.
                showDialog(activity.getString(R.string.get_free_money_dialog_title), activity.getString(R.string.get_free_money_dialog_message), UiCustomDialog.ButtonYesNo, DialogIdGetFreeCoins);
                break;
            case ET_AD_REWARDED:
                UiMoney uiMoney = (UiMoney) uiElements.get(IdElementMoneyViewer);
                // param is the reward amount and is handed to the money widget unchanged.
                uiMoney.addReward(param);
                break;

            case ET_AD_REDRAW_COINS:
                UiMoney uiMoneyAd = (UiMoney) uiElements.get(IdElementMoneyViewer);
                // Only asks the widget to recompute its shown balance; no coins are added or taken
                // here.
                uiMoneyAd.calcMoney();
                break;
        }
    }


    // Переход к другим играм
    // -------------------------------------------------------------------------
    private void moreGames()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The store app's market scheme is tried first; if no app handles it, the same package id
        // is tried on the store's https page.
        intent.setData(Uri.parse("market://details?id=" + m_moreGameAppId));
        if ( !isActivityStarted(intent) )
        {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + m_moreGameAppId));
            if ( !isActivityStarted(intent) )
            {
                // A toast is shown only when both intents find no activity.
                Toast.makeText(activity, R.string.get_free_money_fail_dialog_title, Toast.LENGTH_LONG).show();
            }
        }

        // The app is told about the click in every case, even when no page could be opened.
        callback.action(Menu.MenuActionClickMoreGames, 0,0,0);
    }


    // Запуск активити
    // -------------------------------------------------------------------------
    private boolean isActivityStarted(Intent intent)
    {
        try
        {
            // Success here means only that startActivity did not throw ActivityNotFoundException.
            // Any other exception goes to the caller.
            activity.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException exception)
        {
            // Нет приложения для обработки
        }
        return false;
    }


    //********************************************
    // Преобразование времени игры в строку
    //********************************************
    private String timeToStr(int levelTime)
    {
        String strData;
        // A negative time shows dashes after the label, for example when the game has no time to
        // report.
        if ( levelTime < 0 )
        {
            strData = activity.getString(R.string.time) + ": --:--";
        }
        else
        {
            // Minutes are not wrapped into hours, so 3725 seconds shows as 62:05.
            strData = String.format(Locale.ENGLISH, "%s: %02d:%02d", activity.getString(R.string.time), levelTime/60, levelTime%60);
        }

        return strData;
    }

    // Обработчик жестов меню
    // -------------------------------------------------------------------------
    private class MenuGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        // На перемещение пальца по экрану
        // -------------------------------------------------------------------------
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if ( focusElement == null ) return false;
            // Scrolls go to the widget chosen on ACTION_DOWN. Without one the gesture is declined,
            // which matters for the detector's own handling of the sequence.
            return focusElement.onScroll(e1, e2, distanceX, distanceY);
        }

        // На подтверждение короткого статического нажатия
        // -------------------------------------------------------------------------
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            if( focusElement == null ) return false;
            // Arrives only after the detector has ruled out a double tap, so single taps reach
            // widgets slightly later than the raw up event.
            return focusElement.onSingleTap( new Vector2D(event.getX(), event.getY()) );
        }

        // Быстрое перемещение с жестом отрыва от экрана
        // -------------------------------------------------------------------------
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if ( focusElement == null ) return false;
            // Flings also go only to the widget that received the down event, carrying the
            // detector's measured velocities.
            return focusElement.onFling(e1, e2, velocityX, velocityY);
        }

        // Двойной тап поглощаем
        // -------------------------------------------------------------------------
        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            // Returning true consumes every event of a double tap, so the second tap reaches no
            // widget as a tap of its own.
            return true;
        }
    }
}
