package cn.thinkingdata.remoteconfig.sysconfig;

import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.network.TEHttpCallback;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsManager;
import cn.thinkingdata.remoteconfig.utils.TdLogger;

/**
 * Callback for system configuration updates
 */
public final class SystemConfigCallback extends TEHttpCallback {
    public final SystemConfigManager manager;
    public final String appId;
    
    /**
     * Constructor
     * 
     * @param manager SystemConfigManager instance
     * @param appId Application ID
     */
    public SystemConfigCallback(SystemConfigManager manager, String appId) {
        this.manager = manager;
        this.appId = appId;
    }
    
    /**
     * Handle HTTP request failure
     * 
     * @param statusCode HTTP status code
     * @param errorMsg Error message
     */
    public void onFailure(int statusCode, String errorMsg) {
        // Nothing to do on failure
    }
    
    /**
     * Handle successful HTTP response
     * 
     * @param response HTTP response
     */
    public void onSuccess(TDNetResponse response) {
        // The body is cached before parsing, so the next loadLocalConfig reads it even if parsing
        // fails.
        if (response != null) {
            String respBody = response.responseData;
            TdLogger.info("Get system config success : " + respBody);
            String key = "td_system_config_" + this.appId;
            SharedPrefsManager.getInstance().saveValue(key, respBody);
            // The body is parsed into new entries put in front of the manager's list, so they are
            // matched before an entry already loaded for the same appId and event in isStop.
            this.manager.parseSystemConfig(this.appId, respBody);
        }
    }
}
