/*
 * Runs a periodic pass over one of the scheduler's config lists. For each config whose manager and
 * stored template exist, it uses the template's expiration time to decide whether to notify
 * observers and refetch. Type 1 selects the normal list and any other value selects the debug
 * list. The list is copied first, so adds and removals during the pass don't disturb the loop.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.List;

public final class ExpiryCheckTask implements Runnable {
    public final RefreshScheduler manager;
    public final int listType;

    public ExpiryCheckTask(RefreshScheduler scheduler, int type) {
        this.manager = scheduler;
        this.listType = type;
    }

    @Override
    public final void run() {
        List<ConfigKey> tasks;
        if (this.listType == 1) {
            tasks = RemoteConfigUtils.copyTasks(this.manager.configs);
        } else {
            tasks = RemoteConfigUtils.copyTasks(this.manager.debugConfigs);
        }

        for (ConfigKey config : tasks) {
            RemoteConfigManager remoteManager = RemoteConfigManager.getInstance(config.appId);
            if (remoteManager == null) {
                continue;
            }

            TemplateConfig configState = remoteManager.configStore.getTemplate(config.templateCode);
            if (configState == null) {
                continue;
            }

            // Expiration time is compared in whole seconds. For example, now = 5000 ms counts as
            // 5, so a stored 4 is expired and a stored 5 is not.
            boolean expired = System.currentTimeMillis() / 1000L > configState.expirationTime;
            if (expired) {
                RemoteConfigLog.info("remote config is expired");
            }

            // A zero expiration time is handled like an expired one: observers are notified and
            // the template is refetched.
            boolean shouldFetch = configState.expirationTime == 0L || expired;

            boolean shouldNotify = shouldFetch;
            if (shouldNotify) {
                TDRemoteConfigObservable.getInstance()
                        .notifyOnConfigExpired(
                                config.appId, 
                                config.templateCode, 
                                configState.client.userId
                        );
            }

            // Debug configs are refetched on every pass, even when they have not expired.
            if (shouldFetch || config.debug) {
                remoteManager.fetchTemplate(config.templateCode, 1, false);
            }
        }
    }
}
