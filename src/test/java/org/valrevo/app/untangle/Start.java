package org.valrevo.app.untangle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The start: runs GameActivity under Robolectric and plays the script named by -Dscript, one
 * command a line (coordinates are fractions of the screen, times in ms):
 * tap X Y | drag X1 Y1 X2 Y2 [MS] | back | wait MS | shot NAME (saved as target/NAME.png) |
 * restart (the app is closed and started again, its saved data kept) | press TEXT (the showing
 * dialog's button with that text).
 * The log, analytics events included, goes to stdout, with the dialogs, toasts and banner that
 * Android shows beside the game's surface; the run ends when the activity finishes. With
 * -Ddata=FILE the app's saved data (the default shared preferences' XML file) is taken from FILE
 * when it exists and written back to it at the end. Not a test: surefire runs it only when asked
 * for by name (mvn test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void play() throws Exception {
        // Sends the app's log, analytics events included, to stdout.
        ShadowLog.stream = System.out;
        List<String> lines = Files.readAllLines(new File(System.getProperty("script")).toPath());
        String data = System.getProperty("data");
        Application app = RuntimeEnvironment.getApplication();
        // The file the default shared preferences read and write.
        File prefs = new File(app.getDataDir(),
                "shared_prefs/" + PreferenceManager.getDefaultSharedPreferencesName(app) + ".xml");
        // Copied in before the app starts, so its first launch reads this data.
        if (data != null && new File(data).exists()) {
            prefs.getParentFile().mkdirs();
            Files.copy(new File(data).toPath(), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        GameHost host = GameHost.start();
        // Set again after each start, since each start gives a new host.
        host.out = System.out;
        try {
            for (String line : lines) {
                // A blank line leaves w[0] empty and falls to the default.
                String[] w = line.trim().split("\\s+");
                switch (w[0]) {
                    case "tap":
                        host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                        break;
                    case "drag":
                        host.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]),
                                Float.parseFloat(w[4]), w.length > 5 ? Long.parseLong(w[5]) : 500);
                        break;
                    case "back":
                        host.back();
                        break;
                    case "wait":
                        host.run(Long.parseLong(w[1]));
                        break;
                    case "press":
                        // Takes the rest of the line, so a button text may hold spaces.
                        String text = line.trim().substring(w[0].length()).trim();
                        if (!host.press(text)) {
                            System.out.println("no button " + text);
                        }
                        break;
                    case "restart":
                        host.stop();
                        // The preferences file stays on disk, so the new start sees the saved
                        // data.
                        host = GameHost.start();
                        host.out = System.out;
                        break;
                    case "shot":
                        File file = new File("target", w[1] + ".png");
                        host.shot(file);
                        System.out.println("shot " + file.getPath());
                        break;
                    default:
                        break; // blank lines and # comments
                }
                // What the system would open, such as the store or a browser.
                for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
                    System.out.println("started " + intent.getAction() + " " + intent.getData());
                }
                // The script stops here; later lines are not run.
                if (host.activity.isFinishing()) {
                    System.out.println("finished");
                    break;
                }
            }
        } finally {
            // In finally, so a failing command still stops the app and saves the data.
            host.stop();
            if (data != null) {
                PreferenceManager.getDefaultSharedPreferences(app).edit().commit(); // after the pending writes
                // Copied back even when the script failed part-way.
                Files.copy(prefs.toPath(), new File(data).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
