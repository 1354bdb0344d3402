/*
 * Tests the statistics and settings screens of the running game through screen taps given as
 * fractions of the screen. Before launch, a saved string of random-level win counts is seeded,
 * then read back from the statistics element's fields and cleared with reset. On the settings
 * screen, each tap's effect is checked in saved preferences, in the sound pool's played resources,
 * in the window's system UI flags and in the started browser intent. The chosen background is then
 * checked by comparing a pixel of a drawn level with the scaled resource bitmap.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

/** The statistics and settings screens. */
public class MenuScreensTest extends GameActivityTest {

    @Test
    public void statisticsShowTheWonRandomLevelsAndResetClearsThem() {
        // The three semicolon-separated counts map in order to the normal, hard and very hard
        // values checked below.
        prefs().edit().putString("ResultRandomLevelSavedData_v1", "3;1;2").commit();
        launch();
        host.tap(0.5f, 0.60f); // Statistics
        awaitState(STATISTICS);
        UiElement statistics = elements().get(40);
        assertTrue(statistics.isVisible());
        assertEquals("3", field(statistics, "valueNormal"));
        assertEquals("1", field(statistics, "valueHard"));
        assertEquals("2", field(statistics, "valueVeryHard"));

        // Reset asks for confirmation, and the count fields already on screen must drop to "0"
        // once the saved key is removed.
        host.tap(0.5f, 0.73f); // Reset statistics
        tapColor(getColor(R.color.colorBgButGreen)); // Yes
        assertFalse(prefs().contains("ResultRandomLevelSavedData_v1"));
        assertEquals("0", field(statistics, "valueNormal"));
        assertEquals("0", field(statistics, "valueVeryHard"));
    }

    @Test
    public void settingsChooseTheBackgroundSoundFullscreenAndOpenThePrivacyPolicy() {
        launch();
        // Reaches the activity's SoundPool through its soundHelper field, so the shadow can report
        // which raw resources were played.
        ShadowSoundPool sounds = shadowOf((SoundPool) field(field(host.activity, "soundHelper"), "soundPool"));
        host.tap(0.5f, 0.73f); // Settings
        awaitState(SETTINGS);
        // The tap that opens Settings must play the press sound, which shows sound is on before it
        // is switched off below.
        assertTrue("a button sounds", sounds.wasResourcePlayed(R.raw.sound_but_press));

        host.tap(0.84f, 0.385f); // next background
        // From the default index 0, one tap on the right arrow stores background index 1.
        assertEquals(1, prefs().getInt(Game.GAME_BACKGROUND_SAVED_DATA, 0));

        host.tap(0.5f, 0.60f); // sound off
        assertFalse(prefs().getBoolean(SoundHelper.SOUND_FX, true));
        // Clears the played list so the next check sees only sounds after sound was switched off.
        sounds.clearPlayed();
        host.tap(0.5f, 0.73f); // fullscreen on
        assertFalse("silent", sounds.wasResourcePlayed(R.raw.sound_but_press));
        assertTrue(prefs().getBoolean(FullscreenController.FULLSCREEN, false));
        int flags = host.activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        host.tap(0.5f, 0.96f); // privacy policy
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());

        host.tap(0.5f, 0.86f); // Back
        awaitMainMenu();
        openLevel(1);
        // Saved background index 1 must select game_fon_2 for the level.
        assertEquals(R.drawable.game_fon_2, (int) field(game(), "backgroundResCurrent"));
        // The game draws its background 1.3 times enlarged about the centre.
        Bitmap background = BitmapLoader.loadScaledBitmapFromResource(host.activity.getResources(),
                R.drawable.game_fon_2, GameHost.WIDTH, GameHost.HEIGHT);
        // Worked example: x = 8 maps to (8 - 360) / 1.3 + 360 = 89.2, so 89, and y = 200 maps to
        // (200 - 640) / 1.3 + 640 = 301.5, so 301, in the unscaled bitmap.
        int x = 8;
        int y = 200;
        assertColor(background.getPixel((int) ((x - 360) / 1.3f + 360), (int) ((y - 640) / 1.3f + 640)),
                host.shot().getPixel(x, y));
    }
}
