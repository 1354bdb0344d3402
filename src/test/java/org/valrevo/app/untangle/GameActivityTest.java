package org.valrevo.app.untangle;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the whole game through GameActivity, as the start does. Positions
 * are fractions of the screen, taken from where Menu places its elements.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameActivityTest {

    /**
     * Button colours that tapColor looks for on screen.
     */
    static final int NEW_GAME_BLUE = Color.rgb(50, 50, 190);
    static final int EXIT_RED = Color.rgb(190, 50, 50);
    static final int GREEN_BUTTON = Color.rgb(50, 190, 50);
    static final int LOADING_BG = Color.rgb(10, 10, 10);

    /**
     * Values of Menu's menuState field that the tests wait for.
     */
    static final int MAIN_MENU = 1;
    static final int PAUSE_MENU = 5;
    static final int GAME_END = 7;
    static final int CHOICE_GAME_TYPE = 9;
    static final int CHOICE_LEVEL = 11;
    static final int CHOICE_RANDOM = 13;
    static final int SETTINGS = 15;
    static final int STATISTICS = 17;

    protected GameHost host;

    @Before
    public void noRemoteConfig() {
        // Nothing outside this machine is reached: a closed local port refuses at once.
        System.setProperty("untangle.config.url", "http://127.0.0.1:9/config.txt");
    }

    @After
    public void stopHost() {
        // host is null when a test fails before launch.
        if (host != null) {
            host.stop();
        }
    }

    protected static SharedPreferences prefs() {
        // The same preferences the game reads. This is static so tests can write them before
        // launch.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the game and waits for the main menu. */
    protected void launch() {
        host = GameHost.start();
        // Touch is taken from the third tick on.
        awaitMainMenu();
    }

    /** Waits until the main menu's buttons have come in and take presses. */
    protected void awaitMainMenu() {
        awaitState(MAIN_MENU);
    }

    /** Waits for the menu's state (Menu.MenuState...), then for its buttons to come in. */
    protected void awaitState(int state) {
        await("menu state " + state, () -> (int) field(menu(), "menuState") == state);
        // Gives the buttons 700 ms to come in before any press.
        host.run(700);
    }

    protected int pixel(float x, float y) {
        return pixel(host.shot(), x, y);
    }

    protected static int pixel(Bitmap shot, float x, float y) {
        // Scaling by size - 1 makes 1.0 the last pixel. On a 480-wide shot, x = 1.0 reads column
        // 479.
        return shot.getPixel((int) (x * (shot.getWidth() - 1)), (int) (y * (shot.getHeight() - 1)));
    }

    protected static boolean near(int c1, int c2) {
        // Each RGB channel must be within 11. Alpha is not compared.
        return Math.abs(Color.red(c1) - Color.red(c2)) < 12 && Math.abs(Color.green(c1) - Color.green(c2)) < 12
                && Math.abs(Color.blue(c1) - Color.blue(c2)) < 12;
    }

    protected void await(String what, BooleanSupplier condition) {
        // Up to 100 checks 100 ms apart, about 10 s of game time.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            host.run(100);
        }
        try {
            // The screen is kept so a failed wait can be looked at.
            host.shot(new File("target", "timed-out.png"));
        } catch (IOException e) {
            // the message says enough
        }
        fail("timed out waiting for " + what + ", screen in target/timed-out.png");
    }

    protected void awaitColor(float x, float y, int color) {
        await(String.format("colour %08x at %.2f,%.2f", color, x, y), () -> near(pixel(x, y), color));
    }

    /** The first solid patch of the colour, scanning rows from the top, as {x, y} fractions. */
    protected float[] find(int color) {
        Bitmap shot = host.shot();
        // The scan steps 4 pixels and stops 16 short of each edge, so the patch below stays inside
        // the shot.
        for (int y = 0; y < shot.getHeight() - 16; y += 4) {
            for (int x = 0; x < shot.getWidth() - 16; x += 4) {
                if (solid(shot, x, y, color)) {
                    // Returns the patch's centre, 8 pixels in from its corner.
                    return new float[]{(x + 8) / (float) shot.getWidth(), (y + 8) / (float) shot.getHeight()};
                }
            }
        }
        return null;
    }

    /** Whether the 16x16 patch is all of the colour, so that strokes of text never pass for a control. */
    private static boolean solid(Bitmap shot, int x, int y, int color) {
        // Samples every 4th pixel: 5 x 5 points at offsets 0 to 16.
        for (int dy = 0; dy <= 16; dy += 4) {
            for (int dx = 0; dx <= 16; dx += 4) {
                if (!near(shot.getPixel(x + dx, y + dy), color)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected void tapColor(int color) {
        await(String.format("colour %08x", color), () -> find(color) != null);
        float[] at = find(color);
        host.tap(at[0], at[1]);
    }

    protected static Object field(Object object, String name) {
        // getDeclaredField sees only one class's own fields, so the search walks up through the
        // superclasses.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // Lets private fields be read.
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // on to the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    protected Game game() {
        return (Game) field(host.activity, "game");
    }

    protected Menu menu() {
        return (Menu) field(host.activity, "menu");
    }

    @SuppressWarnings("unchecked")
    protected List<Node> nodes() {
        return (List<Node>) field(game(), "nodes");
    }

    @SuppressWarnings("unchecked")
    protected List<UiElement> elements() {
        return (List<UiElement>) field(menu(), "uiElements");
    }

    protected int getColor(int id) {
        return host.activity.getResources().getColor(id);
    }

    protected String getString(int id) {
        return host.activity.getString(id);
    }

    protected boolean playing() {
        return (boolean) field(game(), "gameProcess");
    }

    /** From the main menu: New game, Choose level, then the level's button on the first page. */
    protected void openLevel(int level) {
        host.tap(0.5f, 0.47f); // New game
        awaitState(CHOICE_GAME_TYPE);
        host.tap(0.5f, 0.47f); // Choose level
        awaitState(CHOICE_LEVEL);
        // Levels sit in three columns at 0.17, 0.5 and 0.83, with rows 0.105 apart from 0.09.
        // Level 7 is column 1, row 3, at y 0.3. Level 20 is at 0.5, 0.72.
        host.tap(new float[]{0.17f, 0.5f, 0.83f}[(level - 1) % 3], 0.09f + 0.105f * ((level - 1) / 3));
        awaitLevel(level);
    }

    protected void awaitLevel(int level) {
        await("level " + level, () -> playing() && (int) field(game(), "gameLevelId") == level);
        // Waits 1200 ms after the level starts before the test goes on.
        host.run(1200);
    }

    /** A point of the game's world on the screen, as fractions. */
    protected float[] onScreen(float x, float y) {
        Game game = game();
        float scale = (float) field(game, "scaleDisplay");
        Vector2D centre = (Vector2D) field(game, "displayCenter");
        Vector2D camera = (Vector2D) field(game, "cameraPos");
        // World to screen: add the display centre and camera, scale, then divide by the host's
        // size in pixels.
        return new float[]{(x + centre.x + camera.x) * scale / GameHost.WIDTH,
                (y + centre.y + camera.y) * scale / GameHost.HEIGHT};
    }

    protected void tapNode(int node) {
        Vector2D pos = nodes().get(node).pos;
        float[] at = onScreen(pos.x, pos.y);
        host.tap(at[0], at[1]);
    }

    protected void dragNode(int node, float x, float y) {
        Vector2D pos = nodes().get(node).pos;
        float[] from = onScreen(pos.x, pos.y);
        float[] to = onScreen(x, y);
        host.drag(from[0], from[1], to[0], to[1], 100);
    }

    /** Wins the level as a player may: every node onto one line below the graph, where no links cross. */
    protected void solve() {
        int count = nodes().size();
        // Stops early once the level ends. With 5 nodes, x runs -0.9, -0.45, 0, 0.45, 0.9, all at
        // y 1.3.
        for (int i = 0; i < count && playing(); i++) {
            dragNode(i, -0.9f + 1.8f * i / (count - 1), 1.3f);
        }
        awaitState(GAME_END);
    }

    /** Results of levels 1..last saved as completed, as the menu saves them. */
    protected static void completed(int last) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int level = 1; level <= last; level++) {
            // The second field is what AnalyticsTest reads as the score.
            editor.putString("ResultLevelSavedData_v3_" + level, "3 10");
        }
        editor.commit();
    }

    protected static List<String> analytics() {
        List<String> events = new ArrayList<>();
        // Analytics events are read back from the log under FirebaseAnalytics.TAG, as
        // Robolectric's ShadowLog keeps it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FirebaseAnalytics.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    protected static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected %08x, was %08x", expected, actual), near(expected, actual));
    }
}
