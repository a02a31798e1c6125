/*
 * String storage under the fixed key "last_client_user_id"; an absent key reads as the empty
 * string.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastClientUserIdStorage extends SharedPreferencesStorage<String> {
    public LastClientUserIdStorage(Future<SharedPreferences> sharedPrefsFuture) {
        super(sharedPrefsFuture, "last_client_user_id");
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        // With no app suffix in the key, each app's value is kept apart by the per-app store
        // AppConfigStoragePlugin opens.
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
