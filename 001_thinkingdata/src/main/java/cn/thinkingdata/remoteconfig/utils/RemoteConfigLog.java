/*
 * Writes SDK log lines under the tag "TDRemoteConfigSDK" with an "[ThinkingData] Info:" or
 * "Error:" prefix, but only while the static enabled flag is true. The flag starts false, so
 * nothing is logged until some code sets it.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.utils.LogUtil;

public final class RemoteConfigLog {
    private static final String TAG = "TDRemoteConfigSDK";
    public static boolean enabled = false;

    public static void info(final String msg) {
        if (enabled) {
            LogUtil.i(TAG, "[ThinkingData] Info: " + msg);
        }
    }

    public static void infoFormatted(final String fmt, final Object... args) {
        if (enabled) {
            // String.format runs only while logging is enabled, so disabled calls skip the
            // formatting work.
            LogUtil.i(TAG, "[ThinkingData] Info: " + String.format(fmt, args));
        }
    }

    public static void error(final String msg) {
        if (enabled) {
            LogUtil.e(TAG, "[ThinkingData] Error: " + msg);
        }
    }

    public static void logException(final Exception e) {
        if (enabled) {
            LogUtil.e(TAG, "[ThinkingData] Error: " + "get config fail with reason ", e);
        }
    }
}
