/*
 * String value under the fixed key 'last_account_id', one per preferences file; create() returns
 * an empty string.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastAccountIdStorage extends SharedPreferencesStorage<String> {
    public LastAccountIdStorage(Future<SharedPreferences> sp) {
        super(sp, "last_account_id");
    }

    public final String create() {
        return "";
    }
}
