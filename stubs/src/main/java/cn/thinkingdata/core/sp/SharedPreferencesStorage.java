/*
 * Stand-in for the core library's SharedPreferencesStorage: one typed value kept under one key of
 * a SharedPreferences file. Serves both hook sets the parts override: create/load/save (part 001)
 * and loadOldData/convertEncryptData/saveOldData (parts 002, 003). Values are stored plain.
 */
package cn.thinkingdata.core.sp;

import android.content.SharedPreferences;

import java.util.concurrent.Future;

public class SharedPreferencesStorage<T> {
    protected T data;
    protected String storageKey;
    private final Future<SharedPreferences> sharedPreferences;
    private boolean loaded;

    public SharedPreferencesStorage(Future<SharedPreferences> sp, String storageKey) {
        this.sharedPreferences = sp;
        this.storageKey = storageKey;
    }

    /** The value for a missing key. */
    public T create() {
        return null;
    }

    public void load(SharedPreferences sp) {
        loadOldData(sp);
    }

    @SuppressWarnings("unchecked")
    public void loadOldData(SharedPreferences sp) {
        String value = sp.getString(storageKey, null);
        if (value == null) {
            data = create();
        } else {
            convertEncryptData(value);
        }
    }

    @SuppressWarnings("unchecked")
    public void convertEncryptData(String value) {
        data = (T) value;
    }

    public void save(SharedPreferences.Editor editor, T value) {
        saveOldData(editor, value);
    }

    public void saveOldData(SharedPreferences.Editor editor, T value) {
        if (value instanceof Long) {
            editor.putLong(storageKey, (Long) value);
        } else {
            editor.putString(storageKey, value == null ? null : value.toString());
        }
    }

    public synchronized T get() {
        if (!loaded) {
            load(preferences());
            loaded = true;
        }
        return data;
    }

    public synchronized void put(T value) {
        data = value;
        loaded = true;
        SharedPreferences.Editor editor = preferences().edit();
        save(editor, value);
        editor.apply();
    }

    private SharedPreferences preferences() {
        try {
            return sharedPreferences.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
