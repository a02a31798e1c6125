/*
 * Walks a snapshot of the scheduler's normal config list only and refetches each template whose
 * last response is more than six hours old. Configs without a manager or a stored template are
 * skipped.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.utils.OpsTracker;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

public final class StaleConfigTask implements Runnable {
    public final RefreshScheduler manager;

    public StaleConfigTask(RefreshScheduler scheduler) {
        this.manager = scheduler;
    }

    @Override
    public final void run() {
        for (ConfigKey config : RemoteConfigUtils.copyTasks(this.manager.configs)) {
            RemoteConfigManager remoteManager = RemoteConfigManager.getInstance(config.appId);
            if (remoteManager == null) {
                continue;
            }

            TemplateConfig configState = remoteManager.configStore.getTemplate(config.templateCode);
            if (configState == null) {
                continue;
            }

            // 21600000 ms is 6 h. A template with responseTime 1000 is therefore refetched once
            // the timestamp exceeds 21601000.
            if (OpsTracker.getTimestamp() - configState.responseTime > 21600000L) {
                remoteManager.fetchTemplate(config.templateCode, 1, true);
            }
        }
    }
}
