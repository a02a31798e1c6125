package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merge client value task
 * <p>
 * Task class to merge new client value JSON into stored client values.
 */
public final class MergeClientValueTask implements Runnable {
    public final ClientValueStore store;
    public final JSONObject json;

    /**
     * Constructor
     * 
     * @param store The ClientValueStore instance
     * @param json JSON object containing the new values to merge
     */
    public MergeClientValueTask(ClientValueStore store, JSONObject json) {
        this.store = store;
        this.json = json;
    }

    /**
     * Merges the new JSON values into the stored values
     */
    @Override
    public void run() {
        // Holding store.lock serialises this task with the other client-value tasks, so one
        // read-modify-write cannot lose another's update.
        synchronized(this.store.lock) {
            this.store.loadFromStorage();
            try {
                // Values from json are merged into store.data in memory; the whole object is then
                // persisted.
                JsonUtils.mergeJson(this.json, this.store.data);
                // Persisting is skipped when the merge throws.
                SharedPrefsManager.getInstance().saveValue("td_client_value", this.store.data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
