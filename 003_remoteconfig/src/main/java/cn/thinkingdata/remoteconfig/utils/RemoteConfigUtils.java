/*
 * Builds the signed-fetch request body for the remote config service, checks and unpacks the
 * server's reply, and makes separate copies of task keys and settings. buildRequestParams reads
 * the controller's template code, last pull time and custom parameters, plus device presets and
 * optional analytics and strategy SDK data, into a nested JSON object. parseResponse turns an HTTP
 * result into a FetchResponse, using negative codes for local failures and the HTTP status for
 * non-200 replies. The copy methods return new objects, so later changes to a copy do not touch
 * the source's own fields.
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
import cn.thinkingdata.remoteconfig.core.RemoteConfigController;
import cn.thinkingdata.remoteconfig.model.FetchResponse;
import cn.thinkingdata.remoteconfig.task.ConfigKey;
import cn.thinkingdata.remoteconfig.user.UserIdentity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteConfigUtils {
    /**
     * Returns an empty object when controller is null; userIdentity must be non-null otherwise. On
     * a JSONException the partly filled object is still returned.
     */
    public static JSONObject buildRequestParams(Context context, String appId, RemoteConfigController controller, UserIdentity userIdentity) {
        JSONObject params = new JSONObject();
        if (controller != null) {
            try {
                params.put("appid", appId);
                if (!TextUtils.isEmpty(userIdentity.localUserId)) {
                    params.put("local_user_id", userIdentity.localUserId);
                }
                String templateCode = controller.settings.templateCode;
                // The "default" template is sent as an empty string, the reverse of copySettings,
                // which turns an empty template code into "default".
                if (TextUtils.equals(templateCode, "default")) {
                    templateCode = "";
                }
                params.put("template_code", templateCode);
                params.put("last_fetch_time", controller.lastPullTime + "");
                // Device and user fields go into a nested object under "request_params", apart
                // from the top-level routing fields.
                JSONObject requestParams = new JSONObject();
                Map<String, Object> presetProperties = TDPresetModel.getInstance(context).getPresetProperties();
                // JSONObject.put with a null value removes the key, so presets missing from the
                // map are left out rather than sent as null.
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

                IAnalyticsProvider analyticsProvider = AnalyticsBridge.getProvider();

                JSONObject sdkVersionDetail = new JSONObject();
                // The zone offset, install time, lib and analytics version fields are only present
                // when an analytics provider is registered.
                if (analyticsProvider != null) {
                    Map<String, Object> analyticsPresets = analyticsProvider.getAnalyticsProperties(appId);

                    requestParams.put("#zone_offset", analyticsPresets.get("#zone_offset"));
                    requestParams.put("#install_time", analyticsPresets.get("#install_time"));
                    requestParams.put("#lib", analyticsPresets.get("#lib"));

                    sdkVersionDetail.put("tdAnalytics", analyticsPresets.get("#lib_version"));
                }

                sdkVersionDetail.put("tdRemoteConfig", "1.2.6");
                String strategySDKVersion = null;

                boolean strategyError = TextUtils.isEmpty(null);
                if (strategyError) {
                    // the strategy SDK is optional, so its version is read reflectively
                    try {
                        // The strategy SDK version comes from a static no-argument method looked
                        // up by name; if the class or method is absent or the call fails, an empty
                        // string is sent.
                        Class<?> clazz = Class.forName("cn.thinkingdata.strategy.TDStrategy");
                        Method method = clazz.getDeclaredMethod("getSDKVersion");
                        strategySDKVersion = (String) method.invoke(null);
                    } catch (Exception e) {
                        strategySDKVersion = "";
                    }
                }

                sdkVersionDetail.put("tdStrategy", strategySDKVersion);

                requestParams.put("sdk_version_detail", sdkVersionDetail);

                if (!TextUtils.isEmpty(userIdentity.accountId)) {
                    requestParams.put("#account_id", userIdentity.accountId);
                }
                requestParams.put("#distinct_id", userIdentity.distinctId);
                requestParams.put("#client_user_id", userIdentity.clientUserId);

                // Custom fetch parameters are written last, so a custom key such as "#os"
                // overwrites the preset value of the same name.
                Set<String> keys = controller.customFetchParams.keySet();
                for (String key : keys) {
                    Object value = controller.customFetchParams.get(key);
                    requestParams.put(key, value);
                }

                params.put("request_params", requestParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * Returns null only for a null response. Otherwise, code 0 with non-null data means a
     * verified, decoded payload. Codes -10100 to -10102 mark local parse or signature failures,
     * and any other value is the server's code or the HTTP status.
     */
    public static FetchResponse parseResponse(TDNetResponse res, String appId) {
        if (res == null) {
            return null;
        }
        FetchResponse fetchResponse = new FetchResponse();
        int code = res.statusCode;
        if (code == 200) {
            try {
                JSONObject resultObject = new JSONObject(res.responseData);
                fetchResponse.code = resultObject.optInt("code");
                fetchResponse.message = resultObject.optString("msg");

                // A nonzero server code keeps the server's code and message and leaves data unset.
                if (fetchResponse.code == 0) {
                    String encodedData = resultObject.optString("data");
                    String headerTimestamp = "";
                    String sign = "";
                    Map<String, List<String>> headers = res.responseHeaders;
                    if (headers != null) {
                        List<String> timestampList = headers.get("timestamp");
                        if (timestampList != null && timestampList.size() > 0) {
                            headerTimestamp = timestampList.get(0);
                        }
                        List<String> signList = res.responseHeaders.get("sign");
                        if (signList != null && signList.size() > 0) {
                            sign = signList.get(0);
                        }
                    }
                    // Both the "timestamp" and "sign" headers are required; only the first value
                    // of each is used.
                    if (TextUtils.isEmpty(headerTimestamp) || TextUtils.isEmpty(sign)) {
                        fetchResponse.code = -10101;
                        fetchResponse.message = "sign not find";
                    } else {
                        // A non-numeric timestamp throws NumberFormatException here, which the
                        // catch below turns into code -10100.
                        fetchResponse.timestamp = Long.parseLong(headerTimestamp);
                        // The expected signature is the SHA-256 of timestamp, then raw data, then
                        // a fixed suffix; for timestamp "42" and data "abc" the digest is taken
                        // over "42abcthinkingdata-remote-config" and compared with the sign
                        // header.
                        String source = headerTimestamp + encodedData + "thinkingdata-remote-config";
                        if (!TextUtils.equals(MessageDigestUtils.calculateSHA256(source), sign)) {
                            fetchResponse.code = -10102;
                            fetchResponse.message = "sign illegal";
                            AnalyticsBridge.trackRiskRecord(appId, "1");
                        } else {
                            // The data field holds gzip-compressed content that must decompress to
                            // a JSON object; a failure at either step ends in code -10100.
                            String unGzipResult = ZipUtils.unGzip(encodedData);
                            fetchResponse.data = new JSONObject(unGzipResult);
                        }
                    }
                }
            } catch (Exception ex) {
                fetchResponse.code = -10100;
                fetchResponse.message = ex.getMessage();
            }
        } else {
            fetchResponse.code = code;
            fetchResponse.message = res.msg;
        }
        return fetchResponse;
    }

    /**
     * Copies only appId, templateCode and needsRefresh into new ConfigKey objects; a null list
     * gives null and an empty list gives an empty copy.
     */
    public static ArrayList<ConfigKey> copyTasks(List<ConfigKey> tasks) {
        if(tasks == null){
            return null;
        }
        ArrayList<ConfigKey> copies = new ArrayList<>();
        for (ConfigKey temp : tasks) {
            ConfigKey configKey = new ConfigKey(temp.appId, temp.templateCode);
            configKey.needsRefresh = temp.needsRefresh;
            copies.add(configKey);
        }
        return copies;
    }

    /**
     * Returns null when appId or serverUrl is empty after copying. Otherwise it returns a copy
     * with spaces removed from appId and an empty template code replaced by "default".
     */
    public static TDRemoteConfigSettings copySettings(TDRemoteConfigSettings settings) {
        TDRemoteConfigSettings remoteConfigSettings = new TDRemoteConfigSettings();
        remoteConfigSettings.appId = settings.appId;
        remoteConfigSettings.serverUrl = settings.serverUrl;
        remoteConfigSettings.templateCode = settings.templateCode;
        remoteConfigSettings.mode = settings.mode;

        if (settings.getCustomFetchParams() != null) {
            try {
                JSONObject resultObject = new JSONObject();
                // Only top-level keys are copied; opt returns the stored values themselves, so
                // nested JSON values are shared with the source.
                Iterator<String> keys = settings.getCustomFetchParams().keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    resultObject.put(key, settings.getCustomFetchParams().opt(key));
                }
                remoteConfigSettings.setCustomFetchParams(resultObject);
            } catch (Exception e) {

            }
        }

        if (TextUtils.isEmpty(remoteConfigSettings.appId)
                || TextUtils.isEmpty(remoteConfigSettings.serverUrl)
        ) {
            TdLogger.info("appId or serverUrl can not be empty");
            return null;
        }
        // Spaces are removed anywhere in the id, so "ab c" becomes "abc"; the empty check above
        // runs on the value before this step.
        remoteConfigSettings.appId = remoteConfigSettings.appId.replace(" ", "");
        if (TextUtils.isEmpty(remoteConfigSettings.templateCode)) {
            remoteConfigSettings.templateCode = "default";
        }

        return remoteConfigSettings;
    }
}
