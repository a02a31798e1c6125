/*
 * String value kept under 'default_config_temp_' plus the config name, so each config name gets
 * its own key; create() returns an empty JSON object text.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class DefaultConfigTempStorage extends SharedPreferencesStorage<String> {
    public DefaultConfigTempStorage(Future<SharedPreferences> sp, String configName) {
        super(sp, "default_config_temp_" + configName);
    }

    public final String create() {
        return "{}";
    }
}
