/*
 * Stores one long preference under the fixed key user_id_expired_time, which reads as -1 when
 * unset.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class UserIdExpiredTimeStorage extends SharedPreferencesStorage<Long> {
    public UserIdExpiredTimeStorage(Future<SharedPreferences> sharedPrefsLoader) {
        super(sharedPrefsLoader, "user_id_expired_time");
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        try{
            // -1 marks an unset value, and a stored non-long value also falls back to -1 through
            // the catch.
            this.data = sharedPreferences.getLong(storageKey, -1);
        }catch (Exception e){
            this.data = -1L;
        }
    }

    @Override
    public void convertEncryptData(String oldData) {
        // Parses decimal text, so "300" gives 300. Invalid or null text throws
        // NumberFormatException.
        this.data = Long.parseLong(oldData);
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, Long dataValue) {
        // Unboxing the Long means a null argument throws here.
        editor.putLong(storageKey, dataValue);
    }
}
