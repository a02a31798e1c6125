/*
 * Long value under 'last_fetch_time_' plus the config name, with load and save overridden to use
 * getLong and putLong directly.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastFetchTimeStorage extends SharedPreferencesStorage<Long> {
    public LastFetchTimeStorage(Future<SharedPreferences> sp, String configName) {
        super(sp, "last_fetch_time_" + configName);
    }

    public final void load(SharedPreferences sp) {
        // An absent key loads as 0.
        this.data = Long.valueOf(sp.getLong(storageKey, 0));
    }

    public final void save(SharedPreferences.Editor e, Long data) {
        // putLong unboxes data, so a null value throws here.
        e.putLong(storageKey, data);
        e.apply();

    }

}
