/*
 * Stand-in for the core library's IAnalyticsProvider: what the analytics SDK offers its plug-ins
 * at the route "/thinkingdata/provider/analytic".
 */
package cn.thinkingdata.core.router.provider;

import android.util.Pair;

import java.util.Map;

public interface IAnalyticsProvider {
    String getLoginId(String appId);

    String getDistinctId(String appId);

    /** first: the calibrated current time in epoch milliseconds. */
    Pair<Long, Boolean> getCurrentTimeStamp();

    Map<String, Object> getAnalyticsProperties(String appId);
}
