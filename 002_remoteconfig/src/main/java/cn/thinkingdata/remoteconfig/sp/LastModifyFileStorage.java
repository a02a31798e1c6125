/*
 * Holds one string preference under the fixed key last_modify_file, which reads as empty when
 * unset.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastModifyFileStorage extends SharedPreferencesStorage<String> {
    public LastModifyFileStorage(Future<SharedPreferences> sharedPrefsLoader) {
        super(sharedPrefsLoader, "last_modify_file");
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        // A missing entry becomes the empty string rather than null.
        this.data = sharedPreferences.getString(storageKey, "");
    }

    @Override
    public void convertEncryptData(String oldData) {
        // The text is stored as given, without conversion.
        this.data = oldData;
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, String dataValue) {
        editor.putString(storageKey, dataValue);
    }
}
