package cn.thinkingdata.remoteconfig.receiver;

/**
 * Callbacks arrive on whatever thread calls the notify methods of TDRemoteConfigObservable.
 */
public interface TDRemoteStatusObserver {
    /**
     * 切换账号成功回调
     *
     * @param templateCode 模板 Code
     * @param clientUserId 客户端用户 ID
     */
    void onChangeAccountSuccess(String ak, String templateCode, String clientUserId);

    /**
     * 配置过期回调
     *
     * @param templateCode 模板 Code
     * @param clientUserId 客户端用户 ID
     */
    void onConfigExpired(String ak, String templateCode, String clientUserId);

    /**
     * 配置应用成功回调
     *
     * @param templateCode 模板 Code
     * @param clientUserId 客户端用户 ID
     */
    void onConfigApplySuccess(String ak, String templateCode, String clientUserId);
}
