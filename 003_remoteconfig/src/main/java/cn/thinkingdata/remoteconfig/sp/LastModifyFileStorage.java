/*
 * String storage under the fixed key "last_modify_file"; an absent key reads as the empty string.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastModifyFileStorage extends SharedPreferencesStorage<String> {
    public LastModifyFileStorage(Future<SharedPreferences> sharedPrefsFuture) {
        super(sharedPrefsFuture, "last_modify_file");
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        // The key carries no app suffix, so separation between apps rests on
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
