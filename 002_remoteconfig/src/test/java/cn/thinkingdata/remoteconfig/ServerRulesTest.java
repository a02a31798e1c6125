/*
 * Drives the SDK through its public TDRemoteConfig calls against a local config server and checks
 * how server-side rules shape fetching: system-config kill switches, retry and final answer codes,
 * response signs with risk reports, debug-mode reports, config-file tamper checks and the
 * per-minute fetch limit. Each test has its own app id, so requests are told apart by their appid
 * header. Outcomes are read through held fetches, so the listener is attached before the task
 * thread can finish. Timer-driven paths are pushed along by advancing the Robolectric clock and
 * draining the SDK task thread.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import cn.thinkingdata.core.utils.MessageDigestUtils;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.TDTask;
import cn.thinkingdata.remoteconfig.task.TDTaskImpl;
import cn.thinkingdata.remoteconfig.utils.SpUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import standin.ConfigServer.Reply;

/** Jobs 11, 12, 16, 17: system config, server errors, frequency limit, risk and debug reports. */
public class ServerRulesTest extends RccTestBase {

    /**
     * Sets the local default "dk" right after init without waiting, so whether it survives depends
     * on what the startup fetches decide later.
     */
    private void initWithDefault() throws Exception {
        serve("default", "k", "v");
        TDRemoteConfig.init(ctx, appId, server.url());
        TDRemoteConfig.setDefaultValues(new JSONObject().put("dk", "d"), appId);
    }

    @Test
    public void systemConfigDisablingRccStopsFetchesAndTemplateCalls() throws Exception {
        server.setSystemConfig(appId, "{\"rcc_client\":{\"disabled\":true}}");
        initWithDefault();
        // Polls instead of asserting once, because the system config reply arrives asynchronously
        // and clears the default that was set before it.
        await(() -> TDRemoteConfig.getData(appId, "").get("dk").stringValue() == null);
        assertEquals("-1 RCC is stopped", held(() -> TDRemoteConfig.fetch(appId, "")).await());
        // "dk2" is set after the stop is known, so a null read shows the call itself is refused,
        // not that a later step cleared it.
        TDRemoteConfig.setDefaultValues(new JSONObject().put("dk2", "d"), appId);
        assertNull(TDRemoteConfig.getData(appId, "").get("dk2").stringValue());
    }

    @Test
    public void savedSystemConfigDecidesAtStartByVersionList() throws Exception {
        initServed("v");
        String listed = newAppId();
        String other = newAppId();
        // Writes saved copies as an earlier start would have left them; init reads them before any
        // server reply.
        SpUtils.getInstance().putString("td_system_config_" + listed,
                "{\"rcc_client\":{\"disabled\":false,\"disabled_version_list\":[\"1.2.6\",\"1.3.1\"]}}");
        SpUtils.getInstance().putString("td_system_config_" + other,
                "{\"rcc_client\":{\"disabled_version_list\":[\"1.2.6\"]},\"strategy_client\":{\"disabled\":true}}");
        // Only "listed" ends up stopped: its rcc_client has a disabled flag plus a version list,
        // while "other" has no rcc_client disabled flag and still sends its fetch.
        TDRemoteConfig.init(ctx, listed, server.url());
        TDRemoteConfig.init(ctx, other, server.url());
        drain();
        assertEquals("-1 RCC is stopped", held(() -> TDRemoteConfig.fetch(listed, "")).await());
        // Exactly two GET requests: one from initServed for appId and one for "other"; "listed"
        // sends none.
        await(() -> server.requests(GET).size() == 2);
        assertEquals(other, server.requests(GET).get(1).headers.get("appid"));
        // the server's reply in the same run decides over the saved copy
        String switched = newAppId();
        SpUtils.getInstance().putString("td_system_config_" + switched, "{\"rcc_client\":{\"disabled\":false}}");
        server.setSystemConfig(switched, "{\"rcc_client\":{\"disabled\":true}}");
        TDRemoteConfig.init(ctx, switched, server.url());
        // The server's system config lands asynchronously after init, so the stop flag is awaited
        // before the fetch is checked.
        await(() -> SystemConfigManager.getInstance().isRCCStop(switched));
        assertEquals("-1 RCC is stopped", held(() -> TDRemoteConfig.fetch(switched, "")).await());
    }

