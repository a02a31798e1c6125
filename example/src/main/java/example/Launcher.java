/*
 * Runs the single test method through JUnit so that RobolectricTestRunner builds the Android
 * environment, then maps the result to the exit code. The test serves the file's template for its
 * app id and starts the activity pointed at that server. It then idles the main looper, so posted
 * callbacks run, until the screen shows the template's welcome value or 15 seconds pass.
 */
package example;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.ConfigServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in config server on a free port with config.json, then starts MainActivity
 * under Robolectric with that server's URL, waits for the fetch and prints the screen's text.
 * JUnit is only the way into Robolectric here: nothing is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // Request.method runs only run, under the class's @RunWith runner.
        Result result = new JUnitCore().run(Request.method(Launcher.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.Test
    public void run() throws Exception {
        // Path from the example.config system property, else config.json; the file needs appId and
        // template.config.welcome, or getString throws.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example.config", "config.json"))), StandardCharsets.UTF_8));
        String appId = file.getString("appId");
        try (ConfigServer server = new ConfigServer(0)) {
            server.setTemplate(appId, "default", file.getJSONObject("template"));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra(MainActivity.EXTRA_APP_ID, appId)
                    .putExtra(MainActivity.EXTRA_SERVER_URL, server.url());
            // setup() drives create, start and resume, so onCreate's init and fetch start here.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            String expected = file.getJSONObject("template").getJSONObject("config").getString("welcome");
            long end = System.currentTimeMillis() + 15000;
            do {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            } while (!controller.get().screenText().toString().contains(expected) && System.currentTimeMillis() < end);
            System.out.println("---- screen (" + server.url() + ") ----");
            System.out.println(controller.get().screenText());
            System.out.println("----");
        }
    }
}
