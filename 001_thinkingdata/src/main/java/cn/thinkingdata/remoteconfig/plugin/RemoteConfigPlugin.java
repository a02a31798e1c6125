/*
 * Bridges the core router to remote config: only an "init" method call is acted on, and for each
 * TDSettings in its list a TDRemoteConfigSettings is built from the app id, server URL and custom
 * fetch params before TDRemoteConfig is initialized.
 */
package cn.thinkingdata.remoteconfig.plugin;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.router.plugin.IPlugin;
import cn.thinkingdata.core.router.plugin.MethodCall;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

import java.util.List;

public class RemoteConfigPlugin implements IPlugin {
    @Override
    public void onMethodCall(MethodCall methodCall) {
        try {
            if (!TextUtils.equals(methodCall.method, "init")) {
                return;
            }
            Context context = (Context) methodCall.argument("context");
            List<TDSettings> settings = (List<TDSettings>) methodCall.argument("settings");
            // A call missing either argument is dropped without error.
            if (context == null || settings == null) {
                return;
            }
            for (TDSettings sdkSettings : settings){
                TDRemoteConfigSettings rcSettings = new TDRemoteConfigSettings();
                rcSettings.appId = sdkSettings.appId;
                rcSettings.serverUrl = sdkSettings.serverUrl;
                rcSettings.setCustomFetchParams(sdkSettings.rccFetchParams);
                // Applied once per entry, before that entry's init.
                TDRemoteConfig.enableLog(sdkSettings.enableLog);
                TDRemoteConfig.init(context, rcSettings);
            }
        } catch (Exception ignored){
        }
    }
}
