package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.user.ClientUserCallback;

/**
 * Account status snapshot (bind remote configuration core container, hold accountId/distinctId at change time)
 */
public final class AccountSnapshot implements ClientUserCallback {
    /** Account ID at snapshot point */
    public final String accountId;
    /** Distinct ID at snapshot point */
    public final String distinctId;
    /** Remote configuration core container */
    public final RemoteConfigCore remoteConfig;

    /**
     * Construct account status snapshot
     *
     * @param remoteConfig Remote configuration core container
     * @param accountId    Account ID at snapshot point
     * @param distinctId   Distinct ID at snapshot point
     */
    public AccountSnapshot(RemoteConfigCore remoteConfig, String accountId, String distinctId) {
        this.remoteConfig = remoteConfig;
        this.accountId = accountId;
        this.distinctId = distinctId;
    }
}
