/*
 * Plain public fields for app id, server URL, mode and template code, all null until assigned.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

public class TDRemoteConfigSettingsParent {
    public String appId;
    public TDRemoteConfigSettings.TDRemoteConfigMode mode;
    public String serverUrl;
    public String templateCode;
}
