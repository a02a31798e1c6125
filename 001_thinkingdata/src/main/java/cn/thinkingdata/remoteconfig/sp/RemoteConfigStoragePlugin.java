/*
 * Holds three values per config name in a file named 'td.remote.config.' plus the app key. They
 * are returned by integer key: 1001 for fetch time, 1002 for the fetched config and 1008 for the
 * default-config temp value.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

public final class RemoteConfigStoragePlugin extends AbstractStoragePlugin {
    public LastFetchConfigStorage lastFetchConfigStorage;
    public DefaultConfigTempStorage defaultConfigTempStorage;
    public LastFetchTimeStorage lastFetchTimeStorage;

    public RemoteConfigStoragePlugin(Context context, String ak, String configName) {
        super(context, "td.remote.config." + ak);
        // The storages are built here rather than in createStorage because their keys need
        // configName.
        this.initStorages(configName);
    }

    public final <T> SharedPreferencesStorage<T> getSharePreferenceStorage(int key) {
        switch (key) {
            case 1002:
                return (SharedPreferencesStorage<T>) lastFetchConfigStorage;
            case 1001:
                // 1001 holds a Long, so T must be Long for this key.
                return (SharedPreferencesStorage<T>) lastFetchTimeStorage;
            case 1008:
                return (SharedPreferencesStorage<T>) defaultConfigTempStorage;
            default:
                // Any other key gives null.
                return null;
        }
    }

    /**
     * Calling this again swaps in storages for another config name within the same file.
     */
    public final void initStorages(String configName) {
        this.lastFetchConfigStorage = new LastFetchConfigStorage(super.storedSharedPrefs, configName);
        this.defaultConfigTempStorage = new DefaultConfigTempStorage(super.storedSharedPrefs, configName);
        this.lastFetchTimeStorage = new LastFetchTimeStorage(super.storedSharedPrefs, configName);
    }

    public final void createStorage(Context context) {
    }
}
