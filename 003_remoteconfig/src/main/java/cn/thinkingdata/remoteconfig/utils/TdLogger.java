/*
 * Logging switch for the remote-config module. info and error write to LogUtil under one tag, with
 * a level prefix, and only while the static enabled flag is true; the flag starts false.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.utils.LogUtil;

public abstract class TdLogger {
    public static boolean enabled = false;

    public static void info(String content) {
        if (!enabled) {
            return;
        }
        LogUtil.i("TDRemoteConfigSDK", "[ThinkingData] Info: " + content);
    }

    public static void error(String content) {
        if (!enabled) {
            return;
        }
        LogUtil.e("TDRemoteConfigSDK", "[ThinkingData] Error: " + content);
    }
}
