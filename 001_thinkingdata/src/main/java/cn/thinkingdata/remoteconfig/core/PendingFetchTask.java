/*
 * Fetches each template waiting for the network, one after another on the calling thread, with a
 * single attempt and no throttle check, then empties the list.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.util.ArrayList;

// 在网络恢复时，fetch 所有等待中的 template
public final class PendingFetchTask implements Runnable {
    public final RemoteConfigManager manager;

    public PendingFetchTask(RemoteConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        for (String templateName : (ArrayList<String>) this.manager.pendingTemplates) {
            RemoteConfigLog.info("network is available , fetch remote config");
            this.manager.fetchTemplate(templateName, 1, false);
        }
        this.manager.pendingTemplates.clear();
    }
}
