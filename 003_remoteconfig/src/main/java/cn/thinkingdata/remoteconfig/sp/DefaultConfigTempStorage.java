/*
 * String storage keyed "default_config_temp_" plus the config name; an absent key reads as the
 * empty JSON object text "{}".
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class DefaultConfigTempStorage extends SharedPreferencesStorage<String> {
    public DefaultConfigTempStorage(Future<SharedPreferences> sharedPrefsFuture, String configName) {
        super(sharedPrefsFuture, "default_config_temp_" + configName);
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        data = sharedPreferences.getString(storageKey, "{}");
    }

    @Override
    public void convertEncryptData(String oldEncryptedData) {
        // The string is taken as is, with no parsing.
        data = oldEncryptedData;
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, String data) {
        editor.putString(storageKey, data);
    }
}
