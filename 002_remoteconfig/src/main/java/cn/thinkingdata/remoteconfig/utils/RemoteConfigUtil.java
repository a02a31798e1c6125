/*
 * Prepares and checks remote-config network traffic. buildSettings copies the caller's settings
 * and normalizes the copy, and obtainPostParams then builds the JSON request body from a template
 * setting, device presets, analytics properties and the user identity. toNetModel turns the HTTP
 * response into a TDNetModel by verifying a SHA-256 signature over the response timestamp and
 * data, then gunzipping and parsing the data. The class keeps no mutable state, so its methods can
 * be called in any order.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.core.utils.MessageDigestUtils;
import cn.thinkingdata.core.utils.ZipUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.core.TDTemplateSetting;
import cn.thinkingdata.remoteconfig.model.TDNetModel;
import cn.thinkingdata.remoteconfig.task.TimerTaskInfo;
import cn.thinkingdata.remoteconfig.user.UserIdentity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigUtil {
    private static final String strategySDKVersion = "";
    private static final String experimentSDKVersion = "";

    /**
     * The hash input is timestamp, then data, then a fixed salt. For example, timestamp "100" with
     * data "abc" hashes "100abc" followed by the salt, so the server must sign in the same order.
     */
    public static String calculateSHA256(String timeStamp, String data) {
        String salt = "thinkingdata-remote-config";
        String rawData = timeStamp + data + salt;
        return MessageDigestUtils.calculateSHA256(rawData);
    }
    /**
     * Copies the settings field by field so that normalizing the copy leaves the caller's object
     * unchanged.
     */
    private static TDRemoteConfigSettings copyNewSettings(TDRemoteConfigSettings settings) {
        TDRemoteConfigSettings newSettings = new TDRemoteConfigSettings();
        newSettings.appId = settings.appId;
        newSettings.serverUrl = settings.serverUrl;
        newSettings.templateCode = settings.templateCode;
        newSettings.mode = settings.mode;
        // Custom fetch params are copied by a string round trip, so later edits to the original
        // JSON do not reach the copy; if parsing fails the copy simply has no custom params.
        if (settings.getCustomFetchParams() != null && settings.getCustomFetchParams().length() > 0) {
            try {
                newSettings.setCustomFetchParams(new JSONObject(settings.getCustomFetchParams().toString()));
            } catch (Exception ignore) {

            }
        }
        if (settings.getCustomBucketId() != null && !settings.getCustomBucketId().isEmpty()) {
            // The bucket map is copied into a new HashMap, but its String values are shared.
            newSettings.setCustomBucketId(new HashMap<>(settings.getCustomBucketId()));
        }
        if (settings.getFetchTask() != null) {
            // The fetch task is not copied, so both settings objects refer to the same task
            // instance.
            newSettings.setFetchTask(settings.getFetchTask());
        }
        return newSettings;
    }

    /**
     * Returns null for null input and otherwise a new list of new TimerTaskInfo objects that carry
     * only appId, tempCode and isDebug from each original.
     */
    public static List<TimerTaskInfo> copyNewTimerTasks(List<TimerTaskInfo> timerTasks) {
        List<TimerTaskInfo> newTimerTasks = null;
        if (timerTasks != null) {
            newTimerTasks = new ArrayList<>();
            for (TimerTaskInfo timerTaskInfo : timerTasks) {
                TimerTaskInfo newTimerTaskInfo = new TimerTaskInfo(timerTaskInfo.appId, timerTaskInfo.tempCode);
                newTimerTaskInfo.isDebug = timerTaskInfo.isDebug;
                newTimerTasks.add(newTimerTaskInfo);
            }
        }
        return newTimerTasks;
    }

    /**
     * Returns null when appId or serverUrl is empty, so callers must check for null before they
     * use the result.
     */
    public static TDRemoteConfigSettings buildSettings(TDRemoteConfigSettings settings) {
        TDRemoteConfigSettings newSettings = copyNewSettings(settings);
        if (TextUtils.isEmpty(newSettings.appId) || TextUtils.isEmpty(newSettings.serverUrl)) {
            LogUtil.i("appId or serverUrl can not be empty");
            return null;
        }
        // Removes every space from the appId, so "ab 12" becomes "ab12"; other whitespace is kept.
        newSettings.appId = newSettings.appId.replace(" ", "");
        if (TextUtils.isEmpty(newSettings.templateCode)) {
            newSettings.templateCode = TDRemoteConfigConstants.TEMPLATE_DEFAULT;
        }
        return newSettings;
    }

    /**
     * userIdentity is dereferenced without a check, so it must be non-null whenever
     * templateSetting is non-null.
     */
    public static JSONObject obtainPostParams(Context context, String appID, TDTemplateSetting templateSetting, UserIdentity userIdentity) {

        JSONObject jsonObject = new JSONObject();
        try {
            // With no template there is nothing to fetch, so an empty body is returned rather than
            // null.
            if (templateSetting == null) {
                return jsonObject;
            }
            jsonObject.put("appid", appID);
            if (!TextUtils.isEmpty(userIdentity.localUserId)) {
                jsonObject.put("local_user_id", userIdentity.localUserId);
            }
            jsonObject.put("template_code", templateSetting.getTempCode());
            // The fetch timestamp is sent as a string, for example 0 becomes "0".
            jsonObject.put("last_fetch_time", templateSetting.lastFetchStamp + "");

            JSONObject requestParams = new JSONObject();
            // org.json drops a key when it is put with a null value, so any preset property
            // missing from the map is left out of the body rather than sent as null.
            Map<String, Object> presetProperties = TDPresetModel.getInstance(context).getPresetProperties();
            requestParams.put("#carrier", presetProperties.get("#carrier"));
            requestParams.put("#os", presetProperties.get("#os"));
            requestParams.put("#bundle_id", presetProperties.get("#bundle_id"));
            requestParams.put("#device_model", presetProperties.get("#device_model"));
            requestParams.put("#system_language", presetProperties.get("#system_language"));
            requestParams.put("#simulator", presetProperties.get("#simulator"));
            requestParams.put("#manufacturer", presetProperties.get("#manufacturer"));
            requestParams.put("#os_version", presetProperties.get("#os_version"));
            requestParams.put("#app_version", presetProperties.get("#app_version"));
            requestParams.put("#network_type", TDPresetModel.getInstance(context).getCurrentNetworkType());
            requestParams.put("#device_type", presetProperties.get("#device_type"));
            requestParams.put("#device_id", TDPresetModel.getInstance(context).getDeviceId());

            // Analytics fields and the tdAnalytics version are added only when an analytics
            // provider is available.
            IAnalyticsProvider analyticsProvider = AnalyticUtil.getAnalyticProvider();
            JSONObject sdkVersionJsonObject = new JSONObject();
            if (analyticsProvider != null) {
                Map<String, Object> analyticsProperties = analyticsProvider.getAnalyticsProperties(appID);
                requestParams.put("#zone_offset", analyticsProperties.get("#zone_offset"));
                requestParams.put("#install_time", analyticsProperties.get("#install_time"));
                requestParams.put("#lib", analyticsProperties.get("#lib"));
                sdkVersionJsonObject.put("tdAnalytics", analyticsProperties.get("#lib_version"));
            }
            sdkVersionJsonObject.put("tdRemoteConfig", "1.3.1");
            sdkVersionJsonObject.put("tdStrategy", getStrategySDKVersion());
            sdkVersionJsonObject.put("tdExperiment", getExperimentSDKVersion());

            requestParams.put("sdk_version_detail", sdkVersionJsonObject);

            if (!TextUtils.isEmpty(userIdentity.accountId)) {
                requestParams.put("#account_id", userIdentity.accountId);
            }
            requestParams.put("#distinct_id", userIdentity.distinctId);
            requestParams.put("#client_user_id", userIdentity.clientUserId);
            // Custom params are written after the preset keys, so a custom key such as "#os"
            // replaces the preset value.
            Map<String, String> customParams = templateSetting.getCustomParams();
            for (String str : customParams.keySet()) {
                requestParams.put(str, customParams.get(str));
            }
            Map<String, String> customBucketIdMap = templateSetting.getCustomBucketId();
            if (customBucketIdMap != null && !customBucketIdMap.isEmpty()) {
                requestParams.put("#custom_bucketid", new JSONObject(customBucketIdMap));
            }

            jsonObject.put("request_params", requestParams);

            return jsonObject;
        } catch (JSONException jsonException) {

            // On a JSON error the partly built body is returned, not an empty one.
            return jsonObject;
        }
    }

    /**
     * Returns null only for a null response. Otherwise code 0 with data set means the data was
     * verified and parsed; any other code is either the HTTP status, the server's own code, or one
     * of the sign or parse error constants.
     */
    public static TDNetModel toNetModel(TDNetResponse tdNetResponse, String appId) {
        if (tdNetResponse == null) {
            return null;
        }
        TDNetModel tdNetModel = new TDNetModel();
        // The body is parsed only for HTTP 200. For any other status the model carries that status
        // and message, and data stays unset.
        if (tdNetResponse.statusCode == 200) {
            try {
                JSONObject jsonObject = new JSONObject(tdNetResponse.responseData);
                tdNetModel.code = jsonObject.optInt("code");
                tdNetModel.msg = jsonObject.optString("msg");
                if (tdNetModel.code == 0) {
                    String content = jsonObject.optString("data");
                    String timestamp = "";
                    String sign = "";
                    // The timestamp and sign are read from the first value of the headers with
                    // exactly these keys; if the header map is null, both stay empty.
                    if (tdNetResponse.responseHeaders != null) {
                        List<String> timestamps = tdNetResponse.responseHeaders.get("timestamp");
                        if (timestamps != null && timestamps.size() > 0) {
                            timestamp = timestamps.get(0);
                        }
                        List<String> signs = tdNetResponse.responseHeaders.get("sign");
                        if (signs != null && signs.size() > 0) {
                            sign = signs.get(0);
                        }
                    }
                    // If either header is missing, the data is rejected before any hashing is
                    // done.
                    if (TextUtils.isEmpty(timestamp) || TextUtils.isEmpty(sign)) {
                        tdNetModel.code = TDRemoteConfigConstants.SIGN_NOT_FIND_ERROR_CODE;
                        tdNetModel.msg = TDRemoteConfigConstants.SIGN_NOT_FIND_ERROR_MSG;
                    } else {
                        // A timestamp that is not numeric throws here and ends up as
                        // DATA_PARSE_ERROR_CODE.
                        tdNetModel.timeStamp = Long.parseLong(timestamp);

                        // The raw, still-compressed data string is hashed, so the check must come
                        // before the data is gunzipped.
                        String targetSign = calculateSHA256(timestamp, content);

                        if (!TextUtils.equals(sign, targetSign)) {
                            tdNetModel.code = TDRemoteConfigConstants.SIGN_ILLEGAL_ERROR_CODE;
                            tdNetModel.msg = TDRemoteConfigConstants.SIGN_ILLEGAL_ERROR_MSG;
                            // A signature mismatch also reports a risk event for this appId, and
                            // the data is discarded.
                            AnalyticUtil.trackRiskEvent(appId, "1");
                        } else {
                            // The verified data is treated as gzip-compressed text holding a JSON
                            // object.
                            String unZipContent = ZipUtils.unGzip(content);
                            tdNetModel.data = new JSONObject(unZipContent);
                        }
                    }
                }
            } catch (Exception exception) {
                // Any failure while parsing, decompressing or reading the timestamp becomes
                // DATA_PARSE_ERROR_CODE, with the exception message as msg.
                tdNetModel.code = TDRemoteConfigConstants.DATA_PARSE_ERROR_CODE;
                tdNetModel.msg = exception.getMessage();
            }
        } else {
            tdNetModel.code = tdNetResponse.statusCode;
            tdNetModel.msg = tdNetResponse.msg;
        }
        return tdNetModel;
    }

    /**
     * Appends a fixed suffix before hashing, so "x" is hashed as "x" followed by
     * "td-remote-config".
     */
    public static String MD5(String content) {
        String extra = "td-remote-config";
        String rawData = content + extra;
        return MessageDigestUtils.calculateMD5(rawData);
    }

    public static String getStrategySDKVersion() {
        // When the field is empty, the version is read through reflection from the strategy
        // module's static getSDKVersion.
        if (!TextUtils.isEmpty(strategySDKVersion)) {
            return strategySDKVersion;
        }
        try {
            Class<?> tdStrategyClass = Class.forName("cn.thinkingdata.strategy.TDStrategy");
            Method method = tdStrategyClass.getDeclaredMethod("getSDKVersion");
            return (String) method.invoke(null);
        } catch (Exception ignore) {

        }
        // Null means the strategy class or its method could not be found or called.
        return null;
    }

    public static String getExperimentSDKVersion() {
        // This works the same way as getStrategySDKVersion, but for the experiment module.
        if (!TextUtils.isEmpty(experimentSDKVersion)) {
            return experimentSDKVersion;
        }
        try {
            Class<?> tdExperimentClass = Class.forName("cn.thinkingdata.experiment.TDExperiment");
            Method method = tdExperimentClass.getDeclaredMethod("getSDKVersion");
            return (String) method.invoke(null);
        } catch (Exception ignore) {

        }
        return null;
    }
}
