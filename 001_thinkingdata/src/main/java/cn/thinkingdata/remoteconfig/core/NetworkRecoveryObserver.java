/*
 * Reacts to network changes for one manager: when the network is available, it queues a
 * PendingFetchTask on the task executor to fetch the waiting templates.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.adapter.NetworkChangeAdapter;

public final class NetworkRecoveryObserver extends NetworkChangeAdapter {
    public final RemoteConfigManager manager;

    public NetworkRecoveryObserver(RemoteConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onNetworkUpdate() {
        if (NetWorkUtils.isNetWorkAvailable(this.manager.context)) {
            RemoteConfigManager.fetchPendingConfigs(this.manager);
        }
    }
}
