/*
 * Sends diagnostic analytics events about remote-config pulls through TRouter routes.
 * getAnalyticsProvider and getTimestamp look up the provider at "/thinkingdata/provider/analytic".
 * The three report methods build a properties object and route a "track" action with "from" 3 to
 * "/thinkingdata/analytic". Pull success and failure share one event name and trackDebugType 2,
 * and a "#rcc_pull_result" object tells them apart through business_type "1" or "2". Risk reports
 * use another event and trackDebugType 0. Any exception thrown while a report is built or routed
 * is swallowed.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;

import org.json.JSONObject;

/***
 * OPS客户端统计Tracker
 */
public final class OpsTracker {
    /**
     * 获取埋点依赖
     */
    public static IAnalyticsProvider getAnalyticsProvider() {
        try {
            // Returns null when routing throws. The navigation result itself may also be null, so
            // callers must check it, as buildRequestParams does.
            return (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 获取时间戳
     */
    public static long getTimestamp() {
        // This lookup has no try block, so an exception from the router propagates to the caller.
        IAnalyticsProvider iAnalyticsProvider = (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        if (iAnalyticsProvider != null) {
            // Uses the first element of the provider's timestamp pair. With no provider it falls
            // back to the device clock in milliseconds.
            return iAnalyticsProvider.getCurrentTimeStamp().first;
        }
        return System.currentTimeMillis();
    }

    /**
     * 上报拉取失败结果
     */
    public static void reportPullFailure(final String appId, final int errorCode) {
        try {
            JSONObject props = new JSONObject();
            JSONObject result = new JSONObject();
            result.put("business_type", "1");
            result.put("is_pull_success", false);
            // A failure carries the numeric error code, while a success carries the config content
            // instead.
            result.put("pull_fail_code", errorCode);
            props.put("#rcc_pull_result", result);

            TRouter.getInstance().build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", "te_ops_client_debug_test")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", props)
                    .withInt("trackDebugType", 2)
                    .navigation();
        } catch (Exception e) {
        }
    }

    /**
     * 上报拉取成功结果
     */
    public static void reportPullSuccess(final String appId, final JSONObject opsConfig) {
        try {
            JSONObject props = new JSONObject();
            JSONObject result = new JSONObject();
            result.put("business_type", "2");
            result.put("is_pull_success", true);
            // With a null opsConfig, org.json's put removes the key, so "ops_config_content" is
            // left out.
            result.put("ops_config_content", opsConfig);
            props.put("#rcc_pull_result", result);

            TRouter.getInstance().build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", "te_ops_client_debug_test")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", props)
                    .withInt("trackDebugType", 2)
                    .navigation();
        } catch (Exception e) {
        }
    }

    /**
     * 上报风险数据
     */
    public static void reportRisk(final String appId, final String riskType) {
        try {
            JSONObject props = new JSONObject();
            // The risk type is passed through as given. parseResponse passes "1" when a response
            // signature does not match.
            props.put("#ops_risk_type", riskType);
            props.put("#ops_business_type", "2");

            TRouter.getInstance().build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", "te_ops_client_risk_record")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", props)
                    .withInt("trackDebugType", 0)
                    .navigation();
        } catch (Exception e) {
        }
    }
}
