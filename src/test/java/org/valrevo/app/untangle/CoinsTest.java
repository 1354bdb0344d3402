/*
 * Plays the whole game to check coin spending. On level 20 it removes a node and then a link from
 * 300 coins, then tries again once the coins run short. It also earns coins with a rewarded ad
 * from the coin counter, and buys the banner's removal. Coins are read back from the CoinsCount
 * preference. Each dialog is confirmed by tapping the green button's colour.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

/** Removing a node or a link, coins for a rewarded ad, and removing the banner. */
public class CoinsTest extends GameActivityTest {

    /**
     * The light grey of an unchecked box, found by colour to tick the don't-show-again box.
     */
    static final int CHECKBOX_UNCHECKED = Color.rgb(0xe1, 0xe1, 0xe1);

    private void tapYes() {
        tapColor(getColor(R.color.colorBgButGreen));
        host.run(800);
    }

    @Test
    public void removingANodeAndALinkCostsCoinsAndTooFewCoinsUnchecksTheButton() {
        completed(19);
        prefs().edit().putInt("CoinsCount", 300).commit();
        launch();
        openLevel(20);

        host.tap(0.74f, 0.96f); // remove a node
        tapColor(CHECKBOX_UNCHECKED); // don't show again
        tapYes();
        assertFalse(prefs().getBoolean(Game.MENU_SHOW_DIALOG_REM_VERTEX_HELP, true));
        tapNode(0);
        assertFalse(nodes().get(0).visible);
        // The node cost 150, leaving 150 of the 300.
        assertEquals(150, prefs().getInt("CoinsCount", 0));
        assertTrue(analytics().toString(), analytics().contains(
                "spend_virtual_currency item_name=RemVertex value=150.0 virtual_currency_name=coins"));

        host.tap(0.62f, 0.96f); // remove a link
        tapYes();
        Node node = nodes().get(1);
        // Picks node 1's first neighbour other than node 0, whose links went with it, so the link
        // chosen is still shown.
        int other = node.linksArray().get(0) == 0 ? node.linksArray().get(1) : node.linksArray().get(0);
        tapNode(1);
        tapNode(other);
        int hidden = 0;
        for (Link link : (Iterable<Link>) field(game(), "links")) {
            // Links that touch node 0 are skipped, so only the chosen link may count as hidden.
            if (!link.visible && link.n1 != 0 && link.n2 != 0) {
                hidden++;
                assertTrue((link.n1 == 1 && link.n2 == other) || (link.n2 == 1 && link.n1 == other));
            }
        }
        assertEquals(1, hidden);
        // The link cost 50, taking the coins from 150 to 100.
        assertEquals(100, prefs().getInt("CoinsCount", 0));

        host.tap(0.74f, 0.96f); // 100 coins are too few to remove a node
        assertEquals(getString(R.string.no_coins_dialog_title), field(elements().get(48), "title"));
        // The remove-node control ends unchecked, and no coins are taken.
        assertFalse((boolean) field(elements().get(27), "checked"));
        assertEquals(100, prefs().getInt("CoinsCount", 0));
    }

    @Test
    public void aRewardedAdAddsFiftyCoins() {
        launch();
        host.tap(0.16f, 0.04f); // the coin counter
        tapYes();
        // The ad's 50 coins raise the starting 150 to 200.
        assertEquals(200, prefs().getInt("CoinsCount", 0));
    }

    @Test
    public void theBannerGoesForAHundredCoins() {
        launch();
        AdView banner = GameHost.find(host.activity.getWindow().getDecorView(), AdView.class);
        assertEquals(View.VISIBLE, banner.getVisibility());
        host.tap(0.86f, 0.04f); // remove the banner
        tapYes();
        assertEquals(View.GONE, banner.getVisibility());
        // The banner costs 100 of the starting 150.
        assertEquals(50, prefs().getInt("CoinsCount", 0));
        assertTrue(prefs().getLong(Game.REM_BANNER_AD_TIME, 0) > System.currentTimeMillis());

        host.tap(0.86f, 0.04f); // 50 coins are too few
        assertEquals(getString(R.string.no_coins_dialog_title), field(elements().get(48), "title"));
    }
}