    @Test
    public void retryCodesAreRetriedForTheInitFetch() throws Exception {
        serve("default", "k", "v");
        server.enqueue(Reply.code(-150, "busy"));
        // Listeners run on the SDK's task thread while the test thread reads the list, hence a
        // copy-on-write list.
        List<String> outcomes = new CopyOnWriteArrayList<>();
        TDTask task = new TDTaskImpl().addOnSuccessListener(() -> outcomes.add("ok"))
                .addOnFailureListener((code, msg) -> outcomes.add(code + " " + msg));
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        // Attaches the test's own task to the init fetch, so its listeners see every attempt: a
        // failure for the -150 reply, then success.
        settings.setFetchTask(task);
        TDRemoteConfig.init(ctx, settings);
        awaitValue(appId, "k", "v");
        await(() -> outcomes.size() == 2);
        assertEquals("[-150 busy, ok]", outcomes.toString());
        assertEquals(2, server.requests(GET).size());
        // The retried request is checked by the server as validly signed, just like the first.
        assertTrue(server.requests(GET).get(1).signValid);
        // a manual fetch has one attempt
        server.enqueue(Reply.code(-150, "busy"));
        assertEquals("-150 busy", fetched());
        // Drains before counting, so a retry queued by the manual fetch would already have been
        // sent; the count stays at 3.
        drain();
        assertEquals(3, server.requests(GET).size());
    }

    @Test
    public void finalErrorsStopTheTimerRefreshWhile5xxKeepsIt() throws Exception {
        server.setTemplate(appId, "default", tpl("immediately", 1, "k", "v"));
        TDRemoteConfig.init(ctx, appId, server.url());
        awaitValue(appId, "k", "v");
        // Keeps the first app id, because appId is reassigned next and posts() filters by the
        // current appId only.
        String kept = appId;
        appId = newAppId();
        server.setTemplate(appId, "default", tpl("immediately", 1, "k", "v"));
        TDRemoteConfig.init(ctx, appId, server.url());
        awaitValue(appId, "k", "v");
        server.enqueue(Reply.code(-5, "gone"));
        assertEquals("-5 gone", held(() -> TDRemoteConfig.fetch(appId, "")).await());
        server.enqueue(Reply.status(503));
        assertTrue(held(() -> TDRemoteConfig.fetch(kept, "")).await().startsWith("503"));
        // Two real seconds outlast the one-second expiration of both configs, so the timer fired
        // by advance() finds them expired.
        sleep(2000);
        advance(30000);
        // Counts the kept app's requests by header: init, the 503 fetch and the timer refresh make
        // 3, since a 5xx keeps the refresh alive.
        await(() -> server.requests(GET).stream().filter(r -> kept.equals(r.headers.get("appid"))).count() == 3);
        drain();
        // The second app stays at 2 (init and the -5 fetch): a final error code ends its timer
        // refresh.
        assertEquals(2, posts(GET).size());
    }

    @Test
    public void badOrMissingResponseSignIsRefusedAndReported() throws Exception {
        initServed("v");
        server.setTemplate(appId, "default", tpl("immediately", 0, "k", "w"));
        server.enqueue(Reply.badSign());
        // A bad sign is refused and reported once as risk type "1"; the new value "w" is never
        // applied.
        assertEquals("-10102 sign illegal", fetched());
        List<Map<String, Object>> risks = analytics.tracked("te_ops_client_risk_record");
        assertEquals(1, risks.size());
        assertEquals("1", ((JSONObject) risks.get(0).get("properties")).getString("#ops_risk_type"));
        server.enqueue(Reply.noSign());
        assertEquals("-10101 sign not find", fetched());
        assertEquals("v", TDRemoteConfig.getData().get("k").stringValue());
    }

