/*
 * Plays numbered levels end to end through GameHost's taps and screenshots, with helpers from
 * GameActivityTest. Screen checks sample colours rather than compare whole images: shows scans a
 * horizontal band of a shot for a pixel near a colour. Positions are fractions of the screen. Game
 * state such as nodes, gameTime, the hint point and the level page is read by reflection to choose
 * where to drag and what to expect.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.util.Map;

/** Playing a numbered level, the in-level controls and continuing a level. */
public class LevelTest extends GameActivityTest {

    static final int HINT_HAND = Color.rgb(0xf0, 0xbe, 0x96);
    static final int STAR_GOLD = Color.rgb(0xff, 0xc8, 0x14);
    static final int PAUSE_YELLOW = Color.rgb(0xff, 0xe6, 0x6e);

    /**
     * Samples every second pixel in both directions, so any mark at least 2 by 2 pixels is hit; on
     * the 1280-row shot the band 0.2 to 0.8 covers rows 256 to 1022, bottom excluded.
     */
    private static boolean shows(Bitmap shot, int color, float top, float bottom) {
        for (int y = (int) (top * shot.getHeight()); y < bottom * shot.getHeight(); y += 2) {
            for (int x = 0; x < shot.getWidth(); x += 2) {
                if (near(shot.getPixel(x, y), color)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void solvingLevelOneWhereTheHintPointsEndsItSavesTheResultAndUnlocksLevelTwo() {
        launch();
        openLevel(1);
        assertEquals(4, nodes().size());
        await("the moving hand", () -> shows(host.shot(), HINT_HAND, 0.2f, 0.8f));
        Bitmap playing = host.shot();
        assertTrue("a red crossing link", shows(playing, Color.RED, 0.2f, 0.8f));

        Object learning = field(host.activity, "m_gameLearning");
        // The hint's destination is read from the learning object's private map, so node 3 is
        // dropped exactly where the hand points.
        Vector2D hint = (Vector2D) ((Map<?, ?>) field(learning, "posMap")).get(GameLearning.PosType.PT_DESTINATION);
        dragNode(3, hint.x, hint.y);

        awaitState(GAME_END);
        assertColor(GREEN_BUTTON, pixel(0.5f, 0.60f)); // Next level
        Bitmap end = host.shot();
        assertTrue("stars", shows(end, STAR_GOLD, 0.05f, 0.15f));
        assertTrue("the solved board", shows(end, Color.GREEN, 0.26f, 0.52f));
        assertFalse(shows(end, Color.RED, 0.26f, 0.52f));
        String result = prefs().getString("ResultLevelSavedData_v3_1", "");
        // The result is stored as stars then time, so the "3 " prefix checks for three stars.
        assertTrue(result, result.startsWith("3 "));

        host.tap(0.5f, 0.60f); // Next level
        awaitLevel(2);
        host.tap(0.12f, 0.96f); // Pause
        awaitState(PAUSE_MENU);
        host.tap(0.5f, 0.73f); // Main menu
        awaitMainMenu();
        openLevel(2); // unlocked now
    }

    @Test
    public void timerStarsPauseMenuHowToPlayAndBack() {
        launch();
        openLevel(1);
        Bitmap before = host.shot();
        host.run(2100);
        Bitmap later = host.shot();
        assertFalse("the timer moves", later.sameAs(before));
        assertTrue("stars in the top bar", shows(later, STAR_GOLD, 0.0f, 0.08f));

        host.tap(0.88f, 0.96f); // How to play
        tapColor(getColor(R.color.colorBgButGreen)); // OK
        host.run(800);
        assertFalse(((UiElement) elements().get(48)).isVisible());

        host.tap(0.12f, 0.96f); // Pause
        awaitState(PAUSE_MENU);
        assertColor(GREEN_BUTTON, pixel(0.5f, 0.47f)); // Continue
        assertColor(EXIT_RED, pixel(0.5f, 0.86f));
        int time = (int) field(game(), "gameTime");
        host.run(2100);
        // gameTime must not change during more than two seconds of pause.
        assertEquals("paused", time, (int) field(game(), "gameTime"));
        host.tap(0.5f, 0.47f); // Continue
        awaitColor(0.12f, 0.942f, PAUSE_YELLOW);
        assertTrue(playing());

        host.back();
        awaitState(PAUSE_MENU);
        host.tap(0.5f, 0.60f); // Repeat
        awaitColor(0.12f, 0.942f, PAUSE_YELLOW);
        // Repeat restarts the level, so the time must be lower than before the pause.
        assertTrue("the clock starts again", (int) field(game(), "gameTime") < time);
    }

    @Test
    public void leavingALevelSavesItAndContinueRestoresIt() {
        completed(19);
        launch();
        openLevel(20);
        int count = nodes().size();
        host.tap(0.74f, 0.96f); // remove a node
        tapColor(getColor(R.color.colorBgButGreen)); // OK on the help dialog
        host.run(800);
        tapNode(0);
        // The drop point is in the same coordinates nodes().pos reports, and it is checked again
        // after Continue within 0.01.
        dragNode(1, 0.5f, 1.2f);
        host.run(2000);
        int time = (int) field(game(), "gameTime");

        host.tap(0.12f, 0.96f); // Pause
        awaitState(PAUSE_MENU);
        host.tap(0.5f, 0.73f); // Main menu
        awaitMainMenu();
        assertColor(getColor(R.color.colorBgButGreen), pixel(0.5f, 0.34f)); // Continue is enabled
        assertTrue(prefs().getBoolean(Game.LAST_STATE_SAVED, false));

        host.tap(0.5f, 0.34f);
        await("level 20 again", () -> playing() && (int) field(game(), "gameLevelId") == 20);
        assertEquals(count, nodes().size());
        assertFalse("hidden node", nodes().get(0).visible);
        assertEquals(0.5f, nodes().get(1).pos.x, 0.01f);
        assertEquals(1.2f, nodes().get(1).pos.y, 0.01f);
        assertTrue((int) field(game(), "gameTime") >= time);

        // Pausing the activity alone, without going through the menu, must also store the state.
        host.controller.pause(); // the app goes away
        assertTrue(prefs().getBoolean(Game.LAST_STATE_SAVED, false));
        assertNotNull(prefs().getString(Game.LAST_STATE_SAVED_DATA, null));
    }

    @Test
    public void aFastFlingTurnsTheLevelPageAndASlowOneSnapsBack() {
        launch();
        host.tap(0.5f, 0.47f); // New game
        awaitState(CHOICE_GAME_TYPE);
        host.tap(0.5f, 0.47f); // Choose level
        awaitState(CHOICE_LEVEL);
        UiElement levels = elements().get(43);
        // A 100 ms drag over 60% of the width is fast enough to turn to page 1; the slow 500 ms
        // drag back over a tenth must leave it there.
        host.drag(0.8f, 0.5f, 0.2f, 0.5f, 100);
        host.run(1000);
        assertEquals(1, field(levels, "page"));
        host.drag(0.4f, 0.5f, 0.5f, 0.5f, 500); // slowly right, a tenth of the page
        host.run(1000);
        assertEquals(1, field(levels, "page"));
    }
}
