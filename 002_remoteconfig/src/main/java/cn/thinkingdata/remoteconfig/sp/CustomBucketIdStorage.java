package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

/**
 * Custom bucket id text saved under a key that includes the template code; it starts as "{}" when
 * missing.
 */
public final class CustomBucketIdStorage extends SharedPreferencesStorage<String> {
    public CustomBucketIdStorage(Future<SharedPreferences> sharedPrefsLoader, String templateCode) {
        super(sharedPrefsLoader, "custom_bucket_id_"+templateCode);
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        // The "{}" default lets later readers parse it as an empty JSON object.
        this.data = sharedPreferences.getString(storageKey, "{}");
    }

    @Override
    public void convertEncryptData(String oldData) {
        this.data = oldData;
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, String dataValue) {
        editor.putString(storageKey, dataValue);
    }
}
