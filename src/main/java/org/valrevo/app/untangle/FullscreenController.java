/*
 * Keeps the window's system bars hidden or shown according to one boolean, which is stored under
 * the Fullscreen preference so the choice lasts across starts. The constructor reads the stored
 * choice and applies it at once. setFullscreen stores a new choice and applies it.
 * onWindowFocusChanged applies it again each time the window regains focus. All three end in
 * apply, which sets the whole flag set when fullscreen is on.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Hides the status and navigation bars while fullscreen is on; the choice is kept across starts.
 */
public class FullscreenController {

    public static final String FULLSCREEN = "Fullscreen";

    private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private Activity activity;
    private boolean fullscreen;

    FullscreenController(Activity activity) {
        this.activity = activity;
        // Off when nothing has been stored, as on a new install.
        fullscreen = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getBoolean(FULLSCREEN, false);
        apply();
    }

    public boolean getFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean value) {
        fullscreen = value;
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                .putBoolean(FULLSCREEN, value).apply();
        apply();
    }

    // The system shows the bars again while another window has focus.
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            apply();
        }
    }

    private void apply() {
        // Off writes 0, which clears every system UI flag on the decor view, not only the ones
        // above.
        activity.getWindow().getDecorView().setSystemUiVisibility(fullscreen ? FULLSCREEN_FLAGS : 0);
    }
}
