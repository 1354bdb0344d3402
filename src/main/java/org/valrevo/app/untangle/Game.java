/*
 * Runs one round of an untangling puzzle: a graph of nodes and links on a world plane that the
 * player drags until no two links cross. start builds a board on a background thread, either with
 * generateLevel or by parsing a semicolon-separated string from a raw resource or from
 * preferences, and then swaps the finished lists into nodes and links under locker. draw, touch
 * handling and save take the same lock. touchEvent moves nodes or the camera and re-runs
 * checkCrossLine after each node move. It calls gameEnd when a lifted node leaves zero crossings,
 * while draw colours each link red or green from the flags checkCrossLine sets. save writes the
 * same string format that load reads back for negative level ids.
 */
package org.valrevo.app.untangle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * locker guards the nodes and links lists and the objects in them; the other fields are plain and
 * are written from whichever thread runs the method, including the start worker thread.
 */
public class Game {

    /**
     * Keys and values for the default SharedPreferences; in this class only LAST_STATE_SAVED and
     * LAST_STATE_SAVED_DATA are read or written.
     */
    public static final String VERSION_INFO = "VersionInfo";
    public static final String VERSION_INFO_DATA = "1";

    public static final String RESULT_LEVEL_SAVED_DATA = "ResultLevelSavedData_v3";
    public static final String RESULT_RANDOM_LEVEL_SAVED_DATA = "ResultRandomLevelSavedData_v1";

    public static final String MENU_SHOW_DIALOG_REM_LINE_HELP = "MenuShowDialogRemLineHelp";
    public static final String MENU_SHOW_DIALOG_REM_VERTEX_HELP = "MenuShowDialogRemVertexHelp";

    public static final String GAME_BACKGROUND_SAVED_DATA = "GameBackground";

    public static final String GAME_START_COUNTER = "GameStartCounter";

    /**
     * save sets this to true, and resetSaved and gameEnd set it to false, so it tells whether
     * LAST_STATE_SAVED_DATA holds a board from an unfinished round.
     */
    public static final String LAST_STATE_SAVED = "LastStateSaved_v3";
    /**
     * Holds the board string built by save; load parses it back for any negative level id.
     */
    public static final String LAST_STATE_SAVED_DATA = "LastStateSavedData_v2";

    public static final String SHOW_AD_TIME = "ShowAdTime";
    public static final String REM_BANNER_AD_TIME = "RemBannerAdTime";
    public static final String AD_POS_TOP = "Val1";

    /**
     * Canvas size in pixels as last seen by draw. It is zero until the first draw, and
     * generateLevel derives its scatter radius from it.
     */
    private int displayWidth = 0;
    private int displayHeight = 0;

    /**
     * Half the canvas size in world units; once draw has set scaleDisplay to half the width, x is
     * always 1 and y is height divided by width.
     */
    private Vector2D displayCenter = new Vector2D();

    /**
     * Rectangle of half-screen extents centred on the origin, in world units. It bounds cameraPos
     * directly, and it bounds node positions after being widened by half its size on each side.
     */
    private Vector2D gameRectTopLeft = new Vector2D();
    private Vector2D gameRectBottomRight = new Vector2D();

    /**
     * World-unit offset added to every point when drawing. cameraPosStart keeps its value from the
     * moment a camera drag began, so each move is measured from there.
     */
    private Vector2D cameraPos = new Vector2D();
    private Vector2D cameraPosStart = new Vector2D();

    /**
     * Positions in this list are what Link.n1/n2, each node's link list, touch types and saved
     * hidden ids refer to, so the order must be kept whenever the list is rebuilt.
     */
    private ArrayList<Node> nodes = new ArrayList<Node>();
    private ArrayList<Link> links = new ArrayList<Link>();

    /**
     * Written by checkCrossLine: countCross is the number of crossing link pairs, and countUncross
     * is the number of links that cross none of the links after them.
     */
    private int countCross;
    private int countUncross;

    private boolean isCheckCrossLine;

    /**
     * Node positions captured by saveToBuffer right after a board is built; restart puts the nodes
     * back to these.
     */
    private ArrayList<Vector2D> savedState = new ArrayList<Vector2D>();

    /**
     * Shared by the level-building thread, touch handling and draw. It is reentrant, so helpers
     * such as setVisible can run inside a section that already holds it.
     */
    private ReentrantLock locker = new ReentrantLock();

    /**
     * Built by loadBackground from the current background bitmap and reused by draw and
     * doScreenshot.
     */
    private Shader bgShader = null;

    private boolean firstInit = true;

    private MenuCallback menuCallback;

    private GameLearning m_gameLearning;
    private SoundHelper m_soundHelper;

    /**
     * One active pointer: its latest screen position and what it controls, either nothing (-2),
     * the camera (-1) or the index of the node being dragged.
     */
    private static class TouchPoint {
        public Vector2D pos;
        public int type;

        TouchPoint(Vector2D pos, int type) {
            this.pos = pos;
            this.type = type;
        }
    }

    /**
     * Active pointers keyed by MotionEvent pointer id, so each finger keeps its role until it is
     * lifted; the map is emptied when the last pointer goes up.
     */
    private HashMap<Integer, TouchPoint> touchPoints;

    private int touchMode = 0;

    /**
     * Screen position where the current camera drag began.
     */
    private Vector2D touch = new Vector2D();

    // отрисовка 1 раз выполнена
    private boolean oneRepaint = true;
    // все отрисовки выполнить до тех пор пока не сброситься
    private boolean allRepaint = false;

    private Context context;

    private int counter;

    /**
     * Set while the start thread builds a board; any start call made meanwhile launches no second
     * build.
     */
    private boolean generateLevelProcess = false;

    /**
     * The background is sized 1.2 times the canvas. The 0.2 surplus, bgOffsetW and bgOffsetH, is
     * how far draw may shift it as the camera moves.
     */
    private int bgOffsetW;
    private int bgOffsetH;
    private int bgW;
    private int bgH;

    // расчет FPS
    private long timeFps;
    /**
     * fpsCount counts whole measured seconds and stops growing after 4; fps holds the frames drawn
     * in the last full second and fps_tmp the running count for the current one.
     */
    private int fpsCount;
    private int fps;
    private int fps_tmp;
    /**
     * draw turns this off when the third measured second shows fewer than 15 frames; start turns
     * it back on.
     */
    private boolean antialiasing;

    /**
     * True from the end of start until gameEnd; stop also clears it. save, pause and unpause do
     * nothing while it is false.
     */
    private boolean gameProcess;
    private boolean gamePause;
    /**
     * Counted in calls to process, not in any clock unit. start resets it to 0 for every id except
     * -10, and restart resets it too.
     */
    private int gameTime;
    /**
     * Size of the last generated board and time of the last finished round; the endless branch in
     * start uses both to choose the next board size.
     */
    private int gameLastCountNode;
    private int gameLastTime;
    /**
     * Positive ids name bundled levels; negative ids name generated or saved boards. load may
     * overwrite it from a saved string.
     */
    private int gameLevelId;
    private int gameMaxLevel;
    private int gameStars;
    /**
     * Time thresholds, largest first. For generated boards starsTime[0] = 2 * starsTime[1] = 4 *
     * starsTime[2]; updateGameInfo maps them to a star count.
     */
    private int[] starsTime = new int[3];

    /**
     * backgroundRes is the requested resource and backgroundResCurrent the one loaded into
     * bgShader; draw reloads the bitmap when the two differ.
     */
    private int backgroundRes;
    private int backgroundResCurrent;

    private UiCallback callback;

    /**
     * Index of the first node tapped in link-removal mode, or -1 when no node is selected.
     */
    private int remLineFirstNode = -1;

    private static final int GameHelpModeNone = 0;
    private static final int GameHelpModeRemVertex = 1;
    private static final int GameHelpModeRemLine = 2;
    /**
     * Holds one of the GameHelpMode constants; press and touchEvent use it to decide what a tap on
     * a node does.
     */
    private int helpMode;

    /**
     * Only stores collaborators and zeroes the state. No board exists until start runs, and the
     * display size stays 0 until the first draw. The requested and the current background start
     * equal, so draw loads no second bitmap until setBackground changes the request.
     */
    Game(Context iContext, UiCallback iCallback, MenuCallback iMenuCallback,
            SoundHelper soundHelper, GameLearning iGameLearning) {
        m_gameLearning = iGameLearning;
        m_soundHelper = soundHelper;
        context = iContext;
        callback = iCallback;
        menuCallback = iMenuCallback;
        touchPoints = new HashMap<Integer, TouchPoint>();
        timeFps = System.nanoTime();
        fpsCount = 0;
        antialiasing = true;
        gameProcess = false;
        gamePause = false;
        gameTime = 0;
        gameLastCountNode = 0;
        gameLastTime = 0;
        gameLevelId = 0;
        gameMaxLevel = 0;
        gameStars = 0;
        for (int i = 0; i < 3; ++i)
        {
            starsTime[i] = 0;
        }
        backgroundResCurrent = R.drawable.game_fon_1;
        backgroundRes = R.drawable.game_fon_1;
    }

