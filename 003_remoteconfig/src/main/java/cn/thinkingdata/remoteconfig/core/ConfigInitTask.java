package cn.thinkingdata.remoteconfig.core;

import android.content.Context;

import cn.thinkingdata.core.receiver.TDNetWorkObservable;
import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.ConfigKey;
import cn.thinkingdata.remoteconfig.task.RemoteConfigScheduler;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsManager;
import cn.thinkingdata.remoteconfig.utils.TdLogger;

/**
 * SDK initialization runnable task
 */
public final class ConfigInitTask implements Runnable {
    public final RemoteConfigCore remoteConfig;
    public final TDRemoteConfigSettings settings;

    /**
     * Construct an initialization task
     *
     * @param remoteConfig Core container
     * @param settings     SDK configuration (contains appId/templateCode/serverUrl)
     */
    public ConfigInitTask(RemoteConfigCore remoteConfig, TDRemoteConfigSettings settings) {
        this.remoteConfig = remoteConfig;
        this.settings = settings;
    }

    @Override
    public void run() {
        // 1. Register the template
        remoteConfig.configInstance.initialize(settings.templateCode);

        // 2. Initialize SharedPref
        SharedPrefsManager prefsManager = SharedPrefsManager.getInstance();
        if (prefsManager.sharedPreferences == null) {
            // The preferences are created only once and shared process-wide; later instances reuse
            // the first file handle.
            prefsManager.sharedPreferences = remoteConfig.context.getSharedPreferences("td_remote_config_sp", Context.MODE_PRIVATE);
        }

        // 3. Load local config
        SystemConfigManager.getInstance().loadLocalConfig(settings.appId, settings.serverUrl);

        // 4. Check if remote pull is stopped, if stopped return directly, do not start scheduled task
        if (SystemConfigManager.getInstance().isRCCStop(settings.appId)) {
            // Stopping here means no scheduler entry, no network observer and no fetch for this
            // appId, and the template is not added to pendingTemplates.
            return;
        }

        // 5. Initialize the scheduler and schedule the template
        RemoteConfigScheduler scheduler = RemoteConfigScheduler.getInstance();
        scheduler.init(remoteConfig.context);
        ConfigKey configKey = new ConfigKey(settings.appId, settings.templateCode);
        // debug mode sends message 2 after 5 seconds, normal mode sends message 1 after 30 seconds
        if (settings.mode != TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            configKey.needsRefresh = false;
            // Normal mode queues the key for message 1 and only arms the 30 s timer if none is
            // pending, so several templates share one tick.
            scheduler.refreshConfigs.add(configKey);
            if (!scheduler.handler.hasMessages(1)) {
                scheduler.handler.sendEmptyMessageDelayed(1, 30000);
            }
        } else {
            configKey.needsRefresh = true;
            // Debug mode uses the expiry list and message 2 with a 5 s delay instead; needsRefresh
            // marks the key accordingly.
            scheduler.expiryConfigs.add(configKey);
            if (!scheduler.handler.hasMessages(2)) {
                scheduler.handler.sendEmptyMessageDelayed(2, 5000);
            }
        }

        // 6. Register network change listener once
        if (!remoteConfig.initialized) {
            // Set before registering so a second run on the same core does not add a second
            // observer.
            remoteConfig.initialized = true;
            TDNetWorkObservable.getInstance(remoteConfig.context).addNetWorkObserver(new NetWorkChangeObserver(remoteConfig));
        }

        // 7. Determine if network is available, if available pull configuration immediately, if not join to-be-pull list and wait for network recovery
        if (NetWorkUtils.isNetWorkAvailable(remoteConfig.context)) {
            // Initial fetch allows 3 attempts and skips the frequency check because checkFrequency is
            // false.
            remoteConfig.fetchConfig(settings.templateCode, 3, false);
        } else {
            // Offline templates wait here until PendingFetchTask drains the list.
            remoteConfig.pendingTemplates.add(settings.templateCode);
        }

        TdLogger.info("TDRemoteConfig SDK initialize success with appId = " + settings.appId +
                " , templateCode = " + settings.templateCode +
                " , version = 1.2.6");
    }
}
