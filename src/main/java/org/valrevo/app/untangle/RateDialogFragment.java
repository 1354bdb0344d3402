/*
 * Shows the rate-the-app prompt and records the user's answer in default shared preferences under
 * the key constants at the end of the class, which RateEngine reads to decide whether and when to
 * show the prompt again. Each creation bumps a show counter. "Rate now" and "never" switch the
 * prompt off for good, while "later" or cancelling stores the current time so the waiting period
 * restarts. "Rate now" opens the store listing through rateApp, and every choice is logged through
 * firebaseEvent, which needs onCreateDialog to have set the analytics instance first.
 */
package org.valrevo.app.untangle;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;

public class RateDialogFragment extends DialogFragment {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Logs a select-content event with the action name as both content type and item id, so the
     * choices can be told apart in analytics.
     */
    private void firebaseEvent(String action) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, action);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, action);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity=getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);


        // The counter counts every creation of the dialog: the first showing stores 1, the second
        // 2, and so on.
        SharedPreferences m_preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        int number = m_preferences.getInt(SHOW_DIALOG_COUNTER, 0)+1;
        m_preferences.edit().putInt(SHOW_DIALOG_COUNTER, number).apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setCancelable(true)

                .setPositiveButton(R.string.rate_dialog_ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Once this flag is cleared, RateEngine.showDialog returns false on every
                        // later call.
                        SharedPreferences m_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        m_preferences.edit().putBoolean(SHOW_DIALOG, false).apply();
                        firebaseEvent("rate_app_now");
                        rateApp();
                    }
                })

                .setNeutralButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The timer restarts, so RateEngine waits a full interval again before the
                        // next prompt.
                        writeTime();
                        firebaseEvent("rate_app_later");
                    }
                });



        // The "never" option only appears from the third showing on
        if (number>=3) {
            // "Never" has the same stored effect as rating: the prompt is switched off.
            builder.setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences m_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    m_preferences.edit().putBoolean(SHOW_DIALOG, false).apply();
                    firebaseEvent("no_rate_app");
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        writeTime();
        firebaseEvent("rate_app_later");
    }


    private void writeTime()
    {
        // Stores epoch milliseconds, the same unit RateEngine compares against new
        // Date().getTime().
        Date dat= Calendar.getInstance().getTime();
        SharedPreferences m_preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        m_preferences.edit().putLong(LAST_SHOW_DATE, dat.getTime()).apply();
    }

    private void rateApp() {

        // Try the Play Store app first, then fall back to the web page
        Intent intentStart = new Intent(Intent.ACTION_VIEW);
        intentStart.setData(Uri.parse("market://details?id="+APP_ID));

        // isActivityStarted reports false when no app handles the store scheme, which triggers the
        // web-page fallback; if neither opens, a toast tells the user.
        boolean success=isActivityStarted( intentStart);

        if (!success) {
            intentStart.setData(Uri.parse("https://play.google.com/store/apps/details?id="+APP_ID));
            success=isActivityStarted( intentStart);
        }

        if (!success)
        {
            Toast.makeText( getContext(),
                    getString(R.string.rate_not_open), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only if startActivity did not throw ActivityNotFoundException; other exceptions
     * still propagate to the caller.
     */
    private boolean isActivityStarted(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /**
     * APP_ID is the package name used in both store addresses; the other three are the preference
     * keys shared with RateEngine.
     */
    public static final String APP_ID = "org.valrevo.app.untangle";
    public static final String SHOW_DIALOG = "DialogRateResult";
    public static final String LAST_SHOW_DATE = "LastShowDate";
    public static final String SHOW_DIALOG_COUNTER = "DialogRateShowCounter";
}
