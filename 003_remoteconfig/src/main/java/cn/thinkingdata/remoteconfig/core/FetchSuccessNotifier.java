package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;

import org.json.JSONObject;

/**
 * Pull success result notification task (call onFetchSuccess when configuration pull is successful)
 */
public final class FetchSuccessNotifier implements Runnable {
    public final JSONObject params;
    public final RemoteConfigController config;

    /**
     * Construct pull success result notification task
     *
     * @param config 远程配置控制器
     * @param params Pulled configuration content
     */
    public FetchSuccessNotifier(RemoteConfigController config, JSONObject params) {
        this.config = config;
        this.params = params;
    }

    @Override
    public void run() {
        // Locked on the listener list so it cannot change while listeners are called; listeners
        // run while the lock is held.
        synchronized (config.fetchListeners) {
            for (TDRemoteConfig.OnConfigFetchListener listener : config.fetchListeners) {
                listener.onFetchSuccess(params);
            }
        }
    }
}
