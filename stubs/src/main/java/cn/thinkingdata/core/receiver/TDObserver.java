/*
 * Stand-in for the core library's TDObserver: account and SDK events from the analytics SDK.
 */
package cn.thinkingdata.core.receiver;

import org.json.JSONObject;

public interface TDObserver {
    void onSdkInitReceived(String appId);

    void onLoginReceived(String loginId, String distinctId, String appId);

    void onDistinctIdReceived(String loginId, String distinctId, String appId);

    void onLogoutReceived(String distinctId, String appId);

    void onDataEnqueued(String appId, JSONObject data);

    void onTimeCalibrated();
}
