/*
 * Runnable that looks up the manager for its key's app id and asks it to fetch that key's
 * template. A null key or a missing manager makes run do nothing.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;

public final class ApplyConfigTask implements Runnable {
    public final ConfigKey item;

    public ApplyConfigTask(ConfigKey item) {
        this.item = item;
    }

    @Override
    public final void run() {
        if (this.item == null) return;

        RemoteConfigManager manager = RemoteConfigManager.getInstance(this.item.appId);
        if (manager == null) {
            return;
        } else {
            manager.fetchTemplate(this.item.templateCode, 1, true);
            return;
        }
    }
}
