/*
 * Saves one template's default config as text in shared preferences, under a key ending in the
 * template code.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

/**
 * Default config JSON text for one template, read as "{}" when nothing has been stored.
 */
public final class DefaultConfigStorage extends SharedPreferencesStorage<String> {
    public DefaultConfigStorage(Future<SharedPreferences> sharedPrefsLoader, String templateCode) {
        super(sharedPrefsLoader, "default_config_temp_" + templateCode);
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        // A missing entry yields "{}", which parses as an empty JSON object.
        this.data = sharedPreferences.getString(storageKey, "{}");
    }

    @Override
    public void convertEncryptData(String oldData) {
        // The text is kept exactly as given, with no parsing or conversion.
        this.data = oldData;
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, String dataValue) {
        // Writes only to the editor; committing or applying it is up to the caller.
        editor.putString(storageKey, dataValue);
    }
}
