/*
 * Holds the local user id as one string preference under a fixed key, which reads as empty when
 * unset.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LocalUserIdStorage extends SharedPreferencesStorage<String> {
    public LocalUserIdStorage(Future<SharedPreferences> sharedPrefsLoader) {
        super(sharedPrefsLoader, "local_user_id");
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        // The empty string stands for no stored id, so this never gives null.
        this.data = sharedPreferences.getString(storageKey, "");
    }

    @Override
    public void convertEncryptData(String oldData) {
        // The text is used unchanged.
        this.data = oldData;
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, String dataValue) {
        editor.putString(storageKey, dataValue);
    }
}
