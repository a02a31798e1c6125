/*
 * Saves the most recently fetched config for one template as JSON text, keyed by the template code
 * so templates don't overwrite each other.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

/**
 * Last fetched config JSON text for one template, read as "{}" when absent.
 */
public final class LastFetchConfigStorage extends SharedPreferencesStorage<String> {

    public LastFetchConfigStorage(Future<SharedPreferences> sharedPrefsLoader, String templateCode) {
        super(sharedPrefsLoader, "last_fetch_config_"+templateCode);
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        // The default "{}" lets the text go straight into a JSON parser before any fetch has
        // happened.
        this.data = sharedPreferences.getString(storageKey, "{}");
    }

    @Override
    public void convertEncryptData(String oldData) {
        // The text passes through unchanged.
        this.data = oldData;
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, String dataValue) {
        editor.putString(storageKey, dataValue);
    }
}
