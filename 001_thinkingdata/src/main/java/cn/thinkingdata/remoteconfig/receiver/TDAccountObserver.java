/*
 * Turns SDK account events for an app key into client-user-id lookups for remote config. Login,
 * distinct-id and logout each resolve the key's RemoteConfigManager and stop if there is none, or
 * if the system config reports rcc_client stopped for the manager's app id. Otherwise they ask
 * ClientUserManager for the client user id, passing an AccountChangeListener built from the
 * manager and the ids. Logout uses an empty login id, and the remaining callbacks are empty.
 */
package cn.thinkingdata.remoteconfig.receiver;

import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.remoteconfig.core.AccountChangeListener;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;

import org.json.JSONObject;

public final class TDAccountObserver implements TDObserver {
    public final void onSdkInitReceived(String ak) {
    }

    /**
     * 登录事件
     *
     * @param login_id  登录id
     * @param anonymous anonymousId
     * @param ak        APPID
     */
    public final void onLoginReceived(String login_id, String anonymous, String ak) {
        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance(ak);
        // A null manager means no remote config exists for this key, so the event is dropped.
        if (remoteConfigManager == null) {
            return;
        }
        // Uses configStore.appId rather than ak for both the stop check and the lookup below.
        if (SystemConfigManager.getInstance().isRCCStop(remoteConfigManager.configStore.appId)) {
            return;
        }
        ClientUserManager.getInstance(remoteConfigManager.context).getClientUserId(remoteConfigManager.configStore.appId, login_id, anonymous, new AccountChangeListener(remoteConfigManager, login_id, anonymous));
    }

    /**
     * 分发ID事件
     *
     * @param login_id  登录id
     * @param anonymous anonymousId
     * @param ak    APPID
     */
    public final void onDistinctIdReceived(String login_id, String anonymous, String ak) {
        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance(ak);
        if (remoteConfigManager == null) {
            return;
        }
        if (SystemConfigManager.getInstance().isRCCStop(remoteConfigManager.configStore.appId)) {
            return;
        }
        // Identical to onLoginReceived; the two events share one lookup path.
        ClientUserManager.getInstance(remoteConfigManager.context).getClientUserId(remoteConfigManager.configStore.appId, login_id, anonymous, new AccountChangeListener(remoteConfigManager, login_id, anonymous));
    }

    /**
     * 退出登录事件
     *
     * @param anonymous anonymousId
     * @param ak    APPID
     */
    public final void onLogoutReceived(String anonymous, String ak) {
        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance(ak);
        if (remoteConfigManager == null) {
            return;
        }
        if (SystemConfigManager.getInstance().isRCCStop(remoteConfigManager.configStore.appId)) {
            return;
        }
        // Both the lookup and the listener get an empty login id, leaving the anonymous id as the
        // only identity passed on.
        ClientUserManager.getInstance(remoteConfigManager.context).getClientUserId(remoteConfigManager.configStore.appId, "", anonymous, new AccountChangeListener(remoteConfigManager, "", anonymous));
    }

    public final void onDataEnqueued(String eventName, JSONObject properties) {
    }

    public final void onTimeCalibrated() {
    }
}
