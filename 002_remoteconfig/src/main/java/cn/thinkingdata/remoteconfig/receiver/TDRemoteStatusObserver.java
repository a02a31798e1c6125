package cn.thinkingdata.remoteconfig.receiver;

/**
 * Callbacks arrive on whatever thread calls the notify methods of TDRemoteConfigObservable.
 */
public interface TDRemoteStatusObserver {
    /**
     * 切换账号成功回调
     *
     * @param last_account_id 原accountID
     * @param new_account_id  新accountID
     */
    void onChangeAccountSuccess(String ak, String last_account_id, String new_account_id);

    /**
     * 配置过期回调
     *
     * @param config_name 配置名
     * @param version     配置版本
     */
    void onConfigExpired(String ak, String config_name, String version);

    /**
     * 配置应用成功回调
     *
     * @param config_name 配置名
     * @param version     配置版本
     */
    void onConfigApplySuccess(String ak, String config_name, String version);
}
