package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigController;
import cn.thinkingdata.remoteconfig.core.RemoteConfigCore;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;
import cn.thinkingdata.remoteconfig.utils.TdLogger;

import java.util.ArrayList;

/**
 * Configuration refresh task
 * <p>
 * Periodically checks configurations for expiration or refresh needs and
 * triggers the appropriate actions. Can handle both normal refreshes and
 * expiration-forced refreshes based on the timer type.
 */
public final class ConfigRefreshTask implements Runnable {
    public final RemoteConfigScheduler scheduler;
    public final int type;

    /**
     * Constructor
     * 
     * @param scheduler The scheduler holding references to running configurations
     * @param type 1 to check the refresh list, any other value to check the expiry list
     */
    public ConfigRefreshTask(RemoteConfigScheduler scheduler, int type) {
        this.scheduler = scheduler;
        this.type = type;
    }

    /**
     * Executes the refresh task
     * <p>
     * Checks each configuration of the selected list. If a configuration has expired
     * or has no expiration time, listeners are notified and a fetch is triggered.
     * Configurations flagged for refresh are fetched as well.
     */
    @Override
    public void run() {
        ArrayList<ConfigKey> configs;
        // Any type other than 1 selects expiryConfigs.
        if (this.type == 1) {
            configs = RemoteConfigUtils.copyTasks(this.scheduler.refreshConfigs);
        } else {
            configs = RemoteConfigUtils.copyTasks(this.scheduler.expiryConfigs);
        }

        int i = 0;

        for(int size = configs.size(); i < size; ++i) {
            ConfigKey key = configs.get(i);
            RemoteConfigCore core = RemoteConfigCore.getInstance(key.appId);
            if (core != null) {
                RemoteConfigController value = core.configInstance.getTemplate(key.templateCode);
                if (value != null) {
                    // expirationTime is compared in seconds, so the current time in milliseconds
                    // is divided by 1000. For example, 1700000000500 ms gives 1700000000 s.
                    boolean expired = System.currentTimeMillis() / 1000L > value.expirationTime; // Configuration has expired
                    if (expired) {
                        TdLogger.info("remote config is expired");
                    }
                    // An expirationTime of 0 means none is set, and such configs are refreshed on
                    // every pass.
                    boolean refresh = (value.expirationTime == 0L || expired); // Condition to refresh configuration
                    if (refresh) {
                        // Listeners are notified before the fetch starts.
                        TDRemoteConfigObservable.getInstance().notifyOnConfigExpired(key.appId, key.templateCode,
                            value.instance.userId);
                    }

                    // Keys flagged needsRefresh are fetched even while still valid, without the
                    // expiry notification.
                    if (!refresh && !key.needsRefresh) {
                        continue;
                    }

                    core.fetchConfig(key.templateCode, 1, false);
                }
            }
        }

    }
}
