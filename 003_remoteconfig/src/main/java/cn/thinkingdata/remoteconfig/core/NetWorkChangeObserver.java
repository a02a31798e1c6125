package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.adapter.NetworkChangeAdapter;

/**
 * Network change observer bound to a remote configuration core container
 */
public final class NetWorkChangeObserver extends NetworkChangeAdapter {
    /**
     * Reaction to network changes comes from NetworkChangeAdapter; this class only holds the core
     * reference.
     */
    public final RemoteConfigCore remoteConfig;

    /**
     * Bind remote configuration core container
     *
     * @param remoteConfig Remote configuration core container
     */
    public NetWorkChangeObserver(RemoteConfigCore remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

}
