/*
 * Mutable holder for one t_users row's account, distinct and client ids.
 */
package cn.thinkingdata.remoteconfig.user;

public final class UserRecord {
    public String accountId;
    public String distinctId;
    public String clientUid;
}
