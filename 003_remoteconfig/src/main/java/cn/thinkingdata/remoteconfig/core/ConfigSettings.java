package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

/**
 * Fields shared by the settings types. An empty templateCode is looked up as "default".
 */
public abstract class ConfigSettings {
    /**
     * The app id of the current TDRemoteConfig.
     */
    public String appId;

    /**
     * The template code of the current TDRemoteConfig.
     */
    public String templateCode;

    /**
     * The feature mode of the TDRemoteConfig.
     */
    public TDRemoteConfigSettings.TDRemoteConfigMode mode;

    /**
     * The baseUrl of the TDRemoteConfig.
     */
    public String serverUrl;
}