    @Test
    public void debugModeReportsPullsAndFallsBackToNormalOnServerAsk() throws Exception {
        JSONObject data = tpl("immediately", 0, "k", "v");
        // The md5 identifies the template content; a debug report is skipped when the same md5 was
        // already reported.
        data.getJSONObject("templateInfo").put("md5", "m1");
        server.setTemplate(appId, "default", data);
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        TDRemoteConfig.init(ctx, settings);
        awaitValue(appId, "k", "v");
        List<Map<String, Object>> events = analytics.tracked("te_ops_client_debug_test");
        assertEquals(1, events.size());
        JSONObject result = ((JSONObject) events.get(0).get("properties")).getJSONObject("#rcc_pull_result");
        assertEquals("2", result.getString("business_type"));
        assertEquals("v", result.getJSONObject("ops_config_content").getString("k"));
        // the same md5 is not reported again; a failure is
        assertEquals("ok", fetched());
        server.enqueue(Reply.code(-7, "x"));
        assertEquals("-7 x", fetched());
        events = analytics.tracked("te_ops_client_debug_test");
        assertEquals(2, events.size());
        result = ((JSONObject) events.get(1).get("properties")).getJSONObject("#rcc_pull_result");
        // Worked count for the end of this test: debug requests are init 1, repeat 1, failure 1,
        // four unlimited fetches 4 and the -202 fetch 1, making 8.
        assertEquals(-7, result.getInt("pull_fail_code"));
        // the frequency limit does not apply in DEBUG
        for (int i = 0; i < 4; i++) {
            assertEquals("ok", fetched());
        }
        server.enqueue(Reply.code(-202, "debug off"));
        assertEquals("-202 debug off", fetched());
        assertEquals("ok", fetched());
        // After -202 the instance falls back to NORMAL mode, so the final fetch is the only one on
        // the GET path.
        assertEquals(1, posts(GET).size());
        assertEquals(8, posts(DEBUG).size());
    }

    @Test
    public void changedConfigFileIsReportedAsRiskAtNextStart() throws Exception {
        initServed("v");
        SharedPreferences app = ctx.getSharedPreferences("td.app.config." + appId, 0);
        File file = new File(ctx.getApplicationInfo().dataDir, "shared_prefs/td.remote.config." + appId + ".xml");
        // The marker is written asynchronously once the config file is stored, so it is awaited
        // before the hash is compared.
        await(() -> !app.getString("last_modify_file", "").isEmpty());
        // The marker is the MD5 of the config file's last-modified time followed by a fixed
        // suffix, so any later change of that time no longer matches.
        assertEquals(MessageDigestUtils.calculateMD5(file.lastModified() + "td-remote-config"),
                app.getString("last_modify_file", ""));
        // Dropping the instance makes the next init run its start checks again, as in a new
        // process.
        restart(appId);
        TDRemoteConfig.init(ctx, appId, server.url());
        drain();
        assertTrue(analytics.tracked("te_ops_client_risk_record").isEmpty());
        // Moving the file's time back one minute breaks the stored hash, which the next start
        // reports as risk type "2" for this app.
        assertTrue(file.setLastModified(file.lastModified() - 60000));
        restart(appId);
        TDRemoteConfig.init(ctx, appId, server.url());
        drain();
        List<Map<String, Object>> risks = analytics.tracked("te_ops_client_risk_record");
        assertEquals(1, risks.size());
        assertEquals("2", ((JSONObject) risks.get(0).get("properties")).getString("#ops_risk_type"));
        assertEquals(appId, risks.get(0).get("appId"));
    }

    @Test
    public void fourthFetchInAMinuteIsRefusedAndDoneSixtySecondsLater() throws Exception {
        // Keeps all requests inside one wall-clock minute: after second 45 it sleeps to one second
        // past the next minute, e.g. at 50.0 s into the minute it sleeps 11 s.
        if (System.currentTimeMillis() / 1000 % 60 > 45) {
            sleep(61000 - System.currentTimeMillis() % 60000);
        }
        initServed("v");
        assertEquals("ok", fetched());
        assertEquals("ok", fetched());
        // initServed's fetch plus the two manual fetches make three in the minute, so the fourth
        // is refused with -1 and deferred.
        assertEquals("-1 request is controlled", fetched());
        assertEquals(3, posts(GET).size());
        server.setTemplate(appId, "default", tpl("immediately", 0, "k", "later"));
        // the delayed fetch runs in the next minute
        sleep(60500 - System.currentTimeMillis() % 60000);
        advance(60000);
        awaitValue(appId, "k", "later");
        assertEquals(4, posts(GET).size());
    }
}
