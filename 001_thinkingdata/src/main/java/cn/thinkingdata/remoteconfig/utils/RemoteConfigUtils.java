/*
 * Helpers for the remote-config fetch: copying task and settings objects, building the request
 * body, and checking and unpacking the server's reply. buildRequestParams puts app and template
 * fields at the top level, plus a "request_params" object built from device preset properties, the
 * analytics provider, SDK versions, user identity and the template's extra params. parseResponse
 * checks the HTTP status and the body "code", reads the "timestamp" and "sign" headers, and
 * compares the header sign with computeSign over timestamp and data. Only then does it gunzip data
 * into a JSONObject. Failures are returned as ConfigResponse status codes rather than thrown.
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
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.task.ConfigKey;
import cn.thinkingdata.remoteconfig.user.UserIdentity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置工具类
 */
public final class RemoteConfigUtils {
    /**
     * 复制 task 列表。
     */
    public static ArrayList<ConfigKey> copyTasks(List<ConfigKey> tasks) {
        // A null list gives null, and an empty list gives a new empty list.
        if (tasks == null) return null;
        ArrayList<ConfigKey> list = new ArrayList<>();
        for (ConfigKey key : tasks) {
            // Only appId, templateCode and debug are carried into each new ConfigKey.
            ConfigKey copy = new ConfigKey(key.appId, key.templateCode);
            copy.debug = key.debug;
            list.add(copy);
        }
        return list;
    }

    /**
     * 复制 TDRemoteConfigSettings 配置属性，appId 或 serverUrl 为空时返回 null。
     */
    public static TDRemoteConfigSettings copySettings(TDRemoteConfigSettings settings) {
        // settings must be non-null, since its fields are read directly.
        TDRemoteConfigSettings copy = new TDRemoteConfigSettings();
        copy.appId = settings.appId;
        copy.serverUrl = settings.serverUrl;
        copy.templateCode = settings.templateCode;
        copy.mode = settings.mode;
        if (settings.getCustomFetchParams() != null) {
            try {
                JSONObject tmpParams = new JSONObject();
                Iterator<String> iterator = settings.getCustomFetchParams().keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // The params object is new, but nested values are shared with the original.
                    tmpParams.put(key, settings.getCustomFetchParams().opt(key));
                }
                // If copying throws, the copy simply has no custom fetch params.
                copy.setCustomFetchParams(tmpParams);
            } catch (Exception e) {
            }
        }

        // An empty appId or serverUrl makes the whole copy null, so callers must check for null.
        if (TextUtils.isEmpty(copy.appId) || TextUtils.isEmpty(copy.serverUrl)) {
            RemoteConfigLog.info("appId or serverUrl can not be empty");
            return null;
        }

        // Removes only space characters, so "ab c" becomes "abc". Tabs and other whitespace are
        // kept.
        copy.appId = copy.appId.replace(" ", "");

