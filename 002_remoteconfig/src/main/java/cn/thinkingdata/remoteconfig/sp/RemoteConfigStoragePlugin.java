/*
 * For one token and template, creates the storages for fetch time, fetched config, default config
 * and custom bucket ids. All four share one preference file named after the token. Unlike
 * AppConfigStoragePlugin, the storages are built in the constructor and are final, so
 * createStorage has nothing to do. Callers get a storage through its integer key.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

/**
 * Per-token remote config preferences; each storage key also carries the template code so entries
 * for different templates do not collide.
 */
public final class RemoteConfigStoragePlugin extends AbstractStoragePlugin {

    public final LastFetchTimeStorage fetchTimeStorage;
    public final LastFetchConfigStorage fetchConfigStorage;
    public final DefaultConfigStorage defaultConfigStorage;
    public final CustomBucketIdStorage customBucketIdStorage;

    public RemoteConfigStoragePlugin(Context context, String token, String templateCode) {
        super(context, "td.remote.config."+token);
        // Each storage is given the same loader from the base class, so all four read and write
        // the same file.
        this.fetchConfigStorage = new LastFetchConfigStorage(super.storedSharedPrefs, templateCode);
        this.defaultConfigStorage = new DefaultConfigStorage(super.storedSharedPrefs, templateCode);
        this.fetchTimeStorage = new LastFetchTimeStorage(super.storedSharedPrefs, templateCode);
        this.customBucketIdStorage = new CustomBucketIdStorage(super.storedSharedPrefs, templateCode);
    }

    /**
     * Left empty because the final fields are already set before this can run.
     */
    @Override
    public void createStorage(Context context) {

    }

    // Maps the storage type key to its storage
    @Override
    public SharedPreferencesStorage getSharePreferenceStorage(int key) {
        // Unknown keys return null. The key set here (1001, 1002, 1008, 1011) doesn't overlap
        // AppConfigStoragePlugin's.
        switch (key) {
            case 1001: {
                return fetchTimeStorage;
            }
            case 1002: {
                return fetchConfigStorage;
            }
            case 1008: {
                return defaultConfigStorage;
            }
            case 1011: {
                return customBucketIdStorage;
            }
            default: {
                return null;
            }
        }
    }
}
