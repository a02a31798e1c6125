/*
 * Runnable that resolves a client user id with ClientUserManager.getClientUserIdSync on whatever
 * thread runs it and hands the result to an optional listener.
 */
package cn.thinkingdata.remoteconfig.user;

public final class SyncUserIdTask implements Runnable {

    public final ClientUserManager manager;

    public final String appId;
    public final String accountId;
    public final String distinctId;
    public final ClientUserIdListener listener;

    public SyncUserIdTask(ClientUserManager manager, String appId, String accountId, String distinctId, ClientUserIdListener listener) {
        this.manager = manager;
        this.appId = appId;
        this.accountId = accountId;
        this.distinctId = distinctId;
        this.listener = listener;
    }

    @Override
    public void run() {
        String clientUserId = manager.getClientUserIdSync(appId, accountId, distinctId);
        // With a null listener the lookup still runs and still makes its database writes.
        if (listener != null) {
            listener.onClientUserIdSuccess(clientUserId);
        }
    }

}
