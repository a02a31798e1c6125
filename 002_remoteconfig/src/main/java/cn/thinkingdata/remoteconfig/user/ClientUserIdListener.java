/*
 * Callback that SyncUserIdTask calls with the resolved client user id.
 */
package cn.thinkingdata.remoteconfig.user;

public interface ClientUserIdListener {

    void onClientUserIdSuccess(String clientUserId);

}
