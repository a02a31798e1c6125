/*
 * Forwards identity changes from the core observer interface to the remote config instance
 * registered for the event's token. Login and distinct id changes pass both ids through unchanged.
 * Logout passes an empty account id with the current distinct id. Events for a token with no
 * instance are ignored, and the other callbacks do nothing.
 */
package cn.thinkingdata.remoteconfig.receiver;

import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.remoteconfig.core.TDRemoteInstance;

import org.json.JSONObject;

public final class AccountChangeObserver implements TDObserver {

  public final void onSdkInitReceived(String token) {
  }

  public final void onLoginReceived(String accountId, String distinctId, String token) {
    TDRemoteInstance instance = TDRemoteInstance.getInstance(token);
    if(instance != null) {
      instance.doChangeAccount(accountId, distinctId);
    }

  }

  public final void onDistinctIdReceived(String accountId, String distinctId, String token) {
    TDRemoteInstance tdRemoteInstance = TDRemoteInstance.getInstance(token);
    if(tdRemoteInstance != null) {
      tdRemoteInstance.doChangeAccount(accountId, distinctId);
    }

  }

  public final void onLogoutReceived(String distinctId, String token) {
    TDRemoteInstance tdRemoteInstance = TDRemoteInstance.getInstance(token);
    if(tdRemoteInstance != null) {
      String accountId = "";
      tdRemoteInstance.doChangeAccount(accountId, distinctId);
    }

  }

  public final void onDataEnqueued(String token, JSONObject data) {
  }

  public final void onTimeCalibrated() {
  }
}
