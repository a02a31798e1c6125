/*
 * For an "init" call that carries a context and a list of settings, starts remote config once per
 * settings entry. Each entry is copied into a fresh TDRemoteConfigSettings, its log flag is
 * applied, and TDRemoteConfig.init runs with it. Calls with any other method name, or without a
 * context or settings list, do nothing.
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
    public void onMethodCall(MethodCall call) {
        // Any exception is swallowed, so a failure on one entry also skips every entry after it,
        // and the caller sees no error.
        try{
            if (TextUtils.equals(call.method, "init")) {
                Context context = call.argument("context");
                List<TDSettings> settingsList = call.argument("settings");
                if(context != null && settingsList != null) {
                    for(TDSettings settings : settingsList){
                        TDRemoteConfigSettings remoteConfigSettings = new TDRemoteConfigSettings();
                        remoteConfigSettings.appId = settings.appId;
                        remoteConfigSettings.serverUrl = settings.serverUrl;
                        remoteConfigSettings.setCustomFetchParams(settings.rccFetchParams);
                        // DEBUG and DEBUG_ONLY both map to the single DEBUG mode; any other mode
                        // leaves the field at whatever TDRemoteConfigSettings starts with.
                        if(settings.mode == TDSettings.TDMode.DEBUG || settings.mode == TDSettings.TDMode.DEBUG_ONLY){
                            remoteConfigSettings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
                        }
                        // Logging is set before each init, so each entry's init runs with that
                        // entry's own flag.
                        TDRemoteConfig.enableLog(settings.enableLog);
                        TDRemoteConfig.init(context,remoteConfigSettings);
                    }
                }
            }
        }catch (Exception ignored){
        }
    }
}
