/*
 * Tests RemoteSettings against an HttpServer on a free local port, which returns the per-test
 * config text for any path and a 3 by 2 red PNG for /icon.png. A system property points
 * RemoteSettings at this server. The fetch helper joins the singleton's receive thread, read by
 * reflection, and reports when no thread was started. Results are checked in default preferences
 * and in a per-path request count, and the singleton is disposed after each test.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.valrevo.app.untangle.GameActivityTest.field;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** RemoteSettings fetching and parsing its config from a local server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

    private HttpServer server;
    /**
     * The body served for every path but /icon.png; tests set it before calling fetch.
     */
    private String config = "";
    /**
     * Counts requests per path; a concurrent map, as the server's handler threads write it while
     * the test thread reads it.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A 3 by 2 all-red PNG, so the stored icon can be checked by size and pixel colour after
        // its Base64 round trip.
        Bitmap icon = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);

        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = path.equals("/icon.png") ? png.toByteArray() : config.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("untangle.config.url", url("/config.txt"));
    }

    @After
    public void tearDown() {
        // Drops the singleton so the next test's getInstance starts a new one.
        RemoteSettings.dispose();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds one item as key|value pairs separated by semicolons, five fields in all, with the
     * icon pointing at this server.
     */
    private String item(String label, String iconName) {
        return "label|" + label + ";icon_url|" + url("/icon.png") + ";icon_name|" + iconName
                + ";bundle_id|org.example.x;kind|game";
    }

    /** Starts RemoteSettings and waits for its fetch; false if it started none. */
    private boolean fetch() throws Exception {
        RemoteSettings settings = RemoteSettings.getInstance(app);
        Thread thread = (Thread) field(settings, "m_rcvThread");
        // A null thread means getInstance started no fetch.
        if (thread == null) return false;
        // Waits at most ten seconds; the next assertion fails if the fetch is still running.
        thread.join(10000);
        assertFalse("fetch still running", thread.isAlive());
        return true;
    }

    private int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    @Test
    public void storesSettingsItemAndIcon() throws Exception {
        // The last fetch was 61 minutes ago, past the one-hour limit, so a fetch starts.
        prefs.edit().putLong("LastGetConfig", System.currentTimeMillis() - 61 * 60 * 1000L).commit();
        // CRLF line ends must parse too; the checks below map key 1 to the version, 2 to the
        // interval, 3 to random, 4 to an item, 5 to the ad type, and 6 and 7 to the interstitial
        // interval and minimum level.
        config = "1=2\r\n2=5\r\n3=true\r\n4=" + item("X", "IconKey") + "\r\n5=1\r\n6=60\r\n7=3\r\n";
        assertTrue(fetch());
        assertEquals(5, prefs.getInt("AdServ_Interval", -1));
        assertTrue(prefs.getBoolean("AdServ_Random", false));
        assertEquals(1, prefs.getInt("AdServ_ItemCount", -1));
        assertEquals("X", prefs.getString("AdServ_0_icon", null));
        assertEquals(url("/icon.png"), prefs.getString("AdServ_0_icon_url", null));
        assertEquals("IconKey", prefs.getString("AdServ_0_icon_name", null));
        assertEquals("org.example.x", prefs.getString("AdServ_0_bundle_id", null));
        assertEquals(1, prefs.getInt("Ad_Type", -1));
        assertEquals(60, prefs.getInt("Ad_Intr_interval", -1));
        assertEquals(3, prefs.getInt("Ad_Intr_min_level", -1));
        assertEquals(2, prefs.getInt("AdServ_Version", -1));
        // The icon is stored as Base64 PNG under its icon_name, and decoding it must give back the
        // 3 by 2 red image.
        byte[] png = Base64.decode(prefs.getString("IconKey", ""), Base64.DEFAULT);
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, icon.getWidth());
        assertEquals(2, icon.getHeight());
        assertEquals(Color.RED, icon.getPixel(1, 1));
    }

    @Test
    public void shortItemIsNotStoredAndKnownVersionFetchesNoIcon() throws Exception {
        // The stored version, 2, equals the config's, so no icon is downloaded.
        prefs.edit().putInt("AdServ_Version", 2).commit();
        // The second item has four fields and no kind, so it is not stored.
        config = "1=2\n2=5\n4=" + item("X", "IconKey") + "\n4=label|Y;icon_url|u;icon_name|Z;bundle_id|b\n";
        assertTrue(fetch());
        assertEquals("X", prefs.getString("AdServ_0_icon", null));
        assertFalse(prefs.contains("AdServ_1_icon"));
        assertFalse(prefs.contains("AdServ_1_bundle_id"));
        assertEquals(0, hits("/icon.png"));
        assertFalse(prefs.contains("IconKey"));
    }

    @Test
    public void fewerThanThreeLinesStoreOnlyAZeroItemCount() throws Exception {
        // A two-line config stores only an item count of 0 and none of its values.
        config = "2=5\n5=1\n";
        assertTrue(fetch());
        assertEquals(0, prefs.getInt("AdServ_ItemCount", -1));
        assertFalse(prefs.contains("AdServ_Interval"));
        assertFalse(prefs.contains("Ad_Type"));
        assertNull(prefs.getString("AdServ_0_icon", null));
    }

    @Test
    public void noFetchWithinAnHourOfTheLast() throws Exception {
        // The last fetch was 59 minutes ago, so nothing is requested and the stored time stays as
        // it was.
        long last = System.currentTimeMillis() - 59 * 60 * 1000L;
        prefs.edit().putLong("LastGetConfig", last).commit();
        config = "1=2\n2=5\n3=true\n";
        assertFalse(fetch());
        assertEquals(last, prefs.getLong("LastGetConfig", 0));
        assertEquals(0, hits("/config.txt"));
        assertFalse(prefs.contains("AdServ_Interval"));
    }
}
