/*
 * Keeps the last account id as a string preference under one fixed key, so each preference file
 * holds a single value.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastAccountIdStorage extends SharedPreferencesStorage<String> {

    public LastAccountIdStorage(Future<SharedPreferences> sharedPrefsLoader) {
        super(sharedPrefsLoader, "last_account_id");
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        // The default is the empty string, not null, when nothing has been saved.
        this.data = sharedPreferences.getString(storageKey, "");
    }

    @Override
    public void convertEncryptData(String oldData) {
        // The text is used as is; no decoding happens here.
        this.data = oldData;
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, String dataValue) {
        editor.putString(storageKey, dataValue);
    }
}
