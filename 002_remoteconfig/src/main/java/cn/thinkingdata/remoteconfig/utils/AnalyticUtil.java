/*
 * Reaches the core analytics module through TRouter routes: it fetches the analytics provider for
 * timestamps and sends three kinds of track requests, for pull failures, pulled configs and risk
 * records. Each track method builds a JSON properties object and attaches the event name, app id
 * and source fields. Each one also swallows any exception, so reporting never throws into its
 * caller.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;

import org.json.JSONObject;

public class AnalyticUtil {

    private static final String CLIENT_DEBUG_EVENT = "te_ops_client_debug_test";
    /**
     * Sent as the from field of every track request.
     */
    private static final int PLUGIN_FROM = 3;
    private static final String CLIENT_RISK_EVENT = "te_ops_client_risk_record";

    /**
     * Returns null when routing throws, so callers must check for null.
     */
    public static IAnalyticsProvider getAnalyticProvider() {
        try {
            return (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to System.currentTimeMillis when no provider is routed; a routing exception is
     * not caught here.
     */
    public static long getCurrentTimeStamp() {
        long stamp;
        IAnalyticsProvider provider = (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        if (provider != null) {
            // first holds the timestamp.
            stamp = provider.getCurrentTimeStamp().first;
        } else {
            stamp = System.currentTimeMillis();
        }
        return stamp;
    }

    /**
     * Sends the debug event with properties {"#rcc_pull_result": {"business_type": "1",
     * "is_pull_success": false, "pull_fail_code": failCode}} and trackDebugType 2.
     */
    public static void trackDebugFailEvent(String appId, int failCode) {
        try {
            JSONObject properties = new JSONObject();
            JSONObject opsResult = new JSONObject();
            opsResult.put("business_type", "1");
            opsResult.put("is_pull_success", false);
            opsResult.put("pull_fail_code", failCode);
            properties.put("#rcc_pull_result", opsResult);

            TRouter.getInstance().build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", CLIENT_DEBUG_EVENT)
                    .withString("appId", appId)
                    .withInt("from", PLUGIN_FROM)
                    .withObject("properties", properties)
                    .withInt("trackDebugType", 2)
                    .navigation();
        } catch (Exception e) {
        }
    }

    /**
     * Same debug event as a failed pull, but with business_type "2", success true, and the pulled
     * config under ops_config_content.
     */
    public static void trackClientDebugEvent(String appId, JSONObject configContent) {
        try {
            JSONObject properties = new JSONObject();
            JSONObject opsResult = new JSONObject();
            opsResult.put("business_type", "2");
            opsResult.put("is_pull_success", true);
            opsResult.put("ops_config_content", configContent);
            properties.put("#rcc_pull_result", opsResult);

            TRouter.getInstance().build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", CLIENT_DEBUG_EVENT)
                    .withString("appId", appId)
                    .withInt("from", PLUGIN_FROM)
                    .withObject("properties", properties)
                    .withInt("trackDebugType", 2)
                    .navigation();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the debug events, the properties here are flat, the event is the risk record and
     * trackDebugType is 0.
     */
    public static void trackRiskEvent(String appId, String riskType) {
        try {
        JSONObject properties = new JSONObject();
        properties.put("#ops_risk_type", riskType);
        properties.put("#ops_business_type", "2");

        TRouter.getInstance().build("/thinkingdata/analytic")
                .withAction("track")
                .withString("eventName", CLIENT_RISK_EVENT)
                .withString("appId", appId)
                .withInt("from", PLUGIN_FROM)
                .withObject("properties", properties)
                .withInt("trackDebugType", 0)
                .navigation();
    } catch (Exception e) {
    }
}

}
