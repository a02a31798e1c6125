/*
 * Bundles three per-config storages (last fetched config, default config temp, last fetch time)
 * for one app and config name and returns them by type id. They are built in the constructor and
 * createStorage is empty, so the final fields are set once construction ends.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

public final class RemoteConfigStoragePlugin extends AbstractStoragePlugin {
    public final LastFetchConfigStorage lastFetchConfigStorage;
    public final DefaultConfigTempStorage defaultConfigTempStorage;
    public final LastFetchTimeStorage lastFetchTimeStorage;

    public RemoteConfigStoragePlugin(Context context, String appid, String configName) {
        // All config names of one app share this store; only the keys differ, e.g. app "a1",
        // config "main" keeps "last_fetch_time_main" in "td.remote.config.a1".
        super(context, "td.remote.config." + appid);
        lastFetchConfigStorage = new LastFetchConfigStorage(storedSharedPrefs, configName);
        defaultConfigTempStorage = new DefaultConfigTempStorage(storedSharedPrefs, configName);
        lastFetchTimeStorage = new LastFetchTimeStorage(storedSharedPrefs, configName);
    }

    @Override
    public void createStorage(Context context) {
    }

    // maps a storage type id to its storage
    @Override
    public SharedPreferencesStorage getSharePreferenceStorage(int type) {
        // Unmapped ids return null.
        SharedPreferencesStorage storage = null;
        switch (type) {
            case 1002:
                storage = lastFetchConfigStorage;
                break;
            case 1008:
                storage = defaultConfigTempStorage;
                break;
            case 1001:
                storage = lastFetchTimeStorage;
                break;
            default:
                break;
        }
        return storage;
    }
}
