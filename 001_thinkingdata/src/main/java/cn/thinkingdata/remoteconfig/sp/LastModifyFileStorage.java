/*
 * String value under the fixed key 'last_modify_file', one per preferences file; create() returns
 * an empty string.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastModifyFileStorage extends SharedPreferencesStorage<String> {
    public LastModifyFileStorage(Future<SharedPreferences> sp) {
        super(sp, "last_modify_file");
    }

    public final String create() {
        return "";
    }
}
