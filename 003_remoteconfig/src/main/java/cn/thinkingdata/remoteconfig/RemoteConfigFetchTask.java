/*
 * Runnable queued by the fetch API that looks up the core for appId when it runs and asks it to
 * fetch the given template's config; if no core is registered for that appId then, it does
 * nothing.
 */
package cn.thinkingdata.remoteconfig;

import cn.thinkingdata.remoteconfig.core.RemoteConfigCore;

public final class RemoteConfigFetchTask implements Runnable {
    public final String appId;
    public final String templateCode;

    public RemoteConfigFetchTask(String appId, String templateCode) {
        this.appId = appId;
        this.templateCode = templateCode;
    }

    @Override
    public final void run() {
        RemoteConfigCore libInstance = RemoteConfigCore.getInstance(appId);
        if (libInstance != null) {
            libInstance.fetchConfig(templateCode, 1,true);
        }
    }
}
