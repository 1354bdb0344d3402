package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad network's full-screen ad (the ad SDK is not served here): it loads at once,
 * and showing it closes it at once.
 */
public class InterstitialAd {

    public static InterstitialAd load(Context context) {
        return new InterstitialAd();
    }

    /**
     * onClosed runs when the ad is closed.
     */
    public void show(Activity activity, Runnable onClosed) {
        // Runs at once, not when a real ad is dismissed.
        onClosed.run();
    }
}
