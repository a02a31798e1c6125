/*
 * Static helpers that reach the analytics module through TRouter paths. getProvider resolves the
 * analytics provider, getCurrentTime prefers the provider's time over the device clock, and
 * trackRiskRecord sends a te_ops_client_risk_record event for an app.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;

import org.json.JSONObject;

public abstract class AnalyticsBridge {

    /**
     * Get service provider
     * @return {@link IAnalyticsProvider}
     */
    public static IAnalyticsProvider getProvider() {
        try {
            // Any routing or cast failure turns into null, so callers must handle a missing
            // provider.
            return (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取时间
     *
     * @return 标准时间戳
     */
    public static long getCurrentTime() {
        IAnalyticsProvider provider = (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        // The device clock is the fallback and stays in use when routing yields no provider.
        long timeStamp = System.currentTimeMillis();
        if (provider != null) {
            // Uses the provider's timestamp in place of the device clock.
            timeStamp = provider.getCurrentTimeStamp().first;
        }
        return timeStamp;
    }

    /**
     * 上报客户端风险记录事件
     *
     * @param appId appId
     * @param eventCode 风险类型
     */
    public static void trackRiskRecord(String appId, String eventCode) {
        // Failures while building or sending the event are swallowed, so reporting never throws to
        // the caller.
        try {
            JSONObject params = new JSONObject();
            params.put("#ops_risk_type", eventCode);
            params.put("#ops_business_type", "2");

            TRouter.getInstance().build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", "te_ops_client_risk_record")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", params)
                    .withInt("trackDebugType", 0)
                    .navigation();
        } catch (Exception ignored) {

        }
    }
}
