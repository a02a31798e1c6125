/*
 * Holds the manager and the account and distinct ids captured at an account change, as a user id
 * callback; AccountChangeTask reads all three fields.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.user.ClientUserManager;

public final class AccountChangeListener implements ClientUserManager.UserIdCallback {
    public final String accountId;
    public final String distinctId;
    public final RemoteConfigManager manager;

    public AccountChangeListener(RemoteConfigManager manager, String accountId, String distinctId) {
        this.manager = manager;
        this.accountId = accountId;
        this.distinctId = distinctId;
    }
}
