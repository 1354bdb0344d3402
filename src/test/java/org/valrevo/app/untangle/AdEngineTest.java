/*
 * Drives one AdEngine against a real GameActivity under Robolectric and reads the effects back
 * from the default shared preferences and the banner view. The menu callback records each event as
 * text. When the calling thread does not hold the lock, it adds " unlocked" to the text, so the
 * expected strings also prove that the reward arrives under the lock. The tests expect each shown
 * ad's callback to have run by the time show returns.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.valrevo.app.untangle.GameActivityTest.field;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/** AdEngine: interstitial pacing, the rewarded ad's coins and the banner's time away. */
@RunWith(RobolectricTestRunner.class)
public class AdEngineTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private ActivityController<GameActivity> controller;
    private SharedPreferences prefs;
    private final ReentrantLock lock = new ReentrantLock();
    private final List<String> events = new ArrayList<>();
    private AdEngine ads;

    @Before
    public void setUp() {
        // Points the remote configuration at a closed local port, so the activity's setup never
        // leaves the machine.
        System.setProperty("untangle.config.url", "http://127.0.0.1:9/config.txt");
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        // The constructor already calls process, so both ad slots are filled before any test runs.
        ads = new AdEngine(controller.get(), new MenuCallback() {
            @Override public void gameEnd(ResultInfo result, Bitmap bitmap) { }
            @Override public void event(EventType type, int param) {
                // The suffix makes any event sent without the lock fail the list comparison in the
                // rewarded-ad test.
                events.add(type + " " + param + (lock.isHeldByCurrentThread() ? "" : " unlocked"));
            }
        }, lock);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private View banner() throws Exception {
        return (View) field(ads, "banner");
    }

    @Test
    public void interstitialPacing() {
        // Nothing stored: no level or interval limit.
        assertTrue(ads.showInterstitialAd(-5));
        // This passes too: a missing interval reads as 0, and the first show's callback must
        // already have reloaded the emptied interstitial slot.
        assertTrue(ads.showInterstitialAd(-5));

        // A level floor of 3 and a 60 s interval. The last show is set to 0, so the interval is
        // long past.
        prefs.edit().putInt("Ad_Intr_min_level", 3).putInt("Ad_Intr_interval", 60)
                .putLong(Game.SHOW_AD_TIME, 0).commit();
        // Level 2 is under the floor, so the call is refused before any time is written, as the
        // next line checks.
        assertFalse(ads.showInterstitialAd(2));
        assertEquals(0, prefs.getLong(Game.SHOW_AD_TIME, -1));
        long before = System.currentTimeMillis();
        assertTrue(ads.showInterstitialAd(3));
        assertTrue(prefs.getLong(Game.SHOW_AD_TIME, 0) >= before);
        // Level 5 passes the floor, but the last show was moments ago, well under 60 000 ms.
        assertFalse(ads.showInterstitialAd(5));
        // Moving the last show 61 s back makes now minus last about 61 000 ms, which is over the
        // 60 000 ms interval.
        prefs.edit().putLong(Game.SHOW_AD_TIME, System.currentTimeMillis() - 61000).commit();
        assertTrue(ads.showInterstitialAd(5));
    }

    @Test
    public void rewardedAdGivesCoinsOnceUntilReloaded() {
        // Neither event carries the unlocked suffix, so both were sent while the lock was held.
        assertTrue(ads.rewardedAdShow(50));
        assertEquals(List.of("ET_AD_REWARDED 50", "ET_AD_REDRAW_COINS 0"), events);
        // The slot was emptied before show, and only process reloads it.
        assertFalse(ads.rewardedAdIsReady());
        assertFalse(ads.rewardedAdShow(50));
        assertEquals(2, events.size());
        ads.process();
        assertTrue(ads.rewardedAdShow(70));
        assertEquals("ET_AD_REWARDED 70", events.get(2));
    }

    @Test
    public void bannerAwayForTheDaysBought() throws Exception {
        assertEquals(View.VISIBLE, banner().getVisibility());
        long before = System.currentTimeMillis();
        ads.remBanerAd(2);
        assertEquals(View.GONE, banner().getVisibility());
        long until = prefs.getLong(Game.REM_BANNER_AD_TIME, 0);
        // Two days is 172 800 000 ms added to the time of the call, so the stored end must fall
        // between these two bounds.
        assertTrue(until >= before + 2 * DAY && until <= System.currentTimeMillis() + 2 * DAY);
        ads.process();
        assertEquals(View.GONE, banner().getVisibility());
        // An end one second in the past brings the banner back on the next process call.
        prefs.edit().putLong(Game.REM_BANNER_AD_TIME, System.currentTimeMillis() - 1000).commit();
        ads.process();
        assertEquals(View.VISIBLE, banner().getVisibility());
        // A later end, written straight into the preferences, hides the banner again, so process
        // goes by the stored time alone.
        prefs.edit().putLong(Game.REM_BANNER_AD_TIME, System.currentTimeMillis() + DAY).commit();
        ads.process();
        assertEquals(View.GONE, banner().getVisibility());
    }
}
