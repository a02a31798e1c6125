/*
 * Long storage keyed "last_fetch_time_" plus the config name; an absent or unreadable value reads
 * as 0.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastFetchTimeStorage extends SharedPreferencesStorage<Long> {
    public LastFetchTimeStorage(Future<SharedPreferences> sharedPrefsFuture, String configName) {
        super(sharedPrefsFuture, "last_fetch_time_" + configName);
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        try {
            // getLong throws ClassCastException when the key holds a non-long value, and the catch
            // turns that into 0 too.
            data = sharedPreferences.getLong(storageKey, 0);
        }catch (Exception e){
            data = 0L;
        }
    }

    @Override
    public void convertEncryptData(String oldEncryptedData) {
        // parseLong throws NumberFormatException for non-numeric text such as "abc"; nothing here
        // catches it.
        data = Long.parseLong(oldEncryptedData);
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, Long data) {
        editor.putLong(storageKey, data);
    }
}
