/*
 * Public fields shared by the settings type: template code, appId, server URL and run mode.
 * TDRemoteConfig.init keys managers by appId, and RemoteConfigClient keys templates by
 * templateCode.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

public class RemoteConfigSettingsBase  {
    /**
     * 模板 Code
     */
    public String templateCode;

    /**
     * 租户ID
     */
    public String appId;


    /**
     * 服务器地址
     */
    public String serverUrl;

    /**
     * 运行模式，{@link TDRemoteConfigSettings.TDRemoteConfigMode}
     */
    public TDRemoteConfigSettings.TDRemoteConfigMode mode;
}
