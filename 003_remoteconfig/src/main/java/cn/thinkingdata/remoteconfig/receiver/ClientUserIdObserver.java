/*
 * Turns login, distinct-id and logout notifications into a client user id request for the matching
 * app; the other callbacks do nothing.
 */
package cn.thinkingdata.remoteconfig.receiver;

import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.remoteconfig.core.AccountSnapshot;
import cn.thinkingdata.remoteconfig.core.RemoteConfigCore;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;

import org.json.JSONObject;

public final class ClientUserIdObserver implements TDObserver {

    public static void requestClientUserId(String loginId, String distinctId, String appid){
        RemoteConfigCore core = RemoteConfigCore.getInstance(appid);
        // No request is made when no core exists for appid or remote config is stopped for the
        // app; the stop check and the request use the core's own appId, not the argument.
        if(core == null || SystemConfigManager.getInstance().isRCCStop(core.configInstance.appId)){
            return;
        }
        // The AccountSnapshot is built from the core and both ids of this call.
        ClientUserManager.getInstance(core.context).getClientUserId(core.configInstance.appId, loginId, distinctId, new AccountSnapshot(core, loginId, distinctId));
    }

    @Override
    public void onSdkInitReceived(String appId) {

    }
    @Override
    public void onLoginReceived(String loginId, String distinctId, String appid) {
        requestClientUserId(loginId, distinctId, appid);
    }
    @Override
    public void onDistinctIdReceived(String loginId, String distinctId, String appid) {
        requestClientUserId(loginId, distinctId, appid);
    }
    @Override
    public void onLogoutReceived(String distinctId, String appid) {
        // Logout passes an empty login id, so only the distinct id identifies the user.
        requestClientUserId("",distinctId, appid);
    }
    @Override
    public void onDataEnqueued(String appid, JSONObject event) {

    }

    @Override
    public void onTimeCalibrated() {

    }
}
