/*
 * Checks start-up and exit through GameHost, using helpers inherited from GameActivityTest. The
 * migration tests put old preference keys in place before start, so creating the activity is what
 * moves them. Level results move from the _v2_ keys to the _v3_ keys, and the random-level
 * statistic moves to its _v1 key only when it holds three numbers.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

/** Launch and exit. */
public class LaunchTest extends GameActivityTest {

    @Test
    public void launchMigratesOldDataShowsLoadingThenMainMenu() {
        // Levels 1 and 2 follow each other with no gap, so both are moved and the old keys are
        // removed.
        prefs().edit().putString("ResultLevelSavedData_v2_1", "3 20").putString("ResultLevelSavedData_v2_2", "2 50")
                .putString("ResultRandomLevelSavedData", "4;2;1").commit();

        host = GameHost.start();
        assertEquals("3 20", prefs().getString("ResultLevelSavedData_v3_1", ""));
        assertEquals("2 50", prefs().getString("ResultLevelSavedData_v3_2", ""));
        assertFalse(prefs().contains("ResultLevelSavedData_v2_1"));
        assertEquals("4;2;1", prefs().getString("ResultRandomLevelSavedData_v1", ""));
        assertFalse(prefs().contains("ResultRandomLevelSavedData"));

        // Shortly after start the loading screen is still up; its background is sampled near the
        // top-left corner.
        host.run(400);
        assertColor(LOADING_BG, pixel(0.05f, 0.05f));

        awaitColor(0.5f, 0.47f, NEW_GAME_BLUE);
        awaitColor(0.5f, 0.86f, EXIT_RED);
        // The first tick made the ads and the remote settings.
        assertNotNull(GameHost.find(host.activity.getWindow().getDecorView(), AdView.class));
        assertTrue(prefs().contains("LastGetConfig"));
    }

    @Test
    public void migrationStopsAtTheFirstMissingLevel() {
        // Level 2 is missing, so level 1 moves and level 3 stays under its _v2_ key.
        prefs().edit().putString("ResultLevelSavedData_v2_1", "3 20").putString("ResultLevelSavedData_v2_3", "1 90")
                .putString("ResultRandomLevelSavedData", "4;2").commit();

        host = GameHost.start();
        assertEquals("3 20", prefs().getString("ResultLevelSavedData_v3_1", ""));
        assertFalse(prefs().contains("ResultLevelSavedData_v3_3"));
        assertTrue(prefs().contains("ResultLevelSavedData_v2_3"));
        // Fewer than three numbers are left as they are.
        assertEquals("4;2", prefs().getString("ResultRandomLevelSavedData", ""));
        assertFalse(prefs().contains("ResultRandomLevelSavedData_v1"));
    }

    @Test
    public void exitClosesTheAppFromTheMainMenuAndFromThePauseMenu() {
        launch();
        host.tap(0.5f, 0.86f); // Exit
        assertTrue(host.activity.isFinishing());
        // The finished activity is stopped before launch builds a new host.
        host.stop();

        launch();
        openLevel(1);
        // The pause button sits at the bottom left, 0.12 across and 0.96 down.
        host.tap(0.12f, 0.96f); // Pause
        awaitState(PAUSE_MENU);
        host.tap(0.5f, 0.86f); // Exit
        assertTrue(host.activity.isFinishing());
    }
}
