package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigCore;

/**
 * Single configuration task
 */
public final class SingleConfigRefreshTask implements Runnable {

    public final ConfigKey config;

    /**
     * Constructor
     * 
     * @param config The configuration key to refresh
     */
    public SingleConfigRefreshTask(ConfigKey config) {
        this.config = config;
    }

    /**
     * Executes the refresh for a single configuration
     * <p>
     * Retrieves the RemoteConfigCore instance for the application ID in the
     * configuration key and triggers a fetch operation for the specific configuration.
     */
    @Override
    public void run() {
        // A message whose obj was null ends up here and is ignored.
        if (config == null) {
            return;
        }
        RemoteConfigCore core = RemoteConfigCore.getInstance(config.appId);
        if (core == null) {
            return;
        }
        core.fetchConfig(this.config.templateCode, 1, true);
    }
}
