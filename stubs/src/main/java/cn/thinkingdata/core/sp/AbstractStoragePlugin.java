/*
 * Stand-in for the core library's AbstractStoragePlugin: opens the SharedPreferences file named
 * by the subclass and reads and writes its storages by int key.
 */
package cn.thinkingdata.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public abstract class AbstractStoragePlugin {
    protected Future<SharedPreferences> storedSharedPrefs;

    public AbstractStoragePlugin(Context context, String name) {
        storedSharedPrefs = CompletableFuture.completedFuture(
                context.getSharedPreferences(name, Context.MODE_PRIVATE));
        createStorage(context);
    }

    public abstract void createStorage(Context context);

    public abstract <T> SharedPreferencesStorage<T> getSharePreferenceStorage(int type);

    public <T> T get(int type) {
        SharedPreferencesStorage<T> storage = getSharePreferenceStorage(type);
        return storage == null ? null : storage.get();
    }

    @SuppressWarnings("unchecked")
    public <T> void save(int type, T value) {
        SharedPreferencesStorage<T> storage = getSharePreferenceStorage(type);
        if (storage != null) {
            storage.put(value);
        }
    }
}
