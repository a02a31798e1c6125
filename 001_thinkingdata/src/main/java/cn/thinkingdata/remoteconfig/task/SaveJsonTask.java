/*
 * Merges a JSON object into the shared ValueStore cache and persists the whole cache under
 * td_client_value. It holds the store's lock across the load, the merge and the write.
 */
package cn.thinkingdata.remoteconfig.task;

import org.json.JSONException;
import org.json.JSONObject;

import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsHelper;

public final class SaveJsonTask implements Runnable {
    public final ValueStore store;
    public final JSONObject json;

    public SaveJsonTask(ValueStore valueStore, JSONObject json) {
        this.store = valueStore;
        this.json = json;
    }

    @Override
    public final void run() {
        synchronized (this.store.lock) {
            this.store.loadCache();
            try {
                // If the merge throws a JSONException, the preferences write is skipped and only
                // the stack trace is printed.
                JsonUtils.copyInto(this.json, this.store.cache);
                SharedPrefsHelper.getInstance().putValue("td_client_value", this.store.cache.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
