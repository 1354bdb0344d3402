package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad network's rewarded video (the ad SDK is not served here): it loads at once,
 * and showing it grants the reward at once.
 */
public class RewardedAd {

    public static RewardedAd load(Context context) {
        return new RewardedAd();
    }

    /**
     * onRewarded runs when the user has earned the reward.
     */
    public void show(Activity activity, Runnable onRewarded) {
        // Always rewards at once, with no video.
        onRewarded.run();
    }
}
