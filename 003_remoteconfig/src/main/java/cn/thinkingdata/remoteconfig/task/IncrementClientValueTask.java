package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.SharedPrefsManager;

/**
 * Increment client value task
 * <p>
 * Increments a previously stored numeric value by a specified amount.
 * Only works if the existing value is a numeric type.
 */
public final class IncrementClientValueTask implements Runnable {
    public final ClientValueStore store;
    public final String key;
    public final double delta;

    /**
     * Constructor
     * 
     * @param store The ClientValueStore instance
     * @param key The key of the value to increment
     * @param delta The amount to increment the value by
     */
    public IncrementClientValueTask(ClientValueStore store, String key, double delta) {
        this.store = store;
        this.key = key;
        this.delta = delta;
    }

    /**
     * Increments the stored numeric value by the specified delta
     * <p>
     * Only works if the existing value is a numeric type.
     */
    @Override
    public void run() {
        synchronized(this.store.lock) {
            this.store.loadFromStorage();
            try {
                Object previousValue = this.store.data.opt(this.key);
                // Only numeric boxed types are incremented. A missing key, a string or a boolean
                // leaves the data unchanged and nothing is saved.
                if (previousValue instanceof Integer || previousValue instanceof Double || previousValue instanceof Float || previousValue instanceof Long) {
                    // The old value is turned into a double, so the result is stored as a Double.
                    // For example, Integer 3 plus delta 2.0 gives 5.0. Very large longs may lose
                    // precision.
                    double oldValue = Double.parseDouble(previousValue.toString());
                    this.store.data.put(this.key, this.delta + oldValue);
                    SharedPrefsManager.getInstance().saveValue("td_client_value", this.store.data.toString());
                }
            } catch (Exception ignored) {
            }

        }
    }
}
