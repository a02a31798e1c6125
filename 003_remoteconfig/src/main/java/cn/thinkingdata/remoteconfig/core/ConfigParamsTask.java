package cn.thinkingdata.remoteconfig.core;

import org.json.JSONObject;

/**
 * Custom pull parameter task: merges the new parameters into the existing custom fetch parameters
 */
public final class ConfigParamsTask implements Runnable {
    public final RemoteConfigController config;
    public final JSONObject params;

    /**
     * Construct custom parameter merging task
     *
     * @param config Remote configuration controller
     * @param params New parameters to be merged
     */
    public ConfigParamsTask(RemoteConfigController config, JSONObject params) {
        this.config = config;
        this.params = params;
    }

    @Override
    public void run() {
        // Merge rather than replace, so keys set by earlier calls survive unless overwritten.
        config.mergeCustomFetchParams(params);
    }
}
