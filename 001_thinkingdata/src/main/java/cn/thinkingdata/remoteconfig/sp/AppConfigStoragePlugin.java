/*
 * Bundles five per-app values, each a storage created over the base class's storedSharedPrefs in
 * createStorage and returned by integer key from getSharePreferenceStorage. Until createStorage
 * has run, the fields are null, and so is every lookup result.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

/**
 * Per-app SharedPreferences file named "td.app.config." plus the app id, holding user-id and
 * file-tracking values.
 */
public final class AppConfigStoragePlugin extends AbstractStoragePlugin {
    public LocalUserIdStorage localUserIdStorage;
    public UserIdExpiredTimeStorage userIdExpiredTimeStorage;
    public LastClientUserIdStorage lastClientUserIdStorage;
    public LastAccountIdStorage lastAccountIdStorage;
    public LastModifyFileStorage lastModifyFileStorage;

    public AppConfigStoragePlugin(Context context, String appId) {
        super(context, "td.app.config." + appId);
    }

    @Override
    public final void createStorage(Context context) {
        // All five share one SharedPreferences future, so they live in the same file.
        this.localUserIdStorage = new LocalUserIdStorage(super.storedSharedPrefs);
        this.userIdExpiredTimeStorage = new UserIdExpiredTimeStorage(super.storedSharedPrefs);
        this.lastClientUserIdStorage = new LastClientUserIdStorage(super.storedSharedPrefs);
        this.lastAccountIdStorage = new LastAccountIdStorage(super.storedSharedPrefs);
        this.lastModifyFileStorage = new LastModifyFileStorage(super.storedSharedPrefs);
    }

    @Override
    public final <T> SharedPreferencesStorage<T> getSharePreferenceStorage(int key) {
        // The cast is unchecked, so callers must choose T to match the storage: Long for 1007 and
        // String for 1003, 1004, 1009 and 1010. A mismatch shows up as a ClassCastException at the
        // first use of the value.
        switch (key) {
            case 1003:
                return (SharedPreferencesStorage<T>) lastClientUserIdStorage;
            case 1004:
                return (SharedPreferencesStorage<T>) lastAccountIdStorage;
            case 1007:
                return (SharedPreferencesStorage<T>) userIdExpiredTimeStorage;
            case 1009:
                return (SharedPreferencesStorage<T>) lastModifyFileStorage;
            case 1010:
                return (SharedPreferencesStorage<T>) localUserIdStorage;
            default:
                // Keys this plugin does not own return null rather than throwing.
                return null;
        }
    }
}
