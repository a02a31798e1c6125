/*
 * Adds a delta to a numeric value in the shared ValueStore cache and writes the whole cache back
 * to preferences under td_client_value. It holds the store's lock throughout, so it can't
 * interleave with the other store tasks.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.SharedPrefsHelper;

public final class IncrementTask implements Runnable {
    public final String key;
    public final double delta;
    public final ValueStore store;

    public IncrementTask(ValueStore valueStore, String key, double delta) {
        this.store = valueStore;
        this.key = key;
        this.delta = delta;
    }

    @Override
    public final void run() {
        synchronized (this.store.lock) {
            this.store.loadCache();
            try {
                Object existing = this.store.cache.opt(this.key);
                // Only an existing number is changed; a missing key or a non-numeric value leaves
                // the cache and preferences untouched. The sum is stored as a double, e.g. a
                // stored 3 plus 1.5 becomes 4.5.
                if (existing instanceof Integer
                        || existing instanceof Double
                        || existing instanceof Float
                        || existing instanceof Long) {
                    this.store.cache.put(this.key,
                            this.delta + Double.parseDouble(existing.toString()));
                    SharedPrefsHelper.getInstance()
                            .putValue("td_client_value",
                                    this.store.cache.toString());
                }
            } catch (Exception e) {
            }
        }
    }
}
