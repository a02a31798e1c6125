package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;

import org.json.JSONObject;

/**
 * A small app using the SDK: turns the log on, inits with the app id and server URL it is given,
 * sets defaults, registers a fetch listener, fetches, and shows what getData() reads.
 */
public class MainActivity extends Activity {
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_SERVER_URL = "serverUrl";

    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);

        TDRemoteConfig.enableLog(true);
        // Either extra is null if the activity is started without it.
        TDRemoteConfig.init(this, getIntent().getStringExtra(EXTRA_APP_ID), getIntent().getStringExtra(EXTRA_SERVER_URL));
        // JSONObject.put declares JSONException. With these fixed keys and string values it is not
        // expected to throw.
        try {
            TDRemoteConfig.setDefaultValues(new JSONObject()
                    .put("welcome", "Hello from the defaults")
                    .put("theme", "dark (only in the defaults)"));
        } catch (Exception ignored) {
        }
        // The listener is registered before fetch() so that no result is missed. It redraws the
        // screen on each result.
        TDRemoteConfig.addConfigFetchListener(result -> show());
        TDRemoteConfig.fetch();
        // Draws a first screen at once, before any fetch result arrives.
        show();
    }

    private void show() {
        // A TDObject walks its path in place, so each value is read from a fresh getData().
        text.setText("SDK " + TDRemoteConfig.getSDKVersion()
                + "\nwelcome = " + TDRemoteConfig.getData().get("welcome").stringValue()
                + "\ntheme = " + TDRemoteConfig.getData().get("theme").stringValue()
                + "\nlevel.max = " + TDRemoteConfig.getData().get("level").get("max").longValue()
                + "\nlevel.names[1] = " + TDRemoteConfig.getData().get("level").get("names").get(1).stringValue()
                + "\nlaunch_date = " + TDRemoteConfig.getData().get("launch_date").configValue());
    }

    /**
     * Launcher polls this text for the expected welcome.
     */
    public CharSequence screenText() {
        return text.getText();
    }
}
