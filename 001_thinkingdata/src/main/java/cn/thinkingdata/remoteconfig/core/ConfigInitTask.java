/*
 * Runs the setup for a newly added template off the caller's thread. It first prepares the client
 * (storage, user ID, cached config) and the shared preference and system-config singletons. It
 * then returns early if system config marks remote config as stopped for this appId. Otherwise it
 * registers lifecycle-driven refreshes and a network observer. Finally it either fetches the
 * template at once or, with no network, adds the template code to the manager's pending list.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.RefreshScheduler;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsHelper;

/**
 * 配置初始化任务：初始化存储、加载本地配置、注册网络监听、按需拉取
 */
public final class ConfigInitTask implements Runnable {
    public final RemoteConfigManager instance;
    public final TDRemoteConfigSettings settings;

    public ConfigInitTask(RemoteConfigManager instance, TDRemoteConfigSettings settings) {
        this.instance = instance;
        this.settings = settings;
    }

    @Override
    public void run() {
        RemoteConfigClient configClient = RemoteConfigManager.getConfigStore(this.instance);
        configClient.initialize(this.settings.templateCode);

        SharedPrefsHelper.getInstance().init(instance.context);
        SystemConfigManager.getInstance().loadLocalConfig(this.settings.appId, this.settings.serverUrl);

        if (SystemConfigManager.getInstance().isRCCStop(settings.appId)) {
            return;
        }

        RefreshScheduler.getInstance().registerLifecycle(this.instance.context);
        RefreshScheduler.getInstance().addConfig(this.settings);
        RemoteConfigManager.registerNetworkObserver(this.instance);
        if (NetWorkUtils.isNetWorkAvailable(this.instance.context)) {
            this.instance.fetchTemplate(this.settings.templateCode, 3, false);
        } else {
            // Offline, only the template code is remembered; no fetch is attempted here.
            RemoteConfigManager.getPendingTemplates(this.instance).add(settings.templateCode);
        }

        RemoteConfigLog.info(String.format("TDRemoteConfig SDK initialize success with appId = %s , templateCode = %s , version = %s", this.settings.appId, this.settings.templateCode, "1.2.1"));
    }
}
