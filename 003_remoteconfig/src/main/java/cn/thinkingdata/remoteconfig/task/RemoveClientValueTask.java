package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.SharedPrefsManager;

/**
 * Remove client value task
 * <p>
 * Removes a specific key-value pair from the stored client values.
 */
public final class RemoveClientValueTask implements Runnable {
    public final ClientValueStore store;
    public final String key;

    /**
     * Constructor
     * 
     * @param store The ClientValueStore instance
     * @param key The key to remove from the client values
     */
    public RemoveClientValueTask(ClientValueStore store, String key) {
        this.store = store;
        this.key = key;
    }

    @Override
    public void run() {
        // Same lock as the other client-value tasks. Removing a key that is absent still rewrites
        // the stored value.
        synchronized(this.store.lock) {
            this.store.loadFromStorage();
            this.store.data.remove(this.key);
            SharedPrefsManager.getInstance().saveValue("td_client_value", this.store.data.toString());
        }
    }

}
