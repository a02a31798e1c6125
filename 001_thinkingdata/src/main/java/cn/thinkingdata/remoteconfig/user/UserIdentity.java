/*
 * Holds a user's account id, distinct id, client user id and local user id, all set by the
 * constructor and left publicly mutable.
 */
package cn.thinkingdata.remoteconfig.user;

public final class UserIdentity {
    public String accountId;
    public String distinctId;
    public String clientUserId;
    public String localUserId;

    public UserIdentity(String accountId, String distinctId, String clientUserId, String localUserId) {
        this.accountId = accountId;
        this.distinctId = distinctId;
        this.clientUserId = clientUserId;
        this.localUserId = localUserId;
    }
}
