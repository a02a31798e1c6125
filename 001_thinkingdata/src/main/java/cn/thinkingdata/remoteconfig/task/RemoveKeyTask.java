/*
 * Under the store's lock, loads the cache if needed, removes one key and rewrites the whole cache
 * to preferences under td_client_value. Removing an absent key still rewrites the stored JSON.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.SharedPrefsHelper;

public final class RemoveKeyTask implements Runnable {
    public final ValueStore store;
    public final String key;

    public RemoveKeyTask(ValueStore valueStore, String key) {
        this.store = valueStore;
        this.key = key;
    }

    @Override
    public final void run() {
        synchronized (this.store.lock) {
            this.store.loadCache();
            this.store.cache.remove(this.key);
            SharedPrefsHelper.getInstance().putValue("td_client_value", this.store.cache.toString());
        }
    }
}
