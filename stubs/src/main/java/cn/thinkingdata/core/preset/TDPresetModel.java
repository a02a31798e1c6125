/*
 * Stand-in for the core library's TDPresetModel: the device and app properties the analytics SDK
 * presets, read from the device and the package.
 */
package cn.thinkingdata.core.preset;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TDPresetModel {
    private static final Map<Context, TDPresetModel> INSTANCES = new HashMap<>();
    private final Context context;
    private String deviceId;

    private TDPresetModel(Context context) {
        this.context = context;
    }

    public static synchronized TDPresetModel getInstance(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        TDPresetModel model = INSTANCES.get(app);
        if (model == null) {
            model = new TDPresetModel(app);
            INSTANCES.put(app, model);
        }
        return model;
    }

    public synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
            }
        }
        return deviceId;
    }

    public Map<String, Object> getPresetProperties() {
        Map<String, Object> props = new HashMap<>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        props.put("#carrier", tm == null ? "" : tm.getNetworkOperatorName());
        props.put("#os", "Android");
        props.put("#bundle_id", context.getPackageName());
        props.put("#device_model", Build.MODEL);
        props.put("#system_language", Locale.getDefault().getLanguage());
        props.put("#simulator", Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("robolectric"));
        props.put("#manufacturer", Build.MANUFACTURER);
        props.put("#os_version", Build.VERSION.RELEASE);
        try {
            props.put("#app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            props.put("#app_version", "");
        }
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        props.put("#device_type", size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Phone");
        return props;
    }

    public String getCurrentNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NULL";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : info.getTypeName();
    }
}
