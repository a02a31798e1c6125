/*
 * Takes the server reply for one app's system config, saves the raw body under a per-app
 * preference key and then hands it to SystemConfigManager to parse. Failures are ignored, so the
 * saved copy and the parsed entries stay as they were.
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.network.TEHttpCallback;
import cn.thinkingdata.remoteconfig.utils.LogUtil;
import cn.thinkingdata.remoteconfig.utils.SpUtils;

public final class SystemConfigCallback extends TEHttpCallback {

    public final SystemConfigManager manager;
    public final String appId;

    public SystemConfigCallback(SystemConfigManager manager, String appId) {
        this.manager = manager;
        this.appId = appId;
    }

    @Override
    public void onFailure(int i, String s) {
    }

    @Override
    public void onSuccess(TDNetResponse response) {
        // A null response is ignored, leaving both the saved copy and the entries unchanged.
        if (response == null) return;
        String responseString = response.responseData;
        LogUtil.i("Get system config success : " + responseString);
        // Saved before parsing, so a later start reads this reply from storage even if parsing it
        // fails.
        SpUtils.getInstance().putString("td_system_config_" + appId, responseString);
        manager.parseSystemConfig(appId, responseString);
    }
}
