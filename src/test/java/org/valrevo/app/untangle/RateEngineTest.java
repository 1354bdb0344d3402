/*
 * Tests RateEngine.showDialog directly on a set-up GameActivity, controlling its timing through
 * the last-shown time stored in default preferences. The show helper idles the main looper so a
 * posted dialog appears, then checks that the engine's return value matches a visible dialog. The
 * tests cover the 36-hour wait, the one-hour debug wait, what Later, Rate now and Never store, and
 * the Never button appearing only on the third showing.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** When RateEngine shows the rate dialog, and what its buttons store. */
@RunWith(RobolectricTestRunner.class)
public class RateEngineTest {

    private static final long HOUR = 60 * 60 * 1000L;

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private RateEngine engine;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Points the activity's config fetch at an address on this machine where this test starts
        // no server.
        System.setProperty("untangle.config.url", "http://127.0.0.1:9/config.txt");
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        engine = new RateEngine(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void tearDown() {
        // Runs the activity through the rest of its lifecycle so each test starts from a fresh
        // activity.
        controller.pause().stop().destroy();
    }

    /**
     * Stores a last-show time that many milliseconds before now, which is how the tests move time.
     */
    private void lastShownAgo(long ms) {
        prefs.edit().putLong(RateDialogFragment.LAST_SHOW_DATE, System.currentTimeMillis() - ms).commit();
    }

    /** Shows the dialog if the engine decides so; returns it, or null. */
    private AlertDialog show(boolean debug) {
        boolean shown = engine.showDialog(debug);
        // The dialog is shown through the main looper, so it exists only after the queue is idled.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shown, dialog != null && dialog.isShowing());
        return shown ? dialog : null;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstCallOnlyRecordsTimeThenDialogAfter36Hours() {
        long before = System.currentTimeMillis();
        assertNull(show(false));
        // A first call with no stored time shows nothing and only records the current time.
        assertTrue(prefs.getLong(RateDialogFragment.LAST_SHOW_DATE, 0) >= before);
        // One minute short of 36 hours gives no dialog; one minute past shows it.
        lastShownAgo(36 * HOUR - 60000);
        assertNull(show(false));
        lastShownAgo(36 * HOUR + 60000);
        assertNotNull(show(false));
    }

    @Test
    public void debugShowsAtOnceThenAfterOneHour() {
        // In debug mode the dialog shows on the very first call, and Later restarts the wait,
        // which is one hour here.
        click(show(true), DialogInterface.BUTTON_NEUTRAL);
        lastShownAgo(HOUR - 60000);
        assertNull(show(true));
        lastShownAgo(HOUR + 60000);
        assertNotNull(show(true));
    }

    @Test
    public void laterRestartsTheWait() {
        lastShownAgo(40 * HOUR);
        long before = System.currentTimeMillis();
        click(show(false), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getLong(RateDialogFragment.LAST_SHOW_DATE, 0) >= before);
        // Later keeps the prompt enabled, and only the stored time moves forward.
        assertTrue(prefs.getBoolean(RateDialogFragment.SHOW_DIALOG, true));
        assertNull(show(false));
    }

    @Test
    public void rateNowStopsThePromptAndOpensTheStore() {
        lastShownAgo(40 * HOUR);
        click(show(false), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean(RateDialogFragment.SHOW_DIALOG, true));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link is built from the app's package id.
        assertEquals("market://details?id=org.valrevo.app.untangle", intent.getDataString());
        lastShownAgo(40 * HOUR);
        assertNull(show(false));
    }

    @Test
    public void neverButtonOnlyFromTheThirdShowing() {
        // Three showings, each after 40 hours: on the first two, Never is GONE and Later is
        // clicked; on the third it is VISIBLE and is clicked.
        for (int showing = 1; showing <= 3; showing++) {
            lastShownAgo(40 * HOUR);
            AlertDialog dialog = show(false);
            assertEquals("showing " + showing, showing >= 3 ? View.VISIBLE : View.GONE,
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            if (showing < 3) click(dialog, DialogInterface.BUTTON_NEUTRAL);
            else click(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
        // After Never, the prompt stays off even when 40 hours have passed.
        assertFalse(prefs.getBoolean(RateDialogFragment.SHOW_DIALOG, true));
        lastShownAgo(40 * HOUR);
        assertNull(show(false));
    }
}
