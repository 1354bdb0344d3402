package org.valrevo.app.untangle;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the whole game through GameActivity, as the start does. Positions
 * are fractions of the screen, taken from where Menu places its elements.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    static final int NEW_GAME_BLUE = Color.rgb(50, 50, 190);
    static final int EXIT_RED = Color.rgb(190, 50, 50);
    static final int GREEN_BUTTON = Color.rgb(50, 190, 50);
    static final int LOADING_BG = Color.rgb(10, 10, 10);

    protected GameHost host;

    @Before
    public void noRemoteConfig() {
        // Nothing outside this machine is reached: a closed local port refuses at once.
        System.setProperty("untangle.config.url", "http://127.0.0.1:9/config.txt");
    }

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the game and waits for the main menu. */
    protected void launch() {
        host = GameHost.start();
        awaitColor(0.5f, 0.47f, NEW_GAME_BLUE);
        // Touch is taken from the third tick on.
        host.run(1500);
    }

    protected int pixel(float x, float y) {
        return pixel(host.shot(), x, y);
    }

    protected static int pixel(Bitmap shot, float x, float y) {
        return shot.getPixel((int) (x * (shot.getWidth() - 1)), (int) (y * (shot.getHeight() - 1)));
    }

    protected static boolean near(int c1, int c2) {
        return Math.abs(Color.red(c1) - Color.red(c2)) < 12 && Math.abs(Color.green(c1) - Color.green(c2)) < 12
                && Math.abs(Color.blue(c1) - Color.blue(c2)) < 12;
    }

    protected void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            host.run(100);
        }
        fail("timed out waiting for " + what);
    }

    protected void awaitColor(float x, float y, int color) {
        await(String.format("colour %08x at %.2f,%.2f", color, x, y), () -> near(pixel(x, y), color));
    }

    /** Where the shot shows the colour first, scanning rows from the top, as {x, y} fractions. */
    protected float[] find(int color) {
        Bitmap shot = host.shot();
        for (int y = 0; y < shot.getHeight(); y += 4) {
            for (int x = 0; x < shot.getWidth(); x += 4) {
                if (near(shot.getPixel(x, y), color) && near(shot.getPixel(x, y + 12), color)) {
                    return new float[]{x / (float) shot.getWidth() + 0.02f, (y + 12) / (float) shot.getHeight()};
                }
            }
        }
        return null;
    }

    protected void tapColor(int color) {
        await(String.format("colour %08x", color), () -> find(color) != null);
        float[] at = find(color);
        host.tap(at[0], at[1]);
    }

    protected static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected %08x, was %08x", expected, actual), near(expected, actual));
    }
}
