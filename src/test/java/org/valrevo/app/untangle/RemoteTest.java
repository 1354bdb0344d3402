/*
 * Tests the running game against a local config server that serves one fixed config with a single
 * game item and the app's own icon resource. After launch, the fetched values and icon are awaited
 * in preferences, and a relaunch within the hour must send no second config request. The More
 * games element is hidden until a fetch has stored an item. Tapping it starts a store intent for
 * that item; when no activity can be opened, it shows a failure toast.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** More games and remote settings, against a config server on this machine. */
public class RemoteTest extends GameActivityTest {

    private HttpServer server;
    /**
     * Counts only config requests, which the once-an-hour check reads.
     */
    private final AtomicInteger configRequests = new AtomicInteger();

    /**
     * Registers a handler that answers the exact path with a fixed body and counts requests to
     * .txt paths.
     */
    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            if (path.endsWith(".txt")) {
                configRequests.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Before
    public void startConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        // Version 3, interval 0, random on, one item, ad type 2, interstitial interval 90 and
        // minimum level 4, which the test checks back.
        serve("/config.txt", ("1=3\n2=0\n3=true\n"
                + "4=label|Balls;icon_url|" + address + "/icon.png;icon_name|BallsIcon;bundle_id|org.example.balls;kind|game\n"
                + "5=2\n6=90\n7=4\n").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        // The served icon is the bytes of the app's bbbp_icon resource.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.bbbp_icon)) {
            in.transferTo(icon);
        }
        serve("/icon.png", icon.toByteArray());
        server.start();
        System.setProperty("untangle.config.url", address + "/config.txt");
    }

    @After
    public void stopConfigServer() {
        server.stop(0);
    }

    private void awaitFetch() {
        // Waits until the served version 3 appears in preferences.
        await("the remote settings", () -> prefs().getInt("AdServ_Version", -1) == 3);
    }

    @Test
    public void launchStoresTheRemoteSettingsAndTheIconAtMostHourly() {
        launch();
        awaitFetch();
        assertEquals(0, prefs().getInt("AdServ_Interval", -2));
        assertTrue(prefs().getBoolean("AdServ_Random", false));
        assertEquals(1, prefs().getInt("AdServ_ItemCount", 0));
        assertEquals("org.example.balls", prefs().getString("AdServ_0_bundle_id", ""));
        assertEquals("BallsIcon", prefs().getString("AdServ_0_icon_name", ""));
        assertEquals(2, prefs().getInt("Ad_Type", 0));
        assertEquals(90, prefs().getInt("Ad_Intr_interval", 0));
        assertEquals(4, prefs().getInt("Ad_Intr_min_level", 0));
        assertFalse(prefs().getString("BallsIcon", "").isEmpty());

        host.stop();
        launch();
        // The second launch falls within the hour of the first fetch, so the server still counts
        // one request.
        assertEquals("one fetch an hour", 1, configRequests.get());
    }

    @Test
    public void moreGamesShowsAfterAFetchAndOpensTheStoreElseTellsSo() {
        launch();
        // Before any fetch has stored an item, the More games element is hidden.
        assertFalse(elements().get(47).isVisible());
        awaitFetch();
        host.stop();

        // The element is shown on a launch that starts with the item and its icon data already
        // stored.
        launch();
        assertTrue(elements().get(47).isVisible());
        assertFalse(((String) field(elements().get(47), "m_iconData")).isEmpty());
        host.tap(0.555f, 0.04f); // More games
        Intent store = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("market://details?id=org.example.balls", store.getData().toString());
        assertTrue(analytics().contains("click_more_games"));

        // Makes startActivity fail when no activity resolves the intent, so the next tap takes the
        // failure path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing opens either address
        host.tap(0.555f, 0.04f);
        assertEquals(getString(R.string.get_free_money_fail_dialog_title), ShadowToast.getTextOfLatestToast());
    }
}
