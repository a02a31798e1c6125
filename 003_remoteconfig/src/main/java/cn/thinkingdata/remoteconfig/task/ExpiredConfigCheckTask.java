package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigController;
import cn.thinkingdata.remoteconfig.core.RemoteConfigCore;
import cn.thinkingdata.remoteconfig.utils.AnalyticsBridge;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.ArrayList;

/**
 * Expired config revision task
 * <p>
 * Re-pulls in the background every configuration whose last pull is more than six hours old.
 */
public final class ExpiredConfigCheckTask implements Runnable {
    public final RemoteConfigScheduler scheduler;

    /**
     * Constructor
     * 
     * @param scheduler The scheduler holding references to running configurations
     */
    public ExpiredConfigCheckTask(RemoteConfigScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // Works on a copy so the scheduler lists can change while the loop runs.
        ArrayList<ConfigKey> configs = RemoteConfigUtils.copyTasks(this.scheduler.refreshConfigs);
        int i = 0;

        for(int size = configs.size(); i < size; ++i) {
            ConfigKey key = configs.get(i);
            RemoteConfigCore core = RemoteConfigCore.getInstance(key.appId);
            if (core != null) {
                RemoteConfigController value = core.configInstance.getTemplate(key.templateCode);
                if (value != null) {
                    long interval = AnalyticsBridge.getCurrentTime() - value.lastPullTime;
                    // 21600000 ms = 6 h × 3600 s × 1000 ms.
                    if (interval > 21600000L) {
                        // Unlike ConfigRefreshTask, this passes true as the third argument.
                        core.fetchConfig(key.templateCode, 1, true);
                    }
                }
            }
        }

    }
}