        // A null or empty template code becomes "default".
        if (TextUtils.isEmpty(copy.templateCode)) {
            //默认模板
            copy.templateCode = "default";
        }
        return copy;
    }

    /**
     * 构建请求参数
     */
    public static JSONObject buildRequestParams(Context context, String appId, TemplateConfig config, UserIdentity identity) {
        JSONObject object = new JSONObject();
        if (config == null) {
            // A null config gives an empty object without even "appid".
            return object;
        }
        try {
            object.put("appid", appId);
            // identity must be non-null whenever config is non-null.
            if (!TextUtils.isEmpty(identity.localUserId)) {
                object.put("local_user_id", identity.localUserId);
            }
            object.put("template_code", config.getTemplateCode());
            // The response time is sent as a string through concatenation.
            object.put("last_fetch_time", config.responseTime + "");

            JSONObject data = new JSONObject();
            Map<String, Object> presetProperties = TDPresetModel.getInstance(context).getPresetProperties();
            // A preset property missing from the map yields null, and org.json's put then leaves
            // that key out.
            data.put("#carrier", presetProperties.get("#carrier"));
            data.put("#os", presetProperties.get("#os"));
            data.put("#bundle_id", presetProperties.get("#bundle_id"));
            data.put("#device_model", presetProperties.get("#device_model"));
            data.put("#system_language", presetProperties.get("#system_language"));
            data.put("#simulator", presetProperties.get("#simulator"));
            data.put("#manufacturer", presetProperties.get("#manufacturer"));
            data.put("#os_version", presetProperties.get("#os_version"));
            data.put("#app_version", presetProperties.get("#app_version"));
            data.put("#network_type", TDPresetModel.getInstance(context).getCurrentNetworkType());

            data.put("#device_type", presetProperties.get("#device_type"));
            data.put("#device_id", TDPresetModel.getInstance(context).getDeviceId());

            IAnalyticsProvider provider = OpsTracker.getAnalyticsProvider();
            JSONObject sdkVersion = new JSONObject();
            // Without a provider, the zone offset, install time, lib and tdAnalytics version are
            // all left out.
            if (provider != null) {
                Map<String, Object> analyticsProperties = provider.getAnalyticsProperties(appId);
                data.put("#zone_offset", analyticsProperties.get("#zone_offset"));
                data.put("#install_time", analyticsProperties.get("#install_time"));
                data.put("#lib", analyticsProperties.get("#lib"));
                sdkVersion.put("tdAnalytics", analyticsProperties.get("#lib_version"));
            }
            sdkVersion.put("tdRemoteConfig", "1.2.1");

            String strategyVer = null;

            if (TextUtils.isEmpty(strategyVer)) {
                try {
                    //通过反射读取 TDStrategy 的版本号
                    Class<?> tdStrategyClass = Class.forName("cn.thinkingdata.strategy.TDStrategy");
                    Method method = tdStrategyClass.getDeclaredMethod("getSDKVersion");
                    // invoke is given null as the target because getSDKVersion is called as a
                    // static method.
                    strategyVer = (String) method.invoke(null);
                } catch (Exception e) {
                    strategyVer = "";
                }
            }

            // The tdStrategy entry is always present, though it may be an empty string.
            sdkVersion.put("tdStrategy", strategyVer);
            data.put("sdk_version_detail", sdkVersion);

            if (!TextUtils.isEmpty(identity.accountId)) {
                data.put("#account_id", identity.accountId);
            }
            // A null distinct or client user id makes put drop that key instead of storing null.
            data.put("#distinct_id", identity.distinctId);
            data.put("#client_user_id", identity.clientUserId);

            Map<String, Object> extraParams = config.getExtraParams();
            // Extra params are written after the built-in fields, so an extra key such as "#os"
            // overrides the preset value.
            for (String key : extraParams.keySet()) {
                data.put(key, extraParams.get(key));
            }
            object.put("request_params", data);
        } catch (JSONException e) {
            // A JSONException midway leaves the object with only the fields put so far, possibly
            // without "request_params".
            e.printStackTrace();
        }
        return object;
    }

    /**
     * 解析云控接口返回的数据
     */
    public static ConfigResponse parseResponse(TDNetResponse response, String appId) {
        if (response == null) {
            // Null comes back only for a null response. Every other path returns a ConfigResponse.
            return null;
        }
        ConfigResponse result = new ConfigResponse();
        if (response.statusCode == 200) {
            try {
                JSONObject resultObj = new JSONObject(response.responseData);
                // Only body code 0 goes on to signature checks. Any other code is returned with
                // the server's message and no data.
                result.status = resultObj.optInt("code");
                result.message = resultObj.optString("msg");
                if (result.status == 0) {
                    String data = resultObj.optString("data");
                    String timeStamp = "";
                    String sign = "";
                    if (response.responseHeaders != null) {
                        // Each header is read by its exact key, and only the first value is used.
                        List<String> stringList = response.responseHeaders.get("timestamp");
                        if (stringList != null && stringList.size() > 0) {
                            timeStamp = stringList.get(0);
                        }

                        stringList = response.responseHeaders.get("sign");
                        if (stringList != null && stringList.size() > 0) {
                            sign = stringList.get(0);
                        }
                    }

                    if (TextUtils.isEmpty(timeStamp) || TextUtils.isEmpty(sign)) {
                        // A missing timestamp or sign header gives -10101, and data is not read.
                        result.status = -10101;
                        result.message = "sign not find";
                        return result;
                    }
                    // A non-numeric timestamp throws NumberFormatException, which the catch turns
                    // into -10100.
                    result.timestamp = Long.parseLong(timeStamp);

                    //验签
                    String mySign = computeSign(timeStamp, data);
                    if (!TextUtils.equals(sign, mySign)) {
                        result.status = -10102;
                        result.message = "sign illegal";
                        //签名验证失败，上报风险事件
                        OpsTracker.reportRisk(appId, "1");
                        return result;
                    }
                    // A failure in unGzip or in JSON parsing falls through to the -10100 path.
                    String json = ZipUtils.unGzip(data);
                    result.data = new JSONObject(json);
                }
            } catch (Exception e) {
                result.status = -10100;
                // The exception message becomes the result message, and it may be null.
                result.message = e.getMessage();
            }
        } else {
            result.status = response.statusCode;
            result.message = response.msg;
        }
        return result;
    }

    /**
     * 计算 MD5 加密值。
     */
    public static String computeMD5(String input) {
        final String suffix = "td-remote-config";
        // A fixed suffix is appended before hashing, so "abc" hashes "abctd-remote-config".
        return MessageDigestUtils.calculateMD5(input + suffix);
    }

    /**
     * 计算签名
     */
    public static String computeSign(String timeStamp, String data) {
        final String suffix = "thinkingdata-remote-config";
        // The order is timestamp, data, then suffix. For example, timestamp "100" with data "abc"
        // hashes "100abcthinkingdata-remote-config".
        return MessageDigestUtils.calculateSHA256(timeStamp + data + suffix);
    }

}
