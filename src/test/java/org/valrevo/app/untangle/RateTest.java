/*
 * Tests the rate prompt inside the running game: Back in the main menu and Next level after level
 * 18 show it when its last-show time is 37 hours old. Later is checked by the stored time and by
 * an analytics event. Rate now is checked by the stored flag and the started store intent. Once
 * the prompt is not due, Back finishes the activity.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

/** The rate prompt and, when it is not due, Back closing the app. */
public class RateTest extends GameActivityTest {

    private static final long HOUR = 60 * 60 * 1000L;

    private AlertDialog rateDialog() {
        return (AlertDialog) host.dialog();
    }

    @Test
    public void backInTheMainMenuAsksForARatingWhenDueAndLaterWaits() {
        // 37 hours is past the 36-hour wait, so the prompt is due.
        prefs().edit().putLong(RateDialogFragment.LAST_SHOW_DATE, System.currentTimeMillis() - 37 * HOUR).commit();
        launch();
        // Waits until moduleReadyDelay passes 5 before pressing Back, as the message "back taken"
        // requires.
        await("back taken", () -> (int) field(host.activity, "moduleReadyDelay") > 5);
        host.back();
        AlertDialog dialog = rateDialog();
        // While the prompt is due, Back opens it and leaves the activity running.
        assertFalse(host.activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Later
        host.run(300);
        assertTrue(System.currentTimeMillis() - prefs().getLong(RateDialogFragment.LAST_SHOW_DATE, 0) < HOUR);
        assertTrue(analytics().contains("select_content content_type=rate_app_later item_id=rate_app_later"));

        // Later has just reset the time, so the second Back closes the app.
        host.back(); // not due again: the app closes
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void nextLevelAfterLevelEighteenAsksAndRateNowOpensTheStore() {
        // Completing 17 levels lets level 18 be opened.
        completed(17);
        prefs().edit().putLong(RateDialogFragment.LAST_SHOW_DATE, System.currentTimeMillis() - 37 * HOUR).commit();
        launch();
        openLevel(18);
        solve();
        // Winning the level alone shows no prompt; it comes only on the Next level tap.
        assertNull(rateDialog());
        host.tap(0.5f, 0.60f); // Next level
        AlertDialog dialog = rateDialog();
        assertFalse("stays on the end screen", playing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Rate now
        host.run(300);
        assertFalse(prefs().getBoolean(RateDialogFragment.SHOW_DIALOG, true));
        assertEquals("market://details?id=org.valrevo.app.untangle",
                shadowOf(host.activity).getNextStartedActivity().getData().toString());
    }
}
