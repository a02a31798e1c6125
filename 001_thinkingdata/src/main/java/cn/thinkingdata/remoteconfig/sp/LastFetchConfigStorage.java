/*
 * String value under 'last_fetch_config_' plus the config name, giving each config its own key in
 * the file; create() returns an empty JSON object text.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastFetchConfigStorage extends SharedPreferencesStorage<String> {

    public LastFetchConfigStorage(Future<SharedPreferences> sp, String configName) {
        super(sp, "last_fetch_config_" + configName);
    }

    public final String create() {
        return "{}";
    }
}
