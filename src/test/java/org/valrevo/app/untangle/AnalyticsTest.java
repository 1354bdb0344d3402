/*
 * Plays level 7 with levels 1 to 6 saved as completed, then plays it again, and checks the
 * analytics lines that Robolectric's log captured.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** What the game logs through analytics around a level. */
public class AnalyticsTest extends GameActivityTest {

    @Test
    public void levelStartScoreAndFirstEndOfLevelSevenAreLogged() {
        completed(6);
        launch();
        openLevel(7);
        solve();
        List<String> events = analytics();
        assertTrue(events.toString(), events.contains("level_start level_name=107"));
        // The expected score is the second space-separated field of the result that the solve
        // saved.
        String score = "post_score level=107 score=" + prefs().getString("ResultLevelSavedData_v3_7", "").split(" ")[1];
        assertTrue(events.toString(), events.contains(score));
        assertTrue(events.toString(), events.contains("event_end_level_7"));

        host.tap(0.5f, 0.73f); // Repeat
        awaitLevel(7);
        solve();
        // Repeating the level adds no second end-of-level event.
        assertEquals("logged on the first end only", 1, analytics().stream().filter("event_end_level_7"::equals).count());
    }
}
