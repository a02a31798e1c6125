/*
 * Long value under the fixed key 'user_id_expired_time', with load and save overridden to use
 * getLong and putLong directly.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class UserIdExpiredTimeStorage extends SharedPreferencesStorage<Long> {
    public UserIdExpiredTimeStorage(Future<SharedPreferences> future) {
        super(future, "user_id_expired_time");
    }

    public final void load(SharedPreferences sharedPreferences) {
        // An absent key loads as -1.
        this.data = Long.valueOf(sharedPreferences.getLong(storageKey, -1));
    }

    /**
     * data must not be null; longValue() throws on null.
     */
    public final void save(SharedPreferences.Editor editor, Long data) {
        editor.putLong(storageKey, data.longValue());
        // apply queues the write asynchronously, and this method does not update the in-memory
        // value.
        editor.apply();
    }

}