    /**
     * Sets up a new round asynchronously and returns at once. The camera, level id and help mode
     * are reset even when a build is already running, although the build request is then dropped.
     * A maxLevel of 0 keeps the previous gameMaxLevel. The worker builds the board, snapshots it
     * for restart and reports through callback, and only then sets gameProcess, so save, pause and
     * unpause called before that point do nothing.
     */
    public void start(final int levelId, final int maxLevel) {
        cameraPos.x = 0;
        cameraPos.y = 0;
        gameLevelId = levelId;
        if (maxLevel != 0) {
            gameMaxLevel = maxLevel;
        }
        helpMode = GameHelpModeNone;
        // The flag is tested and set on the calling thread before the worker starts, so a second
        // call from the same thread finds it set and starts no second worker.
        if (!generateLevelProcess) {
            generateLevelProcess = true;
            new Thread() {
                public void run() {
                    // Stops any running tutorial before the board it points at is replaced.
                    m_gameLearning.action(GameLearning.EventType.ET_STOP);
                    // Ids 0 and -1 to -3 generate random boards of 15, 40 or 70 nodes, and -5
                    // generates an endless-mode board sized from the last round. Every other id
                    // goes to load, including 1 and the other negative ids.
                    switch (levelId) {
                    case -1:
                    case 0:
                    {
                        // случайный уровень
                        generateLevel(15, true);
                        break;
                    }
                    case -2:
                    {
                        // случайный уровень
                        generateLevel(40, true);
                        break;
                    }
                    case -3:
                    {
                        // случайный уровень
                        generateLevel(70, true);
                        break;
                    }
                    case -5:
                    {
                        // игра без конца
                        int maxNodes = 45;
                        if (gameMaxLevel != 0) {
                            // gameMaxLevel is clamped into 25..90 before it is used as the cap;
                            // for example 100 gives 90 and 10 gives 25.
                            maxNodes = Math.max(25, Math.min(90, gameMaxLevel));
                        }
                        int countRandNode = 0;
                        // A first round, or one with no recorded time, gets cap/3 plus 0 to 5
                        // nodes: 15 to 20 with the default cap of 45.
                        if (gameLastTime == 0 || gameLastCountNode == 0) {
                            // запуск игры впервые
                            countRandNode = maxNodes / 3 + (int) (Math
                                    .random() * 6);
                        } else {
                            // Later rounds add 0 to 2 nodes to the last size, never passing the
                            // cap.
                            countRandNode = Math.min(gameLastCountNode
                                    + (int) (Math.random() * 3), maxNodes);
                            // если решает очень долго
                            if (gameLastTime > 5 * gameLastCountNode) {
                                // Runs when the last round took more than 5 ticks per node. With
                                // last size 20 and time 120, the new size is 20 - (0..9) + 1, so
                                // 12 to 21, never under 8 and never over the cap.
                                countRandNode = Math
                                        .max(8,
                                                Math.min(
                                                        gameLastCountNode
                                                                - (int) (Math
                                                                        .random() * 10) + 1,
                                                        maxNodes));
                            }
                        }
                        // false selects the endless layout in generateLevel: 4 nodes per ring and
                        // a longer link reach.
                        generateLevel(countRandNode, false);
                        break;
                    }
                    case 1:
                    {
                        load(levelId);
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 85:
                    case 86:
                    case 87:
                    case 88:
                    case 89:
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                    case 95:
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    default: {
                        load(levelId);
                        break;
                    }
                    }
                    // For -10 the time read from the saved string by load is kept; all other ids
                    // start the clock at 0.
                    if (levelId != -10) {
                        gameTime = 0;
                    }

                    // The snapshot is taken after the board is final, so restart returns to
                    // exactly this layout.
                    saveToBuffer();

                    // From here on a new start call is accepted, even though this round is still
                    // being set up.
                    generateLevelProcess = false;

                    // Level 1 is the tutorial board. Only when it has exactly 4 nodes does
                    // GameLearning get node 3's position as the vertex and the point (node 0 x,
                    // node 1 y) as the destination; otherwise both are passed as null.
                    if (levelId == 1) {
                        Vector2D point1Pos = null;
                        Vector2D point2Pos = null;
                        locker.lock();
                        try {
                            // The node list is read under locker, because draw may be iterating
                            // over the same list.
                            if (nodes.size() == 4) {
                                // This is node 3's own position object, not a copy, so later drags
                                // change the vector that was handed over.
                                point1Pos = nodes.get(3).pos;
                                point2Pos = new Vector2D(
                                        nodes.get(0).pos.x,
                                        nodes.get(1).pos.y);
                            }
                        } finally {
                            locker.unlock();
                        }

                        m_gameLearning.setPos(
                                GameLearning.PosType.PT_VERTEX, point1Pos);
                        m_gameLearning.setPos(
                                GameLearning.PosType.PT_DESTINATION, point2Pos);
                        m_gameLearning.action(GameLearning.EventType.ET_START);
                    }

                    // Action -3 gets 1000 as both its second and third values here; generateLevel
                    // and load send lower third values while they build.
                    callback.action(-3, 1000, 1000,
                            gameLevelId);
                    callback.action(-1, 1000, 0, 0);

                    // Restarts the frame-rate measurement, so draw measures again and may switch
                    // antialiasing off for this board.
                    fpsCount = 0;
                    antialiasing = true;

                    // The new board differs from any saved one, so the flag goes false until the
                    // next save sets it again.
                    resetSaved();
                    // начать процесс игры
                    gameProcess = true;
                    gamePause = false;

                    // Sends the star count and time for the fresh clock.
                    updateGameInfo();
                }
            }.start();
        }
    }

    /**
     * Only the flag is cleared; the saved string stays in preferences, and load still reads it for
     * a negative id.
     */
    private void resetSaved() {
        Context app = context.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(app);
        preferences.edit().putBoolean(LAST_STATE_SAVED, false).apply();
    }

    /**
     * Saves before clearing, so the board written to preferences is the one being left. save does
     * nothing if gameProcess is already false, as it is after gameEnd. The emptied lists leave
     * draw and touch handling with an empty board until the next start.
     */
    public void stop() {
        m_gameLearning.action(GameLearning.EventType.ET_STOP);

        // сохранить состояние при выходе из игры
        save();
        // Cleared only after save, because save returns early once gameProcess is false.
        gameProcess = false;
        // освобождение
        locker.lock();
        try {
            // The lists are cleared in place under the lock, so a draw already iterating them
            // cannot see a half-cleared list.
            nodes.clear();
            links.clear();
        } finally {
            locker.unlock();
        }
    }

    /**
     * Restores the positions and visibility recorded by saveToBuffer, recounts crossings for them
     * and restarts the clock. The help mode and any link-removal selection or dimming are left as
     * they were. Nothing is restored if the node count changed since the snapshot.
     */
    public void restart() {
        // загружаем начальное состояние
        loadFromBuffer();
        // locker is passed because these are the live lists.
        checkCrossLine(links, locker);

        gameTime = 0;
        cameraPos.x = 0;
        cameraPos.y = 0;

        updateGameInfo();
    }

    /**
     * Saves the board first, so a paused round can be resumed from preferences.
     */
    public void pause() {
        if (!gameProcess)
            return;

        save();
        gamePause = true;

        // repaint(false) turns off continuous repainting but asks for one more frame, so the
        // screen is drawn once more in its paused state.
        repaint(false);

        if (gameLevelId == 1) {
            m_gameLearning.action(GameLearning.EventType.ET_HIDE);
        }
    }

    /**
     * Resumes the clock without touching the board.
     */
    public void unpause() {
        if (!gameProcess)
            return;

        gamePause = false;

        // repaint(true) keeps isRepaint true on every frame until a later repaint(false).
        repaint(true);

        if (gameLevelId == 1) {
            m_gameLearning.action(GameLearning.EventType.ET_SHOW);
        }
    }

    /**
     * Only records the id; draw loads the bitmap on its next call made without noDraw.
     */
    public void setBackground(int id) {
        backgroundRes = id;
    }

    /**
     * Each unpaused call adds one to gameTime and pushes the new star count, so the unit of time
     * is whatever interval the caller uses.
     */
    public void process() {
        if (!gamePause) {
            gameTime++;
            updateGameInfo();
        }
    }

    /**
     * stars ends as the index of the first threshold already reached, so the descending order of
     * starsTime decides the count. With 20 links the thresholds are 64, 32 and 16: time 10 gives 3
     * stars, 20 gives 2, 40 gives 1 and 70 gives 0. If starsTime is still all zero, every time
     * gives 0 stars. Endless mode always reports 3 stars and time -1.
     */
    private void updateGameInfo() {
        // определим и установим звезды
        int stars = 0;
        for (; stars < 3; ++stars) {
            if (starsTime[stars] <= gameTime) {
                break;
            }
        }
        if (gameLevelId != -5) {
            gameStars = stars;
            callback.action(-4, 0, gameTime, stars);
        } else {
            gameStars = 3;
            callback.action(-4, 0, -1, 3);
        }
    }

    /**
     * True while a single frame is pending or continuous repainting is on; draw clears the
     * single-frame flag at its start.
     */
    public boolean isRepaint() {
        return oneRepaint || allRepaint;
    }

    /**
     * true turns on continuous repainting. false turns it off but still queues exactly one frame.
     */
    private void repaint(boolean iAllRepaint) {
        allRepaint = iAllRepaint;
        if (!iAllRepaint) {
            oneRepaint = true;
        }
    }

    /**
     * Inverse of draw's scale-then-translate: pixels are divided by scaleDisplay, then the centre
     * and camera offsets are removed. On a 1080-pixel-wide canvas the scale is 540 and centre x is
     * 1, so pixel x 540 with camera x 0 maps to world x 0.
     */
    private Vector2D toWorldMap(float x, float y) {
        return new Vector2D(x / scaleDisplay - (displayCenter.x + cameraPos.x),
                y / scaleDisplay - (displayCenter.y + cameraPos.y));
    }

    /**
     * Ids outside the list are ignored, so -1, or a stale id left over from a replaced board, does
     * nothing.
     */
    private void release(int id) {
        if (id >= 0 && id < nodes.size()) {
            setDown(nodes.get(id), false);
        }
    }

    /**
     * Marks the node and every neighbour in its link list, so the pressed node and its neighbours
     * share one down state; neighbour ids outside the list are skipped.
     */
    private void setDown(Node node, boolean value) {
        node.setDown(value);
        for (Integer linkId : node.linksArray()) {
            if (linkId >= 0 && linkId < nodes.size())
                nodes.get(linkId).setDown(value);
        }
    }

    /**
     * Hides or shows a node together with every link that touches it. The id is not range-checked,
     * so the caller must pass a valid index.
     */
    private void setVisible(int id, boolean value) {
        nodes.get(id).setVisible(value);
        // включаем/выключаем все привязанные линии
        for (Link link : links) {
            if (link.n2 == id || link.n1 == id) {
                link.visible = value;
            }
        }
    }

    // нажать на точку
    private int press(float x, float y, int mode) {
        // Picks the nearest visible node whose centre lies within 3.3 node sizes of the touch,
        // measured in world units; hidden nodes cannot be picked. In normal mode the node and its
        // neighbours are marked down, in vertex-removal mode the node is hidden at once, and in
        // link-removal mode nothing changes here. Returns the list index, or -1 when no node is in
        // reach.
        Node foundNode = null;
        int foundId = -1;
        float minDistance = 999999;
        int id = 0;
        // ищем выделенный узел
        for (Node node : nodes) {
            if (node.visible) {
                // The touch is converted again on every iteration; the result is the same for each
                // node.
                float distance = node.pos.subed(toWorldMap(x, y)).length();
                if (distance < node.size * 3.3f && minDistance > distance) {
                    minDistance = distance;
                    foundNode = node;
                    foundId = id;
                }
            }
            ++id;
        }
        if (foundNode != null) {
            if (mode == GameHelpModeNone) {
                setDown(foundNode, true);
            }
            if (mode == GameHelpModeRemVertex) {
                setVisible(foundId, false);
            }
        }
        return foundId;
    }

    // перемещаем точку
    private void moveNode(int id, float x, float y) {
        // Ids outside the list are ignored.
        if (id >= 0 && id < nodes.size()) {
            // Dragging node 3 on tutorial level 1 stops the tutorial.
            if (gameLevelId == 1) {
                if (id == 3) {
                    m_gameLearning.action(GameLearning.EventType.ET_STOP);
                }
            }
            Vector2D pos = toWorldMap(x, y);

            // A node may go half a screen past the camera limits on each side. With a 1080x1920
            // canvas the rect is ±1 by ±1.778, so x stays within ±(2 - radius) and y within
            // ±(3.556 - radius), which keeps the whole node circle inside.
            float offsetW = (gameRectBottomRight.x - gameRectTopLeft.x) * 0.5f;
            float offsetH = (gameRectBottomRight.y - gameRectTopLeft.y) * 0.5f;
            float radius = nodes.get(id).size;
            if (pos.y - radius < gameRectTopLeft.y - offsetH) {
                pos.y = gameRectTopLeft.y - offsetH + radius;
            }
            if (pos.y + radius > gameRectBottomRight.y + offsetH) {
                pos.y = gameRectBottomRight.y + offsetH - radius;
            }
            if (pos.x - radius < gameRectTopLeft.x - offsetW) {
                pos.x = gameRectTopLeft.x - offsetW + radius;
            }
            if (pos.x + radius > gameRectBottomRight.x + offsetW) {
                pos.x = gameRectBottomRight.x + offsetW - radius;
            }
            // Only the write is locked. pos.set updates the node's existing vector rather than
            // replacing it, so other code holding that vector sees the move.
            locker.lock();
            try {
                nodes.get(id).pos.set(pos);
            } finally {
                locker.unlock();
            }
        }
    }

    /**
     * Must run when a camera drag begins, because moveCamera measures every move from this stored
     * value.
     */
    private void moveStartCamera() {
        cameraPosStart.x = cameraPos.x;
        cameraPosStart.y = cameraPos.y;
    }

    /**
     * x and y are pixel offsets from the drag start, computed as start minus current. Dragging
     * right by 540 pixels at scale 540 raises cameraPos.x by 1, so the board follows the finger.
     * The result is clamped to the half-screen rect.
     */
    private void moveCamera(float x, float y) {
        cameraPos.x = cameraPosStart.x - x / scaleDisplay;
        cameraPos.y = cameraPosStart.y - y / scaleDisplay;
        if (cameraPos.x < gameRectTopLeft.x) {
            cameraPos.x = gameRectTopLeft.x;
        }
        if (cameraPos.x > gameRectBottomRight.x) {
            cameraPos.x = gameRectBottomRight.x;
        }
        if (cameraPos.y < gameRectTopLeft.y) {
            cameraPos.y = gameRectTopLeft.y;
        }
        if (cameraPos.y > gameRectBottomRight.y) {
            cameraPos.y = gameRectBottomRight.y;
        }
    }

    /*
     * создание уровня
     */
    private void generateLevel(int nodesMax, boolean randomLevel) {
        // Builds a fresh board into local lists and publishes it only at the end, under locker, so
        // draw and touch keep using the old board until then. It places nodes on concentric rings,
        // links each pair closer than a fixed reach, scatters the nodes on one or two large
        // circles so the links cross, and derives star thresholds from the link count. It needs
        // draw to have recorded the canvas size, because the scatter radius comes from
        // displayWidth, displayHeight and scaleDisplay.
        callback.action(-3, 1000, 0, 0);
        // These locals shadow the fields; everything up to the publish step works on them alone.
        ArrayList<Node> nodes = new ArrayList<Node>();
        ArrayList<Link> links = new ArrayList<Link>();

        // поправка к числу узлов в круге и множитель длины связи
        int nodesInCircleCorrection = randomLevel ? 1 : -2;
        float linkLengthFactor = randomLevel ? 1.1f : 1.3f;
        int countCircle = 0;
        int currentCircleStart = 1;
        float radius;
        int countPointCircle = 0;
        float angleStep = 0;

        radius = 0.f;
        // Concentric layout used only to decide which nodes get linked. Node 0 sits at the centre
        // (radius 0). A new ring starts at index currentCircleStart + countCircle *
        // nodesInCircle, and ring k holds k * nodesInCircle points. With 7 per ring the rings
        // start at 1, 8, 22, 43.
        for (int i = 0; i < nodesMax; i++) {
            int nodesInCircle = 6 + nodesInCircleCorrection;
            // если встретили новый круг
            if (i == currentCircleStart + countCircle * nodesInCircle) {
                countCircle++;
                // Each new ring is 0.12 units further out. Points on ring k are spaced 360/(k *
                // nodesInCircle) degrees apart, starting at angle 0.
                radius += 0.12f;
                angleStep = 360.f / (countCircle * nodesInCircle);
                currentCircleStart = i;
                countPointCircle = 0;
            }
            // Ring positions serve only to decide which nodes get linked; the scatter loops below
            // move every node again.
            nodes.add(new Node(Vector2D.getRotated(countPointCircle * angleStep,
                    radius)));
            countPointCircle++;
        }
        // привязка узлов
        int i1 = 0;
        int i2;
        // Every ordered pair is visited, so each close pair is met twice. The scan over existing
        // links lets only the first visit add a link, and both nodes record each other's index.
        for (Node node : nodes) {
            i2 = 0;
            for (Node ng : nodes) {
                if (node != ng) {
                    boolean find = false;
                    // найден ли хоть одна пара
                    if (node.pos.subed(ng.pos).length() < 2.5f * linkLengthFactor * node.size) {
                        for (Link link : links) {
                            if ((link.n1 == i1 && link.n2 == i2)
                                    || (link.n2 == i1 && link.n1 == i2)) {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            // добавляем новую линию
                            node.linkAdd(i2);
                            ng.linkAdd(i1);
                            // The Link gets both node indices and both nodes' position objects.
                            links.add(new Link(i1, i2, ng.pos, node.pos));
                        }
                    }
                }
                i2++;
            }
            i1++;
        }
        // если последний узел не привязан к другому. привязать
        if (nodes.get(nodes.size() - 1).linksCount() < 2) {
            i1 = nodes.size() - 1;
            i2 = nodes.size() - 2;
            Node node = nodes.get(i1);
            Node ng = nodes.get(i2);
            boolean find = false;
            for (Link link : links) {
                if ((link.n1 == i1 && link.n2 == i2)
                        || (link.n2 == i1 && link.n1 == i2)) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                // добавляем новую линию
                node.linkAdd(i2);
                ng.linkAdd(i1);
                links.add(new Link(i1, i2, ng.pos, node.pos));
            }
        }
        // The scatter radius is 0.42 of the shorter screen side in world units; a 1080x1920 canvas
        // at scale 540 gives 2 * 0.42 = 0.84.
        radius = Math.min(displayWidth, displayHeight) / scaleDisplay * 0.42f;

        // переместить точки в начальное состояние
        int countMax = 50;
        int maxCross = 0;

        ArrayList<Integer> empty_pos = new ArrayList<Integer>();

        // Without an inner circle every node shares one circle at 360/N degree steps; for example,
        // 15 nodes sit 24 degrees apart.
        int cntNodesMain = nodes.size();
        int cntNodesMinor = 0;
        Float deltaAngleMain = 360.f / cntNodesMain;
        Float deltaAngleMinor = 0.f;
        Float radiusMinor = 1.f;
        Float radiusMain = radius;

        callback.action(-3, 1000, 100, 0);
        // для больших уровней часть узлов уходит на внутренний круг
        if (nodesMax > 45) {
            cntNodesMinor = (int) (nodesMax * 0.4f);
            cntNodesMain = nodesMax - cntNodesMinor;

            radiusMinor = radius * 0.68f;

            deltaAngleMain = 360.f / cntNodesMain;
            deltaAngleMinor = 360.f / cntNodesMinor;
        }

        // Up to 50 random scatters, each a random permutation of the equally spaced slots. The
        // loop stops at the first scatter with fewer than 2 links counted as uncrossed and records
        // the largest crossing count seen along the way.
        for (int k = 0; k < countMax; k++) {
            empty_pos.clear();
            for (int i = 0; i < cntNodesMain; i++) {
                empty_pos.add(i);
            }
            // распределим позиции
            for (int i = 0; i < cntNodesMain; i++) {
                // Draws a random index into the remaining slots. Removing that slot makes the
                // assignment a permutation, so no two nodes share a position.
                int j = (int) (Math.random() * 65535) % empty_pos.size();
                int r = empty_pos.get(j);
                empty_pos.remove(j);
                nodes.get(i).pos.set(Vector2D.getRotated(r * deltaAngleMain,
                        radiusMain));
            }
            if (nodesMax > 45) {
                empty_pos.clear();
                // Inner slot numbers start at cntNodesMain, but because they are consecutive, r *
                // 360/cntNodesMinor still hits each inner angle once modulo 360.
                for (int i = cntNodesMain; i < cntNodesMain + cntNodesMinor; i++) {
                    empty_pos.add(i);
                }
                // распределим позиции
                for (int i = cntNodesMain; i < cntNodesMain + cntNodesMinor; i++) {
                    int j = (int) (Math.random() * 65535) % empty_pos.size();
                    int r = empty_pos.get(j);
                    empty_pos.remove(j);
                    nodes.get(i).pos.set(Vector2D.getRotated(r * deltaAngleMinor,
                            radiusMinor));
                }
            }

            // No lock is needed because the lists are still local. countCross and countUncross are
            // shared fields, though, and each trial overwrites them.
            checkCrossLine(links, null);
            if (countCross > maxCross)
                maxCross = countCross;
            // countUncross below 2 means at most one link is free of later crossings, and that
            // ends the search.
            if (countUncross >= 2) {
                callback.action(-3, 1000, 100 + k * 10, 0);
            } else {
                break;
            }
        }
        // Scatters again until a layout reaches the best crossing count from the first loop or has
        // fewer than 2 uncrossed links; after 50 tries the last scatter stands. The board kept is
        // the one from the final pass, not the layout that set maxCross.
        for (int k = 0; k < countMax; k++) {
            empty_pos.clear();
            for (int i = 0; i < cntNodesMain; i++) {
                empty_pos.add(i);
            }
            // распределим позиции
            for (int i = 0; i < cntNodesMain; i++) {
                int j = (int) (Math.random() * 65535) % empty_pos.size();
                int r = empty_pos.get(j);
                empty_pos.remove(j);
                nodes.get(i).pos.set(Vector2D.getRotated(r * deltaAngleMain,
                        radiusMain));
            }
            if (nodesMax > 45) {
                empty_pos.clear();
                for (int i = cntNodesMain; i < cntNodesMain + cntNodesMinor; i++) {
                    empty_pos.add(i);
                }
                // распределим позиции
                for (int i = cntNodesMain; i < cntNodesMain + cntNodesMinor; i++) {
                    int j = (int) (Math.random() * 65535) % empty_pos.size();
                    int r = empty_pos.get(j);
                    empty_pos.remove(j);
                    nodes.get(i).pos.set(Vector2D.getRotated(r * deltaAngleMinor,
                            radiusMinor));
                }
            }

            checkCrossLine(links, null);
            // Both conditions are checked before the value is reported, so the accepted scatter
            // leaves the loop without a further callback.
            if ((maxCross <= countCross) || (countUncross < 2))
                break;
            callback.action(-3, 1000, 590 + k * 8, 0);
        }

        // Swapping the list references under the lock publishes the whole board in one step for
        // draw and touch handling.
        locker.lock();
        try {
            this.nodes = nodes;
            this.links = links;

            // определим шкалу по звездам
            starsTime[2] = Math.max(5, (int) (links.size() * 0.8));
            starsTime[1] = starsTime[2] * 2;
            starsTime[0] = starsTime[1] * 2;
            // This size feeds the next endless board in start.
            gameLastCountNode = this.nodes.size();
        } finally {
            locker.unlock();
        }

    }

    /**
     * Fills nodes and links from a board string, taken from preferences for negative ids and from
     * a bundled raw resource otherwise; ids with no resource fall back to level_01. An empty
     * string, including one left by a read error, changes nothing. Any other string replaces the
     * lists under locker, even when parsing stopped early and they are empty. Time, star
     * thresholds and level id are written only when their sections are present, so missing
     * sections keep their earlier values.
     */
    public void load(int levelId) {
        callback.action(-3, 1000, 982, levelId);

        String levelResult = "";
        // Negative ids read the board that save last wrote, whatever its level was.
        if (levelId < 0) {
            Context app = context.getApplicationContext();
            SharedPreferences preferences = PreferenceManager.
                    getDefaultSharedPreferences(app);
            levelResult = preferences.getString(LAST_STATE_SAVED_DATA, "");
        } else {
            int rawId = R.raw.level_01;
            switch (levelId) {
            case 1: {
                rawId = R.raw.level_01;
                break;
            }
            case 2: {
                rawId = R.raw.level_02;
                break;
            }
            case 3: {
                rawId = R.raw.level_03;
                break;
            }
            case 4: {
                rawId = R.raw.level_04;
                break;
            }
            case 5: {
                rawId = R.raw.level_05;
                break;
            }
            case 6: {
                rawId = R.raw.level_06;
                break;
            }
            case 7: {
                rawId = R.raw.level_07;
                break;
            }
            case 8: {
                rawId = R.raw.level_08;
                break;
            }
            case 9: {
                rawId = R.raw.level_09;
                break;
            }
            case 10: {
                rawId = R.raw.level_10;
                break;
            }
            case 11: {
                rawId = R.raw.level_11;
                break;
            }
            case 12: {
                rawId = R.raw.level_12;
                break;
            }
            case 13: {
                rawId = R.raw.level_13;
                break;
            }
            case 14: {
                rawId = R.raw.level_14;
                break;
            }
            case 15: {
                rawId = R.raw.level_15;
                break;
            }
            case 16: {
                rawId = R.raw.level_16;
                break;
            }
            case 17: {
                rawId = R.raw.level_17;
                break;
            }
            case 18: {
                rawId = R.raw.level_18;
                break;
            }
            case 19: {
                rawId = R.raw.level_19;
                break;
            }
            case 20: {
                rawId = R.raw.level_20;
                break;
            }
            case 21: {
                rawId = R.raw.level_21;
                break;
            }
            case 22: {
                rawId = R.raw.level_22;
                break;
            }
            case 23: {
                rawId = R.raw.level_23;
                break;
            }
            case 24: {
                rawId = R.raw.level_24;
                break;
            }
            case 25: {
                rawId = R.raw.level_25;
                break;
            }
            case 26: {
                rawId = R.raw.level_26;
                break;
            }
            case 27: {
                rawId = R.raw.level_27;
                break;
            }
            case 28: {
                rawId = R.raw.level_28;
                break;
            }
            case 29: {
                rawId = R.raw.level_29;
                break;
            }
            case 30: {
                rawId = R.raw.level_30;
                break;
            }
            case 31: {
                rawId = R.raw.level_31;
                break;
            }
            case 32: {
                rawId = R.raw.level_32;
                break;
            }
            case 33: {
                rawId = R.raw.level_33;
                break;
            }
            case 34: {
                rawId = R.raw.level_34;
                break;
            }
            case 35: {
                rawId = R.raw.level_35;
                break;
            }
            case 36: {
                rawId = R.raw.level_36;
                break;
            }
            case 37: {
                rawId = R.raw.level_37;
                break;
            }
            case 38: {
                rawId = R.raw.level_38;
                break;
            }
            case 39: {
                rawId = R.raw.level_39;
                break;
            }
            case 40: {
                rawId = R.raw.level_40;
                break;
            }
            case 41: {
                rawId = R.raw.level_41;
                break;
            }
            case 42: {
                rawId = R.raw.level_42;
                break;
            }
            case 43: {
                rawId = R.raw.level_43;
                break;
            }
            case 44: {
                rawId = R.raw.level_44;
                break;
            }
            case 45: {
                rawId = R.raw.level_45;
                break;
            }
            case 46: {
                rawId = R.raw.level_46;
                break;
            }
            case 47: {
                rawId = R.raw.level_47;
                break;
            }
            case 48: {
                rawId = R.raw.level_48;
                break;
            }
            case 49: {
                rawId = R.raw.level_49;
                break;
            }
            case 50: {
                rawId = R.raw.level_50;
                break;
            }
            case 51: {
                rawId = R.raw.level_51;
                break;
            }
            case 52: {
                rawId = R.raw.level_52;
                break;
            }
            case 53: {
                rawId = R.raw.level_53;
                break;
            }
            case 54: {
                rawId = R.raw.level_54;
                break;
            }
            case 55: {
                rawId = R.raw.level_55;
                break;
            }
            case 56: {
                rawId = R.raw.level_56;
                break;
            }
            case 57: {
                rawId = R.raw.level_57;
                break;
            }
            case 58: {
                rawId = R.raw.level_58;
                break;
            }
            case 59: {
                rawId = R.raw.level_59;
                break;
            }
            case 60: {
                rawId = R.raw.level_60;
                break;
            }
            case 61: {
                rawId = R.raw.level_61;
                break;
            }
            case 62: {
                rawId = R.raw.level_62;
                break;
            }
            case 63: {
                rawId = R.raw.level_63;
                break;
            }
            case 64: {
                rawId = R.raw.level_64;
                break;
            }
            case 65: {
                rawId = R.raw.level_65;
                break;
            }
            case 66: {
                rawId = R.raw.level_66;
                break;
            }
            case 67: {
                rawId = R.raw.level_67;
                break;
            }
            case 68: {
                rawId = R.raw.level_68;
                break;
            }
            case 69: {
                rawId = R.raw.level_69;
                break;
            }
            case 70: {
                rawId = R.raw.level_70;
                break;
            }
            case 71: {
                rawId = R.raw.level_71;
                break;
            }
            case 72: {
                rawId = R.raw.level_72;
                break;
            }
            case 73: {
                rawId = R.raw.level_73;
                break;
            }
            case 74: {
                rawId = R.raw.level_74;
                break;
            }
            case 75: {
                rawId = R.raw.level_75;
                break;
            }
            case 76: {
                rawId = R.raw.level_76;
                break;
            }
            case 77: {
                rawId = R.raw.level_77;
                break;
            }
            case 78: {
                rawId = R.raw.level_78;
                break;
            }
            case 79: {
                rawId = R.raw.level_79;
                break;
            }
            case 80: {
                rawId = R.raw.level_80;
                break;
            }
            case 81: {
                rawId = R.raw.level_81;
                break;
            }
            case 82: {
                rawId = R.raw.level_82;
                break;
            }
            case 83: {
                rawId = R.raw.level_83;
                break;
            }
            case 84: {
                rawId = R.raw.level_84;
                break;
            }
            case 85: {
                rawId = R.raw.level_85;
                break;
            }
            case 86: {
                rawId = R.raw.level_86;
                break;
            }
            case 87: {
                rawId = R.raw.level_87;
                break;
            }
            case 88: {
                rawId = R.raw.level_88;
                break;
            }
            case 89: {
                rawId = R.raw.level_89;
                break;
            }
            case 90: {
                rawId = R.raw.level_90;
                break;
            }
            case 91: {
                rawId = R.raw.level_91;
                break;
            }
            case 92: {
                rawId = R.raw.level_92;
                break;
            }
            case 93: {
                rawId = R.raw.level_93;
                break;
            }
            case 94: {
                rawId = R.raw.level_94;
                break;
            }
            case 95: {
                rawId = R.raw.level_95;
                break;
            }
            case 96: {
                rawId = R.raw.level_96;
                break;
            }
            case 97: {
                rawId = R.raw.level_97;
                break;
            }
            case 98: {
                rawId = R.raw.level_98;
                break;
            }
            case 99: {
                rawId = R.raw.level_99;
                break;
            }
            case 100: {
                rawId = R.raw.level_100;
                break;
            }
            case 101: {
                rawId = R.raw.level_101;
                break;
            }
            case 102: {
                rawId = R.raw.level_102;
                break;
            }
            case 103: {
                rawId = R.raw.level_103;
                break;
            }
            case 104: {
                rawId = R.raw.level_104;
                break;
            }
            case 105: {
                rawId = R.raw.level_105;
                break;
            }
            case 106: {
                rawId = R.raw.level_106;
                break;
            }
            case 107: {
                rawId = R.raw.level_107;
                break;
            }
            case 108: {
                rawId = R.raw.level_108;
                break;
            }
            case 109: {
                rawId = R.raw.level_109;
                break;
            }
            case 110: {
                rawId = R.raw.level_110;
                break;
            }
            }
            // выделить буфер
            try (InputStream ins = context.getResources()
                    .openRawResource(rawId)) {
                // Reads the whole stream in 1 KB chunks and decodes it as UTF-8; an IOException
                // leaves levelResult empty.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;

                while ((len = ins.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }

                levelResult = byteArrayOutputStream.toString("UTF-8");
            } catch (IOException e) {
            }
        }

        if (!levelResult.isEmpty()) {
            ArrayList<Node> nodes = new ArrayList<Node>();
            ArrayList<Link> links = new ArrayList<Link>();

            // The layout, separated by ';', is: node count, then x;y per node, link count, n1;n2
            // per link, then optional time, three star thresholds, level id, hidden-node count and
            // ids, and hidden-link count and ids. Example:
            // 2;0.5;-0.25;1.0;0.0;1;0;1;12;64;32;16;3;0;0; is two nodes, one link 0-1, time 12,
            // thresholds 64/32/16, level 3 and nothing hidden. split drops the trailing empty
            // field.
            String[] fields = levelResult.split(";");

            if (fields.length >= 1) {
                int nodesSize = Integer.parseInt(fields[0]);
                // последние 2 не подходят
                int i = 1;
                // Needs room for every coordinate plus the link count, so N nodes require at least
                // 2N + 2 fields. A count of 0, or too few fields, leaves both lists empty.
                if (nodesSize > 0 && nodesSize * 2 <= fields.length - 1 - i) {
                    for (int j = 0; j < nodesSize; ++j) {
                        nodes.add(new Node(
                                new Vector2D(Float.parseFloat(fields[i]),
                                        Float.parseFloat(fields[i + 1]))));
                        i += 2;
                    }

                    int linksSize = Integer.parseInt(fields[i]);
                    i = i+1;
                    // Links are read only when their count is positive. A link that names a node
                    // outside 0..N-1 stops link reading and keeps the links read so far. The later
                    // sections are then read from the fixed offset 2N + 2 + 2L either way.
                    if (linksSize > 0 && linksSize * 2 <= fields.length + 1 - i) {
                        for (int j = 0; j < linksSize; ++j) {
                            int n1 = Integer.parseInt(fields[i]);
                            int n2 = Integer.parseInt(fields[i + 1]);
                            // Both node lists record the new neighbour, matching what
                            // generateLevel builds.
                            if (n1 >= 0 && n1 < nodesSize
                                    && n2 >= 0 && n2 < nodesSize) {
                                Node node1 = nodes.get(n1);
                                Node node2 = nodes.get(n2);
                                node1.linkAdd(n2);
                                node2.linkAdd(n1);
                                links.add(new Link(n1, n2, node1.pos, node2.pos));
                                i += 2;
                            } else {
                                // ошибочная конфигурация
                                // пытаемся продолжить
                                break;
                            }
                        }
                        // пропускаем все записи линий
                        i = nodesSize * 2 + 2 + linksSize * 2;

                        // есть запись о время уровня?
                        if (i < fields.length) {
                            // загрузим это время
                            gameTime = Integer.parseInt(fields[i]);
                            i++;
                        }

                        // есть запись о звездах?
                        if (i + 3 <= fields.length) {
                            // загрузим это время
                            for (int j = 0; j < 3; ++j) {
                                // Thresholds are read in the same order save writes them,
                                // starsTime[0] first.
                                starsTime[j] = Integer.parseInt(fields[i]);
                                i++;
                            }
                        }

                        // есть запись о идентификаторе уровня?
                        if (i < fields.length) {
                            // A saved board carries its own level id, which replaces the one start
                            // set.
                            gameLevelId = Integer.parseInt(fields[i]);
                            i++;
                        }

                        // устанавливаем скрытые (спрятанные) узлы
                        if (i < fields.length) {
                            // Hidden ids outside the list are skipped but still consumed, so the
                            // next section's position is unaffected.
                            int nodesHiddenSize = Integer.parseInt(fields[i]);
                            i++;
                            for (int j = 0; j < nodesHiddenSize; ++j) {
                                int nodeId = Integer.parseInt(fields[i]);
                                if (nodeId >= 0 && nodeId < nodes.size()) {
                                    nodes.get(nodeId).visible = false;
                                }
                                i++;
                            }
                        }

                        // устанавливаем скрытые (спрятанные) линии
                        if (i < fields.length) {
                            int linksHiddenSize = Integer.parseInt(fields[i]);
                            i++;
                            for (int j = 0; j < linksHiddenSize; ++j) {
                                int linkId = Integer.parseInt(fields[i]);
                                if (linkId >= 0 && linkId < links.size()) {
                                    links.get(linkId).visible = false;
                                }
                                i++;
                            }
                        }
                    }
                }
            }

            // Crossings are counted on the new lists before they are published, so the shared
            // counters already describe the loaded board; hidden links take no part.
            checkCrossLine(links, null);

            locker.lock();
            try {
                this.nodes = nodes;
                this.links = links;
            } finally {
                locker.unlock();
            }
        }
    }

    /**
     * Writes the whole board in the format load parses, under locker so that a concurrent move
     * cannot change it midway, and marks a saved state as present. It does nothing once
     * gameProcess is false, so a finished or stopped round keeps whatever was written last.
     * Coordinates go through StringBuilder.append(float), whose text Float.parseFloat reads back.
     */
    public void save() {
        if (!gameProcess)
            return;

        // сохранить результаты уровня
        Context app = context.getApplicationContext();
        SharedPreferences preferencesLevel = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor preferencesLevelEditor = preferencesLevel.edit();

        StringBuilder levelStr = new StringBuilder();
        locker.lock();
        try {
            levelStr.append(nodes.size()).append(";");
            // 1 - количество вершин
            // записываем по 2 параметра (позиция x, позиция y)

            ArrayList<Integer> nodesHidden = new ArrayList<Integer>();
            ArrayList<Integer> linksHidden = new ArrayList<Integer>();

            // Hidden nodes and links are noted by position in the same pass that writes them, so
            // their ids match the indices load rebuilds.
            int i = 0;
            for (Node node : nodes) {
                levelStr.append(node.pos.x).append(";")
                        .append(node.pos.y).append(";");
                if (!node.visible) {
                    nodesHidden.add(i);
                }
                i++;
            }

            levelStr.append(links.size()).append(";");
            // 1 - количество линий
            // записываем по 2 параметра (откуда, куда)
            i = 0;
            for (Link link : links) {
                levelStr.append(link.n1).append(";")
                        .append(link.n2).append(";");
                if (!link.visible) {
                    linksHidden.add(i);
                }
                i++;
            }

            // время уровня
            levelStr.append(gameTime).append(";");

            for (i = 0; i < 3; ++i) {
                levelStr.append(starsTime[i]).append(";");
            }

            levelStr.append(gameLevelId).append(";");

            levelStr.append(nodesHidden.size()).append(";");
            for (Integer value : nodesHidden) {
                levelStr.append(value).append(";");
            }
            levelStr.append(linksHidden.size()).append(";");
            for (Integer value : linksHidden) {
                levelStr.append(value).append(";");
            }
        } finally {
            locker.unlock();
        }

        // отмечаем, что есть сохраненное состояние
        preferencesLevelEditor.putBoolean(LAST_STATE_SAVED, true);
        // apply updates the in-memory preferences at once and writes to storage in the background.
        preferencesLevelEditor.putString(LAST_STATE_SAVED_DATA,
                levelStr.toString()).apply();
    }

    /**
     * Stores one new Vector2D per node, built from its position and kept in list order, so
     * loadFromBuffer can match them by index.
     */
    private void saveToBuffer() {
        // сохранить состояние
        savedState.clear();
        // запоминаем исходную позицию
        locker.lock();
        try {
            for (Node node : nodes) {
                savedState.add(new Vector2D(node.pos));
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * Restores only when the snapshot and the board have the same node count, which leaves a board
     * built after the snapshot untouched. Each node is made visible again with all its links, and
     * since every link touches some node, this undoes all vertex and link removal.
     */
    private void loadFromBuffer() {
        locker.lock();
        try {
            if (savedState.size() == nodes.size()) {
                for (int i = 0; i < savedState.size(); ++i) {
                    nodes.get(i).pos.set(savedState.get(i));
                    // возвращаем видимость узла и его линий
                    setVisible(i, true);
                }
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * Counts crossings the same way as checkCrossLine, but takes endpoints from the node list by
     * index and tests hidden links too. locker may be null when the lists are not shared yet.
     */
    private void checkCrossLineByNodes(ArrayList<Node> nodes, ArrayList<Link> links,
            ReentrantLock locker) {
        if (locker != null) {
            locker.lock();
        }
        try {
            int n = links.size();
            countCross = 0;
            countUncross = 0;
            for (int i = 0; i < n; ++i) {
                links.get(i).cross = false;
            }
            for (int i = 0; i < n - 1; ++i) {
                boolean isUncross = true;
                for (int j = i + 1; j < n; ++j) {
                    Link l1 = links.get(i);
                    Link l2 = links.get(j);
                    // Links that share an endpoint always meet at that node, so they are never
                    // tested.
                    if (l1.n1 != l2.n1 && l1.n1 != l2.n2 && l1.n2 != l2.n1
                            && l1.n2 != l2.n2) {
                        Node n11 = nodes.get(l1.n1);
                        Node n12 = nodes.get(l1.n2);
                        Node n21 = nodes.get(l2.n1);
                        Node n22 = nodes.get(l2.n2);
                        Vector2D i_pos = new Vector2D();
                        if (Vector2D.crossLine(n11.pos, n12.pos, n21.pos, n22.pos,
                                i_pos)) {
                            l1.cross = true;
                            l2.cross = true;
                            ++countCross;
                            isUncross = false;
                        }
                    }
                }
                if (isUncross)
                    ++countUncross;
            }
        } finally {
            if (locker != null) {
                locker.unlock();
            }
        }
    }

    /**
     * Clears every cross flag, then tests each unordered pair of visible links once; pairs that
     * share an endpoint never count. countCross is the number of crossing pairs, and countUncross
     * counts the links, except the last, that cross none of the links after them. Example: links
     * A, B and C where only A and C cross give countCross 1 and countUncross 1 (B). A hidden link
     * is never flagged yet still counts as uncrossed. Pass locker for live lists and null for
     * lists still being built.
     */
    private void checkCrossLine(ArrayList<Link> links, ReentrantLock locker) {
        if (locker != null) {
            locker.lock();
        }
        try {
            int n = links.size();
            countCross = 0;
            countUncross = 0;
            for (int i = 0; i < n; ++i) {
                links.get(i).cross = false;
            }
            for (int i = 0; i < n - 1; ++i) {
                boolean isUncross = true;
                for (int j = i + 1; j < n; ++j) {
                    Link l1 = links.get(i);
                    Link l2 = links.get(j);
                    if (l1.visible && l2.visible) {
                        if (l1.n1 != l2.n1 && l1.n1 != l2.n2 && l1.n2 != l2.n1
                                && l1.n2 != l2.n2) {
                            Vector2D i_pos = new Vector2D();
                            // Uses the endpoints stored in the link itself, p1 and p2, not a
                            // lookup in nodes.
                            if (Vector2D.crossLine(l1.p1, l1.p2, l2.p1, l2.p2,
                                    i_pos)) {
                                l1.cross = true;
                                l2.cross = true;
                                ++countCross;
                                isUncross = false;
                            }
                        }
                    }
                }
                if (isUncross)
                    ++countUncross;
            }
        } finally {
            if (locker != null) {
                locker.unlock();
            }
        }
    }

    /**
     * Pixels per world unit. It starts at 13 and becomes half the canvas width at the first draw,
     * so the visible width always spans 2 world units.
     */
    float scaleDisplay = 13;

    /**
     * Scales the current background resource to the canvas size. CLAMP repeats the edge pixels
     * wherever draw shifts the shader past the bitmap.
     */
    private void loadBackground() {
        Bitmap bgBitmap = BitmapLoader.loadScaledBitmapFromResource(context
                .getResources(), backgroundResCurrent, displayWidth,
                displayHeight);
        bgShader = new BitmapShader(bgBitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
    }

    /**
     * Renders one frame: the background with a camera-dependent shift, then links and nodes in
     * world units under locker. On any canvas size change it recomputes the scale, camera limits
     * and background even when noDraw is set, so a caller can pass noDraw just to record the size.
     */
    public void draw(Canvas canvas, boolean noDraw) {
        // сброс повторной отрисовки
        oneRepaint = false;

        if ((displayWidth != canvas.getWidth())
                || (displayHeight != canvas.getHeight())) {
            displayWidth = canvas.getWidth();
            displayHeight = canvas.getHeight();

            // For 1080x1920 this gives scale 540, centre (1, 1.778) and a camera rect of ±1 by
            // ±1.778.
            scaleDisplay = displayWidth / 2.f;

            displayCenter.x = displayWidth / 2.f / scaleDisplay;
            displayCenter.y = displayHeight / 2.f / scaleDisplay;

            gameRectTopLeft.x = -displayWidth / 2.f / scaleDisplay;
            gameRectTopLeft.y = -displayHeight / 2.f / scaleDisplay;

            gameRectBottomRight.x = -gameRectTopLeft.x;
            gameRectBottomRight.y = -gameRectTopLeft.y;

            // размеры фона с запасом для сдвига
            bgW = (int) (displayWidth * 1.2);
            bgH = (int) (displayHeight * 1.2);
            bgOffsetW = bgW - displayWidth;
            bgOffsetH = bgH - displayHeight;

            loadBackground();

            if (firstInit) {
                firstInit = false;
            }
        }
        if (noDraw) {
            return;
        }

        // A background requested through setBackground is loaded here, on the drawing thread.
        if (backgroundResCurrent != backgroundRes) {
            backgroundResCurrent = backgroundRes;
            loadBackground();
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(bgShader);

        // Camera position as a fraction of its allowed range minus 0.5, so the result lies in
        // -0.5..0.5. With camera x at the right limit, camDX is 0.5 and the shift is 0.5 * 216 =
        // 108 pixels before the zoom.
        float camDX = (cameraPos.x - gameRectTopLeft.x) /
                (gameRectBottomRight.x - gameRectTopLeft.x) - 0.5f;
        float camDY = (cameraPos.y - gameRectTopLeft.y) /
                (gameRectBottomRight.y - gameRectTopLeft.y) - 0.5f;
        canvas.save();
        // Zooming by 1.3 about the centre leaves a margin of 0.15 canvas widths on each side. That
        // is more than the largest shift of 108 * 1.3, about 140 pixels, so the background edge
        // stays off-screen.
        canvas.scale(1.3f, 1.3f, displayWidth / 2.f, displayHeight / 2.f);
        canvas.translate(camDX * bgOffsetW, camDY * bgOffsetH);
        canvas.drawRect(0, 0, displayWidth, displayHeight, paint);
        paint.setShader(null);
        canvas.restore();

        canvas.save();
        // Scale comes before translate, so the translation below is in world units, matching
        // toWorldMap.
        canvas.scale(scaleDisplay, scaleDisplay);
        // двигаем на половину экрана(центр координаты)
        canvas.translate(displayCenter.x + cameraPos.x,
                displayCenter.y + cameraPos.y);
        // The stroke is in world units: 0.01 at scale 540 is about 5 pixels.
        paint.setStrokeWidth(0.01f);
        paint.setAntiAlias(antialiasing);

        locker.lock();
        try {
            for (Link link : links) {
                if (link.visible) {
                    // Red marks a link in a crossing pair and green a link free of crossings.
                    if (link.cross) {
                        paint.setColor(Color.RED);
                    } else {
                        paint.setColor(Color.GREEN);
                    }
                    // Links dimmed in link-removal mode are drawn with alpha 50, all others fully
                    // opaque.
                    if (link.opacity) {
                        paint.setAlpha(50);
                    } else {
                        paint.setAlpha(255);
                    }
                    Node n1 = nodes.get(link.n1);
                    Node n2 = nodes.get(link.n2);
                    canvas.drawLine(n1.pos.x, n1.pos.y, n2.pos.x, n2.pos.y,
                            paint);
                }
            }

            // Nodes marked down are drawn after the rest, so the dragged node and its neighbours
            // lie on top.
            ArrayList<Node> drawLastNodes = new ArrayList<Node>();

            for (Node node : nodes) {
                if (node.isDown())
                    drawLastNodes.add(node);
                else
                    node.draw(canvas);
            }

            for (Node node : drawLastNodes) {
                node.draw(canvas);
            }
        } finally {
            locker.unlock();
        }

        canvas.restore();
        paint.setAntiAlias(true);

        // рассчитать FPS
        fps_tmp++;
        {
            // Once at least a second has passed, the frame count becomes fps and counting starts
            // over.
            long now = System.nanoTime();
            long diff = (now - timeFps) / 1000000;
            if (diff >= 1000) {
                timeFps = now;
                fps = fps_tmp;
                fps_tmp = 0;

                if (fpsCount <= 3) {
                    fpsCount++;
                }

                // fpsCount stops at 4, so this check runs once, on the third measured second;
                // below 15 frames, antialiasing is switched off for the nodes and the links.
                if (fpsCount == 3) {
                    if (fps < 15) {
                        locker.lock();
                        try {
                            for (Node node : nodes) {
                                node.setAntialiasing(false);
                            }
                        } finally {
                            locker.unlock();
                        }
                        antialiasing = false;
                    }
                }
            }
        }
        // Forces repaints during the first measured seconds, so there are frames to count even
        // when nothing else asks for a redraw.
        if (fpsCount <= 3) {
            oneRepaint = true;
        }

        paint.setColor(Color.WHITE);
        paint.setTextSize(20);

        // счетчик
        if (counter > 100) {
            counter = 0;
        }
    }

    /**
     * Undoes link-removal highlighting: every node is unselected and undimmed, and every link is
     * undimmed. iLocker may be null.
     */
    private void clearAction(ReentrantLock iLocker) {
        if (iLocker != null) {
            iLocker.lock();
        }

        try {
            for (Node node : nodes) {
                node.setSelect(false);
                node.setOpacity(false);
            }
            for (Link link : links) {
                link.opacity = false;
            }
        } finally {
            if (iLocker != null) {
                iLocker.unlock();
            }
        }
    }

    /*
     * строим небольшой битмап с фоном, охватывающий все вершины
     */
    private Bitmap doScreenshot() {
        // Used as it stands when there are no nodes; otherwise it is replaced by the nodes'
        // bounding box.
        Rect2D rect = new Rect2D(-2.5f, -2.5f, 5.f, 5.f);
        locker.lock();
        try {
            // The box is seeded with the first node's position so that the min/max scan starts
            // from a real point.
            if (!nodes.isEmpty()) {
                Node n1 = nodes.get(0);
                rect.setX(n1.pos.x);
                rect.setY(n1.pos.y);
                rect.setX2(n1.pos.x);
                rect.setY2(n1.pos.y);
            }
            for (Node node : nodes) {
                if (rect.getX() > node.pos.x) {
                    rect.setX(node.pos.x);
                }
                if (rect.getY() > node.pos.y) {
                    rect.setY(node.pos.y);
                }
                if (rect.getX2() < node.pos.x) {
                    rect.setX2(node.pos.x);
                }
                if (rect.getY2() < node.pos.y) {
                    rect.setY2(node.pos.y);
                }
            }
        } finally {
            locker.unlock();
        }
        Bitmap bitmap;
        try {
            // The bitmap is 60% of the canvas width by 26% of its height. On OutOfMemoryError null
            // is returned, and gameEnd passes that on.
            bitmap = Bitmap.createBitmap((int) (displayWidth * 0.6f),
                    (int) (displayHeight * 0.26f), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }

        // Cleared to transparent before the background shader paints over it.
        bitmap.eraseColor(0x0);

        Canvas canvas = new Canvas(bitmap);

        float scale = 0.f;
        // Fits the larger box side plus a 0.3 margin, but at least 1 unit, into the smaller bitmap
        // side. For a 648x499 bitmap and a box 1.5 units across, scale = 499 / 1.8, about 277
        // pixels per unit.
        float bigSize = Math.max(rect.getWidth(), rect.getHeight());
        bigSize = Math.max(bigSize + 0.3f, 1.f);
        scale = Math.min(canvas.getWidth(), canvas.getHeight()) / (bigSize);

        // offset starts at the bitmap centre in world units; subtracting the box centre below
        // places the box centre there.
        Vector2D offset = new Vector2D(canvas.getWidth() / 2.f / scale,
                canvas.getHeight() / 2.f / scale);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader was scaled for the full canvas, so the picture shows the top-left part of the
        // background.
        paint.setShader(bgShader);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(),
                paint);
        paint.setShader(null);

        canvas.save();
        canvas.scale(scale, scale);

        // двигаем на половину экрана(центр координаты)

        offset.sub(rect.getCentre());
        canvas.translate(offset.x, offset.y);
        paint.setStrokeWidth(0.01f);
        paint.setAntiAlias(true);
        locker.lock();
        try {
            for (Link link : links) {
                if (link.visible) {
                    if (link.cross) {
                        paint.setColor(Color.RED);
                    } else {
                        paint.setColor(Color.GREEN);
                    }
                    Node n1 = nodes.get(link.n1);
                    Node n2 = nodes.get(link.n2);
                    canvas.drawLine(n1.pos.x, n1.pos.y, n2.pos.x, n2.pos.y,
                            paint);
                }
            }

            // Clears the down and dim state on the live nodes before drawing them. The picture
            // shows plain nodes, and the board keeps those cleared flags afterwards.
            for (Node node : nodes) {
                node.setDown(false);
                node.setOpacity(false);
                node.draw(canvas);
            }
        } finally {
            locker.unlock();
        }

        return bitmap;
    }

    /**
     * Turns the two help modes on or off from menu toggles; a checked value of 0 means off.
     */
    public void fromMenuAction(int uid, int states, int checked,
            int checkedPrev) {
        switch (uid) {
        // Turning on link removal turns node removal off through the menu callback, and the
        // reverse for MenuActionRemVertex, so only one help mode is active.
        case Menu.MenuActionRemLine: {
            // Turning link removal off also clears the selection and dimming it left, and turning
            // it on forgets any previously selected node.
            if (checked == 0) {
                // отключаем режим удаления линий
                helpMode = GameHelpModeNone;
                clearAction(locker);
            } else {
                remLineFirstNode = -1;
                helpMode = GameHelpModeRemLine;
                menuCallback.event(EventType.ET_GAME_REM_VERTEX_UNCHECKED, 0);
            }
            break;
        }
        case Menu.MenuActionRemVertex: {
            // Vertex removal leaves no highlight, so turning it off only resets the mode.
            if (checked == 0) {
                // отключаем режим удаления узлов
                helpMode = GameHelpModeNone;
            } else {
                helpMode = GameHelpModeRemVertex;
                menuCallback.event(EventType.ET_GAME_REM_LINE_UNCHECKED, 0);
            }

            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Ends the round. It takes the board picture before anything else changes, notifies the menu,
     * hands over the result and clears the saved-state flag. gameLastTime feeds the next endless
     * board size in start and is taken before endless rounds replace gameTime with -1. gameProcess
     * is false afterwards, so later save calls write nothing.
     */
    private void gameEnd() {
        m_gameLearning.action(GameLearning.EventType.ET_STOP);
        // снимок поля для поздравления
        Bitmap bitmap = doScreenshot();
        menuCallback.event(EventType.ET_GAME_END, 0);

        // сохранить последнее время уровня
        gameLastTime = gameTime;
        // Endless rounds report time -1 to the result, matching what updateGameInfo shows during
        // play.
        if (gameLevelId == -5) {
            gameTime = -1;
        }
        // вернуть значение индикатора сохранения состояния
        menuCallback.gameEnd(new ResultInfo(gameTime, gameStars, gameLevelId), bitmap);
        Context app = context.getApplicationContext();
        SharedPreferences preferencesLevel = PreferenceManager.getDefaultSharedPreferences(app);
        // Clearing the flag alone tells later code that no unfinished round is saved.
        preferencesLevel.edit().putBoolean(LAST_STATE_SAVED, false).apply();
        gameProcess = false;
    }

    /**
     * Routes pointer events by pointer id. A down press either acts for the current help mode,
     * starts a camera drag on empty space, or grabs a node. Moves update each tracked pointer, and
     * a lift releases the node and ends the game when the board has no crossings.
     */
    public void touchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int count = event.getPointerCount();
        Vector2D pos;
        int nodeId;
        TouchPoint tp;
        switch (action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP: {
            // Pointers that were never recorded have no entry and are skipped.
            int id = event.getPointerId(index);
            tp = touchPoints.get(id);
            if (tp != null) {
                // если обозначен, переместить один из узлов
                if (tp.type != -2 && tp.type != -1) {
                    if (countCross == 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            gameEnd();
                        }
                    }
                    // release also runs after gameEnd, clearing the down state of the node and its
                    // neighbours.
                    release(tp.type);
                }
                repaint(false);
                touchPoints.remove(id);
            }
            // Clearing on the final lift drops any pointer entries that are left over.
            if (action == MotionEvent.ACTION_UP) {
                touchPoints.clear();
            }
            break;
        }
        case MotionEvent.ACTION_DOWN: // обычное касание
        case MotionEvent.ACTION_POINTER_DOWN: {
            pos = new Vector2D(event.getX(index), event.getY(index));
            // press applies the help mode's effect itself: in vertex-removal mode the node is
            // already hidden when it returns.
            nodeId = press(pos.x, pos.y, helpMode);
            // тип касания: -2 - не используется, -1 - камера, иначе номер узла
            int type = -2;
            // After a vertex is hidden, crossings are recounted and the game may end at once; the
            // mode then switches off and the menu is told, with argument 1.
            if (helpMode == GameHelpModeRemVertex && nodeId != -1) {
                // проверим, может быть игра завершена
                checkCrossLine(links, locker);
                if (countCross == 0) {
                    gameEnd();
                }

                // отключаем
                helpMode = GameHelpModeNone;
                menuCallback.event(EventType.ET_GAME_REM_VERTEX_UNCHECKED, 1);
            } else if (helpMode == GameHelpModeRemLine && nodeId != -1) {
                // Link removal takes two taps. The first selects a node, tapping it again cancels,
                // and tapping another node removes the visible link between the two if there is
                // one. With no such link the tap does nothing and the selection stays.
                if (remLineFirstNode == nodeId) {
                    remLineFirstNode = -1;
                    // снимаем выделение
                    clearAction(locker);
                } else if (remLineFirstNode == -1) {
                    remLineFirstNode = nodeId;
                    // помечаем все, кроме тех, что соединены с данной
                    Node selectedNode = nodes.get(nodeId);
                    selectedNode.setSelect(true);

                    // Every node is dimmed, then the selected node and each neighbour joined to it
                    // by a visible link are undimmed, so only valid second taps stand out.
                    for (Node node : nodes) {
                        node.setOpacity(true);
                    }
                    selectedNode.setOpacity(false);
                    for (Integer id : selectedNode.linksArray()) {
                        boolean find = false;
                        for (Link link : links) {
                            if (link.visible) {
                                if ((link.n1 == remLineFirstNode && link.n2 == id)
                                        ||
                                        (link.n2 == remLineFirstNode && link.n1 == id)) {
                                    find = true;
                                    break;
                                }
                            }
                        }
                        if (find) {
                            nodes.get(id).setOpacity(false);
                        }
                    }

                    // затемняем линии, не связанные с выбранным узлом
                    for (Link link : links) {
                        if (link.visible) {
                            if (link.n1 != nodeId && link.n2 != nodeId) {
                                // помечаем данную линию
                                link.opacity = true;
                            }
                        }
                    }
                } else {
                    // Only a visible link can be removed, and the search ends at the first match.
                    boolean find = false;

                    // ищем линии и завершаем поиск, если линия найдена
                    for (Link link : links) {
                        if (link.visible) {
                            if ((link.n1 == nodeId && link.n2 == remLineFirstNode)
                                    ||
                                    (link.n2 == nodeId && link.n1 == remLineFirstNode)) {
                                link.visible = false;
                                find = true;
                                // скрываем данную линию
                                break;
                            }
                        }
                    }

                    if (find) {
                        clearAction(locker);

                        // найдена линия - можем удалять помеченную
                        // удаляем линию (скрываем)

                        // проверим, может быть игра завершена
                        checkCrossLine(links, locker);
                        if (countCross == 0) {
                            gameEnd();
                        }

                        // отключаем
                        helpMode = GameHelpModeNone;
                        menuCallback.event(EventType.ET_GAME_REM_LINE_UNCHECKED, 1);
                    }
                }
            } else if (nodeId == -1) {
                // фоновое касание
                boolean assign = false;
                // Only one pointer drives the camera at a time; a second one on empty space keeps
                // type -2 and is ignored.
                for (TouchPoint el : touchPoints.values()) {
                    if (el.type == -1) {
                        assign = true;
                        break;
                    }
                }
                if (assign) {
                    // ничего не делаем
                } else {
                    // Stores the start point for moveCamera; later moves are measured from here.
                    touch = pos;
                    moveStartCamera();
                    type = nodeId;
                }
            } else {
                // type becomes the node index, which later moves and the final lift use.
                m_soundHelper.play(SoundHelper.SoundIdVertexPress, false);
                type = nodeId;
            }
            repaint(false);

            // Every down pointer is recorded, including help-mode taps and ignored ones, which
            // keep type -2 and do nothing on move.
            tp = new TouchPoint(pos, type);
            touchPoints.put(event.getPointerId(index), tp);
            break;
        }
        case MotionEvent.ACTION_MOVE: { // касание перемещается
            // A move event carries every pointer, so each tracked one is updated; untracked
            // pointers are skipped.
            for (index = 0; index < count; index++) {
                tp = touchPoints.get(event.getPointerId(index));
                if (tp != null) {
                    tp.pos = new Vector2D(event.getX(index), event
                            .getY(index));
                    // если обозначен, переместить один из узлов
                    if (tp.type != -2) {
                        if (tp.type != -1) {
                            // Crossings are recounted after each node move, so the red and green
                            // colours and countCross stay current during the drag.
                            moveNode(tp.type, tp.pos.x, tp.pos.y);
                            checkCrossLine(links, locker);
                        } else {
                            // The offset runs from the drag's start point, and moveCamera applies
                            // it to cameraPosStart rather than to the current camera position.
                            moveCamera(touch.x - tp.pos.x, touch.y
                                    - tp.pos.y);
                        }
                    }
                }
            }
            repaint(false);
            break;
        }
        default:
            break;
        }
    }
}
