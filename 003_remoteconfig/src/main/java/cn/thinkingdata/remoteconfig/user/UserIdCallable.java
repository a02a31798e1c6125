/*
 * Carries one app, account and visitor ID set into the client-ID pool. call runs the manager's
 * synchronous lookup on the pool thread, so the Future from submit completes with the client-user
 * ID string.
 */
package cn.thinkingdata.remoteconfig.user;

import java.util.concurrent.Callable;

public final class UserIdCallable implements Callable {
    public final String appId;
    public final String accountId;
    public final String distinctId;
    public final ClientUserManager manager;


    public UserIdCallable(ClientUserManager manager, String appId, String accountId, String distinctId) {
        this.manager = manager;
        this.appId = appId;
        this.accountId = accountId;
        this.distinctId = distinctId;
    }


    @Override
    public Object call() {
        return manager.getClientUserIdSync(appId, accountId, distinctId);
    }

}
