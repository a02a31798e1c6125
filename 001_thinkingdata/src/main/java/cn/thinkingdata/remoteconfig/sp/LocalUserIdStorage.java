/*
 * String value under the fixed key 'local_user_id', with load and save overridden to use getString
 * and putString directly.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LocalUserIdStorage extends SharedPreferencesStorage<String> {
    public LocalUserIdStorage(Future<SharedPreferences> sp) {
        super(sp, "local_user_id");
    }

    public final void load(SharedPreferences sharedPreferences) {
        // An absent key loads as an empty string.
        this.data = sharedPreferences.getString(storageKey, "");
    }

    public final void save(SharedPreferences.Editor editor, String data) {
        editor.putString(storageKey, data);
        // apply queues the disk write, so save returns before it finishes.
        editor.apply();
    }

}
