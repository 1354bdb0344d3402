/*
 * Decides on each call whether the rate dialog is due and shows it through the activity's support
 * fragment manager, reading the flag and timestamp that RateDialogFragment writes.
 */
package org.valrevo.app.untangle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Date;

public class RateEngine {

    private AppCompatActivity activity;

    RateEngine(AppCompatActivity activity) {
        this.activity=activity;
    }

    public boolean showDialog() {
        return showDialog(false);
    }

    public boolean showDialog(boolean debug) {
        Context context= activity.getApplicationContext();
        SharedPreferences m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean show = m_preferences.getBoolean(RateDialogFragment.SHOW_DIALOG, true);
        if (show) {
            long lastTime = m_preferences.getLong(RateDialogFragment.LAST_SHOW_DATE, 0);

            Date date = new Date();

            // One hour in debug mode, otherwise 36 hours, in milliseconds.
            long time = debug ? 1000 * 60 * 60 : 1000 * 60 * 60 * 36;

            boolean first = false;
            // No stored time means this is the first call: now is stored, so the first prompt
            // comes a full interval later, except in debug mode, where it shows at once.
            if (lastTime == 0)
            {
                lastTime = date.getTime();
                m_preferences.edit().putLong(RateDialogFragment.LAST_SHOW_DATE, lastTime).apply();
                first = debug;//для дебага
            }

            // Example: stored time 10:00 one day and now 23:00 the next gives 37 hours, above 36,
            // so the dialog is shown; showing does not update the timestamp, only the dialog's
            // answers do.
            long elapsed = date.getTime() - lastTime;
            if ((elapsed > time) || first) {

                FragmentManager fm = activity.getSupportFragmentManager();
                RateDialogFragment rateDialog = new RateDialogFragment();
                rateDialog.show(fm, DIALOG_RATE);

                return true;
            }
        }
        return false;
    }


    private static final String DIALOG_RATE = "DialogRate";
    private boolean show=true;

}
