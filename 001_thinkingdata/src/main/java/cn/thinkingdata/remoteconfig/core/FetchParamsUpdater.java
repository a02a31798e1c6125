/*
 * Merges caller-supplied fetch params into the template's extraParams as strings, as a Runnable
 * task, and logs the result.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

//custom fetch params 处理
public final class FetchParamsUpdater implements Runnable {
    public final TemplateConfig config;
    public final JSONObject params;

    public FetchParamsUpdater(TemplateConfig config, JSONObject params) {
        this.config = config;
        this.params = params;
    }

    @Override
    public final void run() {
        if (params != null) {
            try {
                // If the template has no extraParams map, nothing is merged, but the log line
                // still runs.
                HashMap<String, String> extraParams = config.extraParams;
                if (extraParams != null) {
                    Iterator paramsKeys = params.keys();
                    while (paramsKeys.hasNext()) {
                        String key = (String) paramsKeys.next();
                        Object value = params.opt(key);
                        // Keys with a null value are skipped, and an existing key is overwritten.
                        // Example: {"level": 3} stores "level" -> "3".
                        if (value != null) {
                            extraParams.put(key, value.toString());
                        }
                    }
                }
                RemoteConfigLog.infoFormatted("custom fetch params result is %s", config.extraParams);
            } catch (Exception e) {
                // Any exception is only printed; keys merged before it stay in the map.
                e.printStackTrace();
            }
        }
    }
}
