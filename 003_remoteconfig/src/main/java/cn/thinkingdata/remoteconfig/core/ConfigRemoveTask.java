package cn.thinkingdata.remoteconfig.core;

/**
 * Custom parameter removal task (remove single key from custom pull parameters)
 */
public final class ConfigRemoveTask implements Runnable {
    public final RemoteConfigController config;
    public final String key;

    /**
     * Construct custom parameter removal task
     *
     * @param config Remote configuration controller
     * @param key    Parameter key to remove
     */
    public ConfigRemoveTask(RemoteConfigController config, String key) {
        this.config = config;
        this.key = key;
    }

    @Override
    public void run() {
        // Checked first so remove is never called with a null key.
        if (key == null) {
            // A null key is ignored
            return;
        }
        // Only affects later requests; nothing is refetched here.
        config.customFetchParams.remove(key);
    }
}
