/*
 * String value under the fixed key 'last_client_user_id', one per preferences file; create()
 * returns an empty string.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastClientUserIdStorage extends SharedPreferencesStorage<String> {
    public LastClientUserIdStorage(Future<SharedPreferences> sp) {
        super(sp, "last_client_user_id");
    }

    public final String create() {
        return "";
    }
}
