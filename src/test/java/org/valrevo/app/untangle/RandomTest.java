/*
 * Tests random levels and relax mode by seeding completed levels and saved results, then tapping
 * through the new-game and random-level menus. Locked choices are checked by the text of the
 * dialog element, and a won normal random level by the updated saved result string. Relax mode is
 * checked first locked, then on two consecutive levels, comparing their node counts.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Random levels and relax mode. */
public class RandomTest extends GameActivityTest {

    /**
     * Asserts the dialog element is visible before reading its text field, so a missing dialog
     * fails here and not as a wrong string.
     */
    private String dialogText() {
        UiElement dialog = elements().get(48);
        assertTrue("a dialog", dialog.isVisible());
        return (String) field(dialog, "text");
    }

    private void openRandomLevels() {
        host.tap(0.5f, 0.47f); // New game
        awaitState(CHOICE_GAME_TYPE);
        host.tap(0.5f, 0.60f); // Random level
        awaitState(CHOICE_RANDOM);
    }

    @Test
    public void lockedRandomLevelsTellWhichLevelOpensThem() {
        // With 11 levels completed, hard and very hard random levels stay locked, and each dialog
        // names the level that unlocks it.
        completed(11);
        launch();
        openRandomLevels();
        host.tap(0.5f, 0.45f); // Hard
        assertTrue(dialogText(), dialogText().contains("44"));
        tapColor(getColor(R.color.colorBgButGreen)); // OK
        // Lets the closing dialog finish before the next tap, so that tap reaches the menu.
        host.run(800);
        host.tap(0.5f, 0.60f); // Very hard
        assertTrue(dialogText(), dialogText().contains("66"));
    }

    @Test
    public void aWonRandomLevelCountsInTheStatistics() {
        completed(11);
        prefs().edit().putString("ResultRandomLevelSavedData_v1", "2;0;5").commit();
        launch();
        openRandomLevels();
        host.tap(0.5f, 0.30f); // Normal
        awaitLevel(-1);
        assertEquals(15, nodes().size());
        solve();
        // Winning a normal level raises only the first count, from 2 to 3.
        assertEquals("3;0;5", prefs().getString("ResultRandomLevelSavedData_v1", ""));
    }

    @Test
    public void relaxModeOpensWithLevelElevenAndGrowsAfterEachWin() {
        completed(10);
        launch();
        host.tap(0.5f, 0.47f); // New game
        awaitState(CHOICE_GAME_TYPE);
        host.tap(0.5f, 0.73f); // Relax
        assertTrue(dialogText(), dialogText().contains("11"));
        // Stops the app so the next launch reads the raised completion count.
        host.stop();

        completed(11);
        launch();
        host.tap(0.5f, 0.47f); // New game
        awaitState(CHOICE_GAME_TYPE);
        host.tap(0.5f, 0.73f); // Relax
        awaitLevel(-5);
        int first = nodes().size();
        solve();
        host.tap(0.5f, 0.60f); // Next level
        awaitLevel(-5);
        int second = nodes().size();
        // Each relax win may add up to two nodes: with 15 nodes first, the second level must have
        // 15 to 17.
        assertTrue(first + " then " + second, second >= first && second <= first + 2);
    }
}
