/*
 * Tests Menu's rules without playing. Each test gets a set-up GameActivity, borrows its sound
 * helper, rate engine and fullscreen controller by reflection, and builds a new Menu whose action
 * callback adds each (id, code, v, v2) to actions. Level results are stored as "stars time"
 * strings under ResultLevelSavedData_v3_ keys, loadResult is called by reflection, and elements
 * are reached by fixed indexes into the menu's uiElements list. The last tests each exercise one
 * element: the coins, bitmap ownership, the three-button dialog, and background music through
 * Robolectric's media player shadow.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrevo.app.untangle.GameActivityTest.field;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Menu: what completed levels unlock, how a finished game is saved, the coins, its elements and sound. */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {

    // Indexes of Menu's uiElements.
    private static final int RELAX = 17, NEXT_LEVEL = 14, NORMAL = 21, HARD = 22, VERY_HARD = 23,
            MONEY = 33, LEVELS = 43, INFO_TIME = 34, FINAL_SCREEN = 44, DIALOG = 48;

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private SharedPreferences prefs;
    /**
     * Every action the menu sends, in order; sent checks only the id at index 0.
     */
    private final List<int[]> actions = new ArrayList<>();

    @Before
    public void setUp() {
        System.setProperty("untangle.config.url", "http://127.0.0.1:9/config.txt");
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Menu newMenu() throws Exception {
        return new Menu(activity, (id, code, v, v2) -> actions.add(new int[]{id, code, v, v2}),
                (SoundHelper) field(activity, "soundHelper"),
                (RateEngine) field(activity, "rateEngine"),
                (FullscreenController) field(activity, "m_fullscreenController"));
    }

    private static UiElement element(Menu menu, int index) throws Exception {
        return (UiElement) ((List<?>) field(menu, "uiElements")).get(index);
    }

    private static boolean enabled(Menu menu, int index) throws Exception {
        return (boolean) field(element(menu, index), "enabled");
    }

    private static UiScrollArea.UiScrollAreaItem level(Menu menu, int number) throws Exception {
        // Level numbers start at 1 and scroll items at 0, so level 3 is item 2.
        return ((UiScrollArea) element(menu, LEVELS)).getItem(number - 1);
    }

    private static void loadResult(Menu menu, boolean showNextLevel) throws Exception {
        Method m = Menu.class.getDeclaredMethod("loadResult", boolean.class);
        m.setAccessible(true);
        m.invoke(menu, showNextLevel);
    }

    private void complete(int from, int to) {
        SharedPreferences.Editor e = prefs.edit();
        // "3 20" means three stars in 20 seconds, the same form in which gameEnd stores "2 42".
        for (int i = from; i <= to; i++) e.putString("ResultLevelSavedData_v3_" + i, "3 20");
        e.commit();
    }

    private boolean sent(int id) {
        return actions.stream().anyMatch(a -> a[0] == id);
    }

    private void end(Menu menu, int time, int stars, int level) {
        menu.gameEnd(new ResultInfo(time, stars, level), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void loadResultEnablesTheLevelAfterTheLastCompletedOne() throws Exception {
        complete(1, 2);
        // Level 3 is left out, so level 4's result comes after a gap.
        prefs.edit().putString("ResultLevelSavedData_v3_4", "3 10").commit();
        Menu menu = newMenu();
        loadResult(menu, true);
        assertTrue(level(menu, 3).isEnabled());
        // Level 3 is not complete, so level 4's result unlocks nothing.
        assertFalse(level(menu, 5).isEnabled());
    }

    @Test
    public void randomModesUnlockAtLevels11And44And66() throws Exception {
        Menu menu = newMenu();
        int[][] steps = {
                // completed up to, normal+relax, hard, very hard
                {10, 0, 0, 0}, {11, 1, 0, 0}, {43, 1, 0, 0}, {44, 1, 1, 0}, {65, 1, 1, 0}, {66, 1, 1, 1}};
        // Steps build on one another, and the same menu is reloaded after each: 10 unlocks
        // nothing, 11 unlocks normal and relax, 44 adds hard and 66 adds very hard, while 43 and
        // 65 check the value just below each step.
        for (int[] s : steps) {
            complete(1, s[0]);
            loadResult(menu, false);
            String at = "levels 1.." + s[0];
            assertEquals(at, s[1] == 1, enabled(menu, NORMAL));
            assertEquals(at, s[1] == 1, enabled(menu, RELAX));
            assertEquals(at, s[2] == 1, enabled(menu, HARD));
            assertEquals(at, s[3] == 1, enabled(menu, VERY_HARD));
        }
    }

    @Test
    public void gameEndOfNumberedLevelSavesBestResultAndUnlocksNext() throws Exception {
        Menu menu = newMenu();
        end(menu, 42, 2, 5);
        // Stored as stars then time, and level 6 opens because level 5 now has stars.
        assertEquals("2 42", prefs.getString("ResultLevelSavedData_v3_5", ""));
        assertTrue(level(menu, 6).isEnabled());
        assertTrue(sent(Menu.MenuActionFirstLevelComplete));
        assertTrue(element(menu, NEXT_LEVEL).isVisible());

        // A replay keeps the better time and the more stars, and is not a first completion.
        actions.clear();
        end(menu, 30, 1, 5);
        // Each part is kept on its own: 30 beats 42 while the stars stay at 2, then 3 stars beat 2
        // while 50 loses to 30, which gives "3 30".
        assertEquals("2 30", prefs.getString("ResultLevelSavedData_v3_5", ""));
        end(menu, 50, 3, 5);
        assertEquals("3 30", prefs.getString("ResultLevelSavedData_v3_5", ""));
        assertFalse(sent(Menu.MenuActionFirstLevelComplete));

        // Zero stars: saved, but nothing is unlocked and there is no next level.
        actions.clear();
        end(menu, 99, 0, 7);
        assertEquals("0 99", prefs.getString("ResultLevelSavedData_v3_7", ""));
        assertFalse(level(menu, 8).isEnabled());
        assertFalse(sent(Menu.MenuActionFirstLevelComplete));
        assertFalse(element(menu, NEXT_LEVEL).isVisible());
    }

    @Test
    public void gameEndOfRandomLevelCountsIt() throws Exception {
        Menu menu = newMenu();
        prefs.edit().putString(Game.RESULT_RANDOM_LEVEL_SAVED_DATA, "3;1;0").commit();
        // The record keeps three counts: -1 adds to the first, -2 to the second, -3 to the third,
        // and -5 to none, so "3;1;0" becomes "4;1;0", then "4;2;0", then "4;2;1" twice.
        String[] expected = {"4;1;0", "4;2;0", "4;2;1", "4;2;1"};
        int[] levels = {-1, -2, -3, -5};
        for (int i = 0; i < levels.length; i++) {
            end(menu, -1, 3, levels[i]);
            assertEquals("level " + levels[i], expected[i], prefs.getString(Game.RESULT_RANDOM_LEVEL_SAVED_DATA, ""));
        }
        // A broken statistic restarts from zero.
        prefs.edit().putString(Game.RESULT_RANDOM_LEVEL_SAVED_DATA, "7;2").commit();
        end(menu, 50, 2, -2);
        // "7;2" holds only two numbers, so the counts start again from 0;0;0 before level -2 adds
        // one to the second.
        assertEquals("0;1;0", prefs.getString(Game.RESULT_RANDOM_LEVEL_SAVED_DATA, ""));
    }

    @Test
    public void coins() throws Exception {
        prefs.edit().putInt("CoinsCount", 120).commit();
        UiMoney money = (UiMoney) element(newMenu(), MONEY);
        // Failing to pay 150 out of 120 leaves the stored balance as it was.
        assertFalse(money.getMoney(150));
        assertTrue(money.checkMoney(120));
        assertEquals(120, prefs.getInt("CoinsCount", 0));

        assertTrue(money.getMoney(50));
        assertEquals(70, prefs.getInt("CoinsCount", 0));
        assertFalse(money.checkMoney(71));

        money.addReward(800);
        // A reward of 800 raises 70 to 570, so the stored gain is 500.
        assertEquals(570, prefs.getInt("CoinsCount", 0));
        assertTrue(money.checkMoney(570));
        assertFalse(money.checkMoney(571));

        prefs.edit().putInt("CoinsCount", 200000).commit();
        UiMoney rich = (UiMoney) element(newMenu(), MONEY);
        // With 200000 stored, checkMoney allows up to 99900 and refuses 99901.
        assertTrue(rich.checkMoney(99900));
        assertFalse(rich.checkMoney(99901));
    }

    @Test
    public void elementsKeepTheirOwnCopyOfADecodedBitmap() throws Exception {
        Menu menu = newMenu();
        Bitmap star = BitmapFactory.decodeResource(activity.getResources(), R.drawable.star);
        Bitmap down = GameButton.createDownBitmap(star);
        // The down bitmap is a new object and looks different from the input.
        assertTrue(down != star && !star.sameAs(down));

        UiFinalScreen finalScreen = (UiFinalScreen) element(menu, FINAL_SCREEN);
        finalScreen.setBitmap(star); // recycles its argument
        // The element keeps its own bitmap, so recycling the argument does not leave it holding a
        // dead one.
        assertFalse(((Bitmap) field(finalScreen, "bitmapLogo")).isRecycled());

        UiPlain plain = (UiPlain) element(menu, INFO_TIME);
        Bitmap mine = BitmapFactory.decodeResource(activity.getResources(), R.drawable.star);
        plain.setBitmap(mine);
        // Recycling the caller's bitmap afterwards must not reach the bitmap the element holds.
        mine.recycle();
        assertFalse(((Bitmap) field(plain, "bitmapLogo")).isRecycled());
    }

    @Test
    public void yesNoCancelDialogHasACancelButton() throws Exception {
        UiCustomDialog dialog = (UiCustomDialog) element(newMenu(), DIALOG);
        dialog.setContent("Title", "Text", UiCustomDialog.ButtonYesNoCancel, 0);
        List<Object> texts = new ArrayList<>();
        for (Object button : (List<?>) field(dialog, "uiButtons")) texts.add(field(button, "text"));
        assertEquals(Arrays.asList("Yes", "No", "Cancel"), texts);
    }

    @Test
    public void backgroundMusicSwitchedOnPlaysAndPausesWhenSwitchedOff() {
        // Every source reports a 60000 ms length and no preparation delay, so the player can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SoundHelper sound = new SoundHelper(activity);
        MediaPlayer music = (MediaPlayer) field(sound, "mediaPlayer");
        // EMULATE makes a call made in the wrong state move the player to its error state instead
        // of throwing.
        shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
        sound.setSoundBgEnable(true);
        assertTrue(music.isPlaying());
        sound.setSoundBgEnable(false);
        assertFalse(music.isPlaying());
        sound.setSoundBgEnable(true);
        assertTrue(music.isPlaying());
        sound.release();
    }
}
