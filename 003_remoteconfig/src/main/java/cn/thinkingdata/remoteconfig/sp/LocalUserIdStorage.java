/*
 * String storage under the fixed key "local_user_id"; an absent key reads as the empty string.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LocalUserIdStorage extends SharedPreferencesStorage<String> {
    public LocalUserIdStorage(Future<SharedPreferences> sharedPrefsFuture) {
        super(sharedPrefsFuture, "local_user_id");
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        // Without an app suffix in the key, each app keeps its own value only through
        // AppConfigStoragePlugin's per-app store.
        data = sharedPreferences.getString(storageKey, "");
    }

    @Override
    public void convertEncryptData(String oldEncryptedData) {
        data = oldEncryptedData;
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, String data) {
        editor.putString(storageKey, data);
    }
}
