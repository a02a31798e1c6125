/*
 * Saves a long time value for one template under a key that ends in the template code.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

/**
 * Time of the last fetch for one template; 0 means never fetched.
 */
public final class LastFetchTimeStorage extends SharedPreferencesStorage<Long> {
    public LastFetchTimeStorage(Future<SharedPreferences> sharedPrefsLoader, String templateCode) {
        super(sharedPrefsLoader, "last_fetch_time_"+templateCode);
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        try{
            // getLong throws if the key holds a value of another type, such as a string; the catch
            // then falls back to 0.
            this.data = sharedPreferences.getLong(storageKey, 0);
        }catch (Exception e){
            this.data = 0L;
        }
    }

    @Override
    public void convertEncryptData(String oldData) {
        // parseLong reads decimal text, so "42" gives 42. Non-numeric or null text throws
        // NumberFormatException out of this method.
        this.data = Long.parseLong(oldData);
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, Long dataValue) {
        // The Long is unboxed here, so a null argument throws.
        editor.putLong(storageKey, dataValue);
    }
}
