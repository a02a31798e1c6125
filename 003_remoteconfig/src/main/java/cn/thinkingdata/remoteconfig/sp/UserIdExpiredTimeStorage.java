/*
 * Long storage under the fixed key "user_id_expired_time"; an absent or unreadable value reads as
 * -1 rather than 0.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class UserIdExpiredTimeStorage extends SharedPreferencesStorage<Long> {
    public UserIdExpiredTimeStorage(Future<SharedPreferences> sharedPrefsFuture) {
        super(sharedPrefsFuture, "user_id_expired_time");
    }

    @Override
    public void loadOldData(SharedPreferences sharedPreferences) {
        try {
            // A stored value of the wrong type makes getLong throw ClassCastException, which the
            // catch also maps to -1.
            data = sharedPreferences.getLong(storageKey, -1);
        }catch (Exception e){
            data = -1L;
        }
    }

    @Override
    public void convertEncryptData(String oldEncryptedData) {
        // Non-numeric text makes parseLong throw NumberFormatException, which is not caught here.
        data = Long.parseLong(oldEncryptedData);
    }

    @Override
    public void saveOldData(SharedPreferences.Editor editor, Long data) {
        editor.putLong(storageKey, data);
    }
}
