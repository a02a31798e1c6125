/*
 * Drives the remote-config SDK against a local config server and checks how it starts. It covers
 * the log switch, the reported SDK version, init by app id and URL, by settings and through the
 * analytics plug-in, debug polling, rejected init arguments, and the system config that halts an
 * app. Each test sets templates on the server, calls the static TDRemoteConfig API, then waits for
 * recorded requests or for values read back through getData. The static SDK state, the
 * SystemConfigManager singleton, the server's request log and ShadowLog carry over between the
 * steps of a test.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings.TDRemoteConfigMode;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import standin.AnalyticsStandIn;

/** Logging, version, init (app, settings, router plug-in) and the system config. */
public class StartTest extends RcTestBase {

    @Test
    public void enableLogTurnsLogLinesOnAndOff() {
        TDRemoteConfig.enableLog(true);
        TDRemoteConfig.init(context, "", server.url());
        assertEquals(1, emptyIdLines());
        // With logging off, the second rejected init writes nothing, so the count stays at one
        // instead of becoming two.
        TDRemoteConfig.enableLog(false);
        TDRemoteConfig.init(context, "", server.url());
        assertEquals(1, emptyIdLines());
    }

    /**
     * Counts captured lines under the SDK tag that carry the empty-argument message; each rejected
     * init made while logging is on adds one.
     */
    private static long emptyIdLines() {
        return ShadowLog.getLogsForTag("TDRemoteConfigSDK").stream()
                .filter(l -> l.msg.contains("appId or serverUrl can not be empty")).count();
    }

    @Test
    public void sdkVersionIs121AndIsSent() throws Exception {
        assertEquals("1.2.1", TDRemoteConfig.getSDKVersion());
        init();
        // The same version string travels in each fetch, under request_params, then
        // sdk_version_detail, then tdRemoteConfig.
        assertEquals("1.2.1", awaitFetch(1).getJSONObject("request_params")
                .getJSONObject("sdk_version_detail").getString("tdRemoteConfig"));
    }

    @Test
    public void initStartsAppsAndTemplatesAndTheFirstAppIsTheDefault() throws Exception {
        freshDefaultApp();
        String second = newAppId();
        serve("default", template("immediately", 600, "k", "first"));
        serve("t2", template("immediately", 600, "k", "template t2"));
        // The second app id gets its own default template with a distinct value, so reads can tell
        // the two apps apart.
        server.setTemplate(second, "default", template("immediately", 600, "k", "second"));
        init();
        TDRemoteConfig.init(context, settings("t2", null));
        TDRemoteConfig.init(context, second, server.url());
        // An empty template code reads the default template of the first app.
        awaitValue("", "k", "first");
        awaitValue("t2", "k", "template t2");
        await("second app", () -> "second".equals(TDRemoteConfig.getData(second, "").get("k").stringValue()));
        // The no-argument getData still reads the first app after a second app was started.
        assertEquals("first", TDRemoteConfig.getData().get("k").stringValue());
        // Index one is the fetch made for template t2, which follows the first app's default
        // fetch.
        assertEquals("t2", fetches().get(1).getString("template_code"));
        // the same template again is ignored
        TDRemoteConfig.init(context, settings("t2", null));
        drain();
        // Still two fetches: the repeated settings added no template and sent no request.
        assertEquals(2, fetches().size());
    }

    @Test
    public void debugModeUsesTheDebugUrlAndPollsEveryFiveSeconds() throws Exception {
        serve("default", template("immediately", 600, "k", "debug"));
        TDRemoteConfig.init(context, settings(null, TDRemoteConfigMode.DEBUG));
        // Debug mode sends its fetch to the debug endpoint rather than the normal one.
        await("debug fetch", () -> fetches(appId, "/v1/remote-config/debug").size() == 1);
        awaitValue("", "k", "debug");
        // fresh config, yet every 5 s tick fetches it again
        tickUntil("debug poll", 5, () -> fetches(appId, "/v1/remote-config/debug").size() >= 2);
        // The normal fetch list stays empty, so in debug mode nothing went through the regular
        // route.
        assertTrue(fetches().isEmpty());
    }

    @Test
    public void emptyAppIdOrServerUrlIsIgnored() {
        TDRemoteConfig.init(context, "", server.url());
        TDRemoteConfig.init(context, appId, "");
        TDRemoteConfig.init(context, appId, null);
        // Lets queued background work finish, so an empty request log means nothing was sent, not
        // that nothing was sent yet.
        drain();
        assertTrue(server.requests(GET).isEmpty());
        assertTrue(server.requests("/v1/remote-config/config").isEmpty());
        // An app that never started reads as null for any key instead of failing.
        assertNull(TDRemoteConfig.getData(appId, "").get("k").stringValue());
    }

    @Test
    public void analyticsSdkStartsThePluginThroughTheRouter() throws Exception {
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        serve("default", template("immediately", 600, "k", "plugin"));
        TDSettings settings = new TDSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        // These fetch params come back inside request_params of the first fetch.
        settings.rccFetchParams = new JSONObject().put("channel", "store");
        analytics.initPlugins(context, Collections.singletonList(settings));
        JSONObject params = awaitFetch(1).getJSONObject("request_params");
        assertEquals("store", params.getString("channel"));
        assertEquals(analytics.getDistinctId(appId), params.getString("#distinct_id"));
        awaitValue("", "k", "plugin");
    }

    @Test
    public void systemConfigDisablingTheClientStopsTheApp() throws Exception {
        // the server's reply decides over the copy saved at an earlier start
        context.getSharedPreferences("td_remote_config_sp", 0).edit()
                .putString("td_system_config_" + appId, "{\"rcc_client\":{\"disabled\":false}}").commit();
        server.setSystemConfig(appId, "{\"rcc_client\":{\"disabled\":true}}");
        serve("default", template("immediately", 600, "k", "v"));
        init();
        // The stop flag turns on once the server's system config reply has been applied.
        await("system config", () -> SystemConfigManager.getInstance().isRCCStop(appId));
        drain();
        // Fetches are counted after the stop; neither call below may add one.
        int fetched = fetches().size();
        TDRemoteConfig.fetch(appId, "");
        TDRemoteConfig.setDefaultValues(new JSONObject().put("d", "default"), appId);
        drain();
        assertEquals(fetched, fetches().size());
        // Both the fetched value and the default just set read as null, because
        // TDAppSetting.getTemplateSetting returns null while the app is stopped.
        assertNull(value("", "k"));
        assertNull(value("", "d"));
    }

    @Test
    public void systemConfigStopsOnlyTheListedVersion() throws Exception {
        String other = newAppId();
        // This list names only versions other than the 1.2.1 checked above, so the first app keeps
        // running.
        server.setSystemConfig(appId, "{\"rcc_client\":{\"disabled_version_list\":[\"1.2.6\",\"1.3.1\"]}}");
        // The second app lists 1.2.1, so it is stopped even though disabled is false.
        server.setSystemConfig(other, "{\"rcc_client\":{\"disabled\":false,\"disabled_version_list\":[\"1.2.1\"]}}");
        init();
        TDRemoteConfig.init(context, other, server.url());
        await("system config", () -> SystemConfigManager.getInstance().isRCCStop(other));
        drain();
        assertFalse(SystemConfigManager.getInstance().isRCCStop(appId));
        TDRemoteConfig.setDefaultValues(new JSONObject().put("d", "default"), appId);
        // Defaults still work for the app that was not stopped.
        assertEquals("default", value("", "d"));
    }
}
