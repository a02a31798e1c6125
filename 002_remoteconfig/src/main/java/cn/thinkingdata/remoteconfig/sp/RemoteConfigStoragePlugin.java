package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

/**
 * Per-token remote config preferences; each storage key also carries the md5 so entries for
 * different md5 values do not collide.
 */
public final class RemoteConfigStoragePlugin extends AbstractStoragePlugin {

    public final LastFetchTimeStorage fetchTimeStorage;
    public final LastFetchConfigStorage fetchConfigStorage;
    public final DefaultConfigStorage defaultConfigStorage;
    public final CustomBucketIdStorage customBucketIdStorage;

    /**
     * Storages are built in the constructor, which is why createStorage has nothing to do.
     */
    public RemoteConfigStoragePlugin(Context context, String token, String md5) {
        super(context, "td.remote.config."+token);
        this.fetchConfigStorage = new LastFetchConfigStorage(super.storedSharedPrefs, md5);
        this.defaultConfigStorage = new DefaultConfigStorage(super.storedSharedPrefs, md5);
        this.fetchTimeStorage = new LastFetchTimeStorage(super.storedSharedPrefs, md5);
        this.customBucketIdStorage = new CustomBucketIdStorage(super.storedSharedPrefs, md5);
    }

    @Override
    public void createStorage(Context context) {

    }

    // Maps the storage type key to its storage
    @Override
    public SharedPreferencesStorage getSharePreferenceStorage(int key) {
        // Keys not listed return null; these keys are distinct from those of
        // AppConfigStoragePlugin.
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
