/*
 * Groups the per-token preference storages for user and account ids, the user id expiry time and
 * the last modified file value, and returns one of them for an integer key. The base class gets a
 * preference file named after the token. createStorage then builds each storage over the shared
 * preference loader.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

public final class AppConfigStoragePlugin extends AbstractStoragePlugin {

    public LocalUserIdStorage localUserIdStorage;
    public UserIdExpiredTimeStorage userIdExpiredTimeStorage;
    public LastClientUserIdStorage lastClientUserIdStorage;
    public LastAccountIdStorage lastAccountIdStorage;
    public LastModifyFileStorage lastModifyFileStorage;

    public AppConfigStoragePlugin(String token, Context context) {
        super(context, "td.app.config." + token);
    }

    @Override
    public void createStorage(Context context) {
        // All five fields stay null until this runs, so a lookup before then returns null even for
        // a known key.
        localUserIdStorage = new LocalUserIdStorage(super.storedSharedPrefs);
        userIdExpiredTimeStorage = new UserIdExpiredTimeStorage(super.storedSharedPrefs);
        lastClientUserIdStorage = new LastClientUserIdStorage(super.storedSharedPrefs);
        lastAccountIdStorage = new LastAccountIdStorage(super.storedSharedPrefs);
        lastModifyFileStorage = new LastModifyFileStorage(super.storedSharedPrefs);
    }

    // Maps the storage type key to its storage
    @Override
    public SharedPreferencesStorage getSharePreferenceStorage(int key) {
        // Unknown keys return null, so callers must check the result. None of these keys overlap
        // those used by RemoteConfigStoragePlugin.
        switch (key) {
            case 1010: {
                return localUserIdStorage;
            }
            case 1007: {
                return userIdExpiredTimeStorage;
            }
            case 1003: {
                return lastClientUserIdStorage;
            }
            case 1004: {
                return lastAccountIdStorage;
            }
            case 1009: {
                return lastModifyFileStorage;
            }
            default: {
                return null;
            }
        }
    }
}
