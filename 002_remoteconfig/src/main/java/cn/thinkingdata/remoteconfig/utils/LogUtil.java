/*
 * Gates every log call on the static mEnableLog flag, which is off by default, and forwards
 * enabled calls to the core module's LogUtil. The overloads without a tag use the
 * TDRemoteConfigSDK tag with an Info or Error prefix.
 */
package cn.thinkingdata.remoteconfig.utils;

public class LogUtil {

    /**
     * Checked first by every method, so disabled logging costs one field read.
     */
    public static boolean mEnableLog = false;

    private static final String TAG = "TDRemoteConfigSDK";

    public static void setEnableLog(boolean enable) {
        LogUtil.mEnableLog = enable;
    }

    public static void i(String tag, String msg) {
        if (!mEnableLog) return;
        cn.thinkingdata.core.utils.LogUtil.i(tag, msg);
    }

    public static void i(String msg) {
        if (!mEnableLog) return;
        cn.thinkingdata.core.utils.LogUtil.i(TAG, "[ThinkingData] Info: " + msg);
    }

    public static void infoFormat(String msg, Object... args) {
        if (!mEnableLog) return;
        // Formatting happens only after the flag check, so disabled calls skip String.format and
        // any IllegalFormatException it could throw.
        String formattedMessage = String.format(msg, args);
        cn.thinkingdata.core.utils.LogUtil.i(TAG, "[ThinkingData] Info: " + formattedMessage);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (!mEnableLog) return;
        cn.thinkingdata.core.utils.LogUtil.i(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (!mEnableLog) return;
        cn.thinkingdata.core.utils.LogUtil.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (!mEnableLog) return;
        cn.thinkingdata.core.utils.LogUtil.w(tag, msg);
    }


    public static void e(String msg) {
        if (!mEnableLog) return;
        cn.thinkingdata.core.utils.LogUtil.e(TAG, "[ThinkingData] Error: " + msg);
    }

    public static void e(String msg, Throwable tr) {
        if (!mEnableLog) return;
        cn.thinkingdata.core.utils.LogUtil.e(TAG, "[ThinkingData] Error: " + msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (!mEnableLog) return;
        cn.thinkingdata.core.utils.LogUtil.e(tag, msg, tr);
    }

}
