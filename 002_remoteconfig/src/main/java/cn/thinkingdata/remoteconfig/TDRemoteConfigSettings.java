/*
 * Settings object passed to init. Beyond the inherited app id, server URL, mode and template code,
 * it holds custom fetch params, custom bucket ids and a fetch task, each reachable through a plain
 * getter and setter.
 */
package cn.thinkingdata.remoteconfig;

import cn.thinkingdata.remoteconfig.core.TDRemoteConfigSettingsParent;
import cn.thinkingdata.remoteconfig.task.TDTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TDRemoteConfigSettings extends TDRemoteConfigSettingsParent {
    /**
     * Both collections start empty rather than null. The setters store the given reference as is,
     * so passing null replaces that empty default.
     */
    private Map<String, String> customBucketId = new HashMap<>();
    private JSONObject customFetchParams = new JSONObject();
    private TDTask fetchTask;

    public enum TDRemoteConfigMode {
        NORMAL,
        DEBUG
    }

    public void setCustomFetchParams(JSONObject params) {
        this.customFetchParams = params;
    }

    public JSONObject getCustomFetchParams() {
        return this.customFetchParams;
    }

    public void setCustomBucketId(Map<String, String> bucketId) {
        this.customBucketId = bucketId;
    }

    public Map<String, String> getCustomBucketId() {
        return this.customBucketId;
    }

    public void setFetchTask(TDTask fetchTask) {
        this.fetchTask = fetchTask;
    }

    public TDTask getFetchTask() {
        return this.fetchTask;
    }
}
