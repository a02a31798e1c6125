/*
 * Static entry point whose methods mostly either look up the TDRemoteInstance for an app id or,
 * for client parameters, go to the single TDClientValueManager. Instance-bound methods look the
 * instance up on every call. When getInstance yields null they return silently, or in getData
 * return an empty TDObject. Overloads without an app id or template code pass empty strings for
 * them. Fetching is asynchronous: fetch queues a RemoteFetchRunnable on RemoteTaskManager and
 * returns its task at once.
 */
package cn.thinkingdata.remoteconfig;

import android.content.Context;
import android.util.Pair;

import cn.thinkingdata.remoteconfig.core.TDObject;
import cn.thinkingdata.remoteconfig.core.TDRemoteInstance;
import cn.thinkingdata.remoteconfig.task.RemoteTaskManager;
import cn.thinkingdata.remoteconfig.task.TDClientValueManager;
import cn.thinkingdata.remoteconfig.task.TDTask;
import cn.thinkingdata.remoteconfig.task.TDTaskImpl;
import cn.thinkingdata.remoteconfig.utils.LogUtil;

import java.util.Map;

import org.json.JSONObject;

public class TDRemoteConfig {
    public static void enableLog(boolean debug) {
        LogUtil.setEnableLog(debug);
    }

    /**
     * Builds settings holding only the app id and server URL. Mode and template code stay null,
     * and the custom fetch params, bucket ids and fetch task keep the defaults of
     * TDRemoteConfigSettings.
     */
    public static void init(Context context, String appId, String serverUrl) {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = serverUrl;
        init(context, settings);
    }

    public static void init(Context context, TDRemoteConfigSettings settings) {
        TDRemoteInstance.init(context, settings);
    }

    public static void clearDefaultValues() {
        TDRemoteInstance instance = TDRemoteInstance.getInstance("");
        if (instance == null) return;
        // The app-id overload below also clears with an empty template code, so neither variant
        // targets a particular template.
        instance.clearDefaultParams("");
    }

    public static void clearDefaultValues(String appId) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance(appId);
        if (instance == null) return;
        instance.clearDefaultParams("");
    }

    /**
     * The string names the defaults file: read as a path when it contains "/", otherwise as an
     * asset name.
     */
    public static void setDefaultValues(String filePath) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance("");
        if (instance == null) return;
        instance.applyDefaultParams(filePath, "");
    }

    /**
     * Defaults are always applied with an empty template code, whichever app id is given; the JSON
     * overloads below do the same.
     */
    public static void setDefaultValues(String filePath, String appId) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance(appId);
        if (instance == null) return;
        instance.applyDefaultParams(filePath, "");
    }

    public static void setDefaultValues(JSONObject params) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance("");
        if (instance == null) return;
        instance.applyDefaultParams(params, "");
    }

    public static void setDefaultValues(JSONObject params, String appId) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance(appId);
        if (instance == null) return;
        instance.applyDefaultParams(params, "");
    }

    public static void setCustomFetchParams(JSONObject params) {
        setCustomFetchParams(params, "", "");
    }

    public static void setCustomFetchParams(JSONObject params, String appId, String tempCode) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance(appId);
        if (instance == null) return;
        // Here the caller's template code is passed on to the instance, unlike the default-value
        // methods, which always pass an empty string.
        instance.setCustomParams(params, tempCode);
    }

    public static void removeCustomFetchParam(String paramName) {
        removeCustomFetchParam(paramName, "", "");
    }

    public static void removeCustomFetchParam(String paramName, String appId, String tempCode) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance(appId);
        if (instance == null) return;
        instance.removeCustomFetchParams(paramName, tempCode);
    }

    public static void setCustomBucketId(Map<String, String> bucketId) {
        setCustomBucketId(bucketId, "", "");
    }

    public static void setCustomBucketId(Map<String, String> bucketId, String appId, String tempCode) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance(appId);
        if (instance == null) return;
        instance.setCustomBucketId(bucketId, tempCode);
    }

    public static TDObject getData() {
        return getData("", "");
    }

    public static TDObject getData(String appId, String tempCode) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance(appId);
        Pair remoteInfo = null;
        if (instance != null) {
            remoteInfo = instance.getAll(tempCode);
        }

        // A TDObject is returned even when no instance exists; it is then built from a null pair
        // rather than from the result of getAll.
        return new TDObject(remoteInfo);
    }

    public static TDTask fetch() {
        return fetch("", "");
    }

    /**
     * Returns before any fetch work runs. The task created here is shared with the queued
     * runnable, which hands it to fetchWithTempCode when the task manager runs it. Each call
     * queues its own runnable, so repeated calls yield separate tasks.
     */
    public static TDTask fetch(String appId, String tempCode) {
        TDTaskImpl task = new TDTaskImpl();
        RemoteFetchRunnable runnable = new RemoteFetchRunnable(appId, task, tempCode);

        RemoteTaskManager.getInstance().addTask(runnable);
        return task;
    }

    /**
     * Listeners can only be registered on the instance looked up with an empty app id, and always
     * with an empty template code; no overload takes either.
     */
    public static void addConfigFetchListener(OnConfigFetchListener listener) {
        TDRemoteInstance instance = TDRemoteInstance.getInstance("");
        if (instance == null) return;
        instance.addConfigFetchListener(listener, "");
    }

    public static String getSDKVersion() {
        return BuildConfig.SDK_VERSION_NAME;
    }

    /**
     * Client parameters go to the TDClientValueManager singleton, not to any TDRemoteInstance, so
     * they are set and read the same way whichever app id was initialised.
     */
    public static void addClientParams(JSONObject params) {
        TDClientValueManager.getInstance().addClientParams(params);
    }

    public static void removeClientParam(String key) {
        TDClientValueManager.getInstance().removeClientParam(key);
    }

    public static void accumulateNum(String key, double value) {
        TDClientValueManager.getInstance().accumulateNum(key, value);
    }

    public static Object getClientParamValueForKey(String key) {
        return TDClientValueManager.getInstance().get(key);
    }

    public static JSONObject getClientParams() {
        return TDClientValueManager.getInstance().getAllClientParams();
    }

    public interface OnConfigFetchListener {
        void onFetchSuccess(JSONObject params);
    }
}
