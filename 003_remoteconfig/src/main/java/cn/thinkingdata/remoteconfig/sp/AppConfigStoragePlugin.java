/*
 * Holds the per-app account storages (local user id, user id expiry time, last client user id,
 * last account id, last modify file) in one preferences store and returns them by numeric type id.
 * The storages are built in createStorage, not in the constructor, so every field stays null until
 * that runs.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

public final class AppConfigStoragePlugin extends AbstractStoragePlugin {
    public LocalUserIdStorage localUserStorage;
    public UserIdExpiredTimeStorage userIdExpiredTimeStorage;
    public LastClientUserIdStorage lastClientUserIdStorage;
    public LastAccountIdStorage lastAccountIdStorage;
    public LastModifyFileStorage lastModifyFileStorage;

    public AppConfigStoragePlugin(Context context, String appid) {
        // Each app id gets its own store, e.g. app id "a1" uses "td.app.config.a1".
        super(context, "td.app.config." + appid);
    }

    @Override
    public void createStorage(Context context) {
        localUserStorage = new LocalUserIdStorage(storedSharedPrefs);
        userIdExpiredTimeStorage = new UserIdExpiredTimeStorage(storedSharedPrefs);
        lastClientUserIdStorage = new LastClientUserIdStorage(storedSharedPrefs);
        lastAccountIdStorage = new LastAccountIdStorage(storedSharedPrefs);
        lastModifyFileStorage = new LastModifyFileStorage(storedSharedPrefs);
    }

    // maps a storage type id to its storage
    @Override
    public SharedPreferencesStorage getSharePreferenceStorage(int type) {
        // Unknown ids, and known ids before createStorage has run, return null, so callers must
        // check the result; none of these ids overlaps those RemoteConfigStoragePlugin maps.
        SharedPreferencesStorage storage = null;
        switch (type) {
            case 1010:
                storage = localUserStorage;
                break;
            case 1007:
                storage = userIdExpiredTimeStorage;
                break;
            case 1003:
                storage = lastClientUserIdStorage;
                break;
            case 1004:
                storage = lastAccountIdStorage;
                break;
            case 1009:
                storage = lastModifyFileStorage;
                break;
            default:
                break;
        }
        return storage;
    }
}
