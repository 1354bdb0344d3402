/*
 * Launches the whole game and checks where the banner sits in the surface layout, and that
 * finishing a level stores an interstitial time.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

/** Ads: the banner's place and the interstitial after a level. */
public class AdsTest extends GameActivityTest {

    private int bannerIndex() {
        ViewGroup layout = host.activity.findViewById(R.id.lsurface);
        AdView banner = GameHost.find(layout, AdView.class);
        // Gives -1 when no AdView is there, so a missing banner fails on the index.
        return banner == null ? -1 : layout.indexOfChild(banner);
    }

    @Test
    public void theBannerSitsBelowTheGameOnANewInstallAndAboveItOnAnOldOne() {
        launch();
        assertEquals(1, bannerIndex());
        host.stop();

        // Only a stored VERSION_INFO is left, which should make the next start count as an old
        // install.
        prefs().edit().clear().putString(Game.VERSION_INFO, "1").commit();
        launch();
        assertEquals(0, bannerIndex());
    }

    @Test
    public void anInterstitialFollowsTheEndOfALevel() {
        launch();
        openLevel(1);
        assertEquals(0, prefs().getLong(Game.SHOW_AD_TIME, 0));
        solve();
        // The time must be within a minute of now, so the show happened in this test.
        assertTrue(System.currentTimeMillis() - prefs().getLong(Game.SHOW_AD_TIME, 0) < 60000);
    }
}
