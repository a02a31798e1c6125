package cn.thinkingdata.remoteconfig.user;

/**
 * Plain holder of the four user identifiers.
 */
public final class UserIdentity {
    public String appId;
    public String accountId;
    public String distinctId;
    public String clientUid;

    public UserIdentity(String appId, String accountId, String distinctId, String clientUid) {
        this.appId = appId;
        this.accountId = accountId;
        this.distinctId = distinctId;
        this.clientUid = clientUid;
    }
}
