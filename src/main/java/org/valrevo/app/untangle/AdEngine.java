package org.valrevo.app.untangle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.RewardedAd;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The game's side of the ads: a banner above or below the game surface, an interstitial after a
 * level and a rewarded video for coins. Runs on the UI thread; the menu is told of a reward under
 * the lock, because the draw thread reads the menu at the same time.
 */
public class AdEngine {

    public enum AdBannerPos {
        AdBannerTop,
        AdBannerBottom
    }

    /**
     * The 24L makes this product a long, so days * DAY_MS below is long too. Two days give
     * 172,800,000 ms.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private Activity activity;
    private MenuCallback menu;
    private ReentrantLock locker;
    private SharedPreferences preferences;

    private AdView banner;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;

    AdEngine(Activity activity, MenuCallback menu, ReentrantLock locker) {
        this(activity, menu, locker, AdBannerPos.AdBannerTop);
    }

    AdEngine(Activity activity, MenuCallback menu, ReentrantLock locker, AdBannerPos bannerPos) {
        this.activity = activity;
        this.menu = menu;
        this.locker = locker;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        // The banner takes its own height and the game surface the rest of the layout.
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.lsurface);
        // Every child already in the layout gets height 0 and weight 1, so they share whatever
        // space the banner leaves.
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        banner = new AdView(activity);
        // getChildCount() is read before the banner is added, so the bottom index puts it after
        // the last child. Index 0 puts it first.
        layout.addView(banner, bannerPos == AdBannerPos.AdBannerTop ? 0 : layout.getChildCount(),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // The first pass loads both ads and applies a stored banner-away time, so a banner that
        // was bought away stays hidden from the start.
        process();
    }

    /**
     * Once a second: loads the ads that are not loaded and brings the banner back when the time
     * bought by remBanerAd is over.
     */
    public void process() {
        if (interstitialAd == null) {
            interstitialAd = InterstitialAd.load(activity);
        }
        if (rewardedAd == null) {
            rewardedAd = RewardedAd.load(activity);
        }
        // The time is in ms since the epoch. No stored time gives 0, so the banner shows.
        boolean bannerAway = System.currentTimeMillis() < preferences.getLong(Game.REM_BANNER_AD_TIME, 0);
        banner.setVisibility(bannerAway ? View.GONE : View.VISIBLE);
    }

    public boolean rewardedAdIsReady() {
        return rewardedAd != null;
    }

    /**
     * False when no rewarded ad is loaded; otherwise shows it, and the earned reward adds coins.
     */
    public boolean rewardedAdShow(final int coins) {
        if (rewardedAd == null) {
            return false;
        }
        // The field is cleared before the show, so the same ad is never shown twice.
        // rewardedAdIsReady stays false until process loads another.
        RewardedAd ad = rewardedAd;
        rewardedAd = null;
        ad.show(activity, new Runnable() {
            @Override
            public void run() {
                // Both events go under one hold of the lock, and the coins are added before the
                // counter is redrawn.
                locker.lock();
                try {
                    menu.event(EventType.ET_AD_REWARDED, coins);
                    menu.event(EventType.ET_AD_REDRAW_COINS, 0);
                } finally {
                    locker.unlock();
                }
            }
        });
        return true;
    }

    /**
     * Shows the interstitial unless none is loaded, the level is below Ad_Intr_min_level or the
     * last one was shown less than Ad_Intr_interval seconds ago (values from RemoteSettings).
     */
    public boolean showInterstitialAd(int level) {
        if (interstitialAd == null) {
            return false;
        }
        // With no stored minimum, Integer.MIN_VALUE lets every level through.
        if (level < preferences.getInt("Ad_Intr_min_level", Integer.MIN_VALUE)) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The interval is stored in seconds and made into ms as a long. 60 gives 60,000. No stored
        // interval means no spacing.
        long interval = preferences.getInt("Ad_Intr_interval", 0) * 1000L;
        // With no stored time the difference is the whole clock, so the first show always passes.
        if (now - preferences.getLong(Game.SHOW_AD_TIME, 0) < interval) {
            return false;
        }
        // The time is stored before the show, so the spacing counts from this show whatever the
        // player then does.
        preferences.edit().putLong(Game.SHOW_AD_TIME, now).apply();
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        ad.show(activity, new Runnable() {
            @Override
            public void run() {
                // The next interstitial is loaded once the shown one calls back.
                interstitialAd = InterstitialAd.load(activity);
            }
        });
        return true;
    }

    /**
     * Takes the banner away for the given number of days, across starts.
     */
    public void remBanerAd(int days) {
        // For example, 2 days store now + 172,800,000. Zero or negative days store a time that is
        // not ahead, so the next process shows the banner again.
        preferences.edit().putLong(Game.REM_BANNER_AD_TIME, System.currentTimeMillis() + days * DAY_MS).apply();
        // The banner is hidden at once rather than at the next process.
        banner.setVisibility(View.GONE);
    }

    /**
     * The banner follows the activity's pause, resume and destroy.
     */
    public void pause() {
        banner.pause();
    }

    public void resume() {
        banner.resume();
    }

    public void destroy() {
        banner.destroy();
    }
}
