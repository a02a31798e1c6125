/*
 * Runs each remote-config job end to end, as an app or the analytics SDK would drive it: init
 * variants, plugin start through the router, fetch and apply by strategy, reads that fall back to
 * defaults, custom and client parameters, fetch listeners, kill switch, timer, network and
 * foreground refreshes, account changes, user ids, the frequency limit, tamper and debug reports.
 * Every test reads what the local config server received for this test's app id and what the
 * analytics object tracked. Clock-driven paths are advanced explicitly, while expirations and the
 * per-minute limit also need real time.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.remoteconfig.core.RemoteConfigCore;
import cn.thinkingdata.remoteconfig.core.TDObject;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteStatusObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AnalyticsStandIn;
import standin.ConfigServer.Reply;

/** One test per job, driven as an app or the analytics SDK drives the part. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigJobsTest extends RemoteConfigTestBase {

    @Test
    public void enableLogTurnsLogLinesOnAndOff() throws Exception {
        TDRemoteConfig.enableLog(true);
        initWith(template("k", 1));
        // With logging on, init writes lines under the SDK's log tag.
        assertFalse(ShadowLog.getLogsForTag("TDRemoteConfigSDK").isEmpty());
        TDRemoteConfig.enableLog(false);
        // Clears the earlier lines so only output after logging is turned off is checked.
        ShadowLog.clear();
        TDRemoteConfig.fetch(appId, "");
        awaitFetches(2);
        assertTrue(ShadowLog.getLogsForTag("TDRemoteConfigSDK").isEmpty());
    }

    @Test
    public void initVariants() throws Exception {
        server.setTemplate(appId, "default", template("k", 1));
        server.setTemplate(appId, "tplB", template("b", 2));
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        // A leading space in the app id and an extra path on the server URL still let the debug
        // pull reach the debug path for the trimmed id.
        settings.appId = " " + appId;
        settings.serverUrl = server.url() + "/some/path";
        settings.templateCode = "tplB";
        settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        TDRemoteConfig.init(context, settings);
        awaitFetches(DEBUG, 1);
        assertEquals("tplB", fetches(DEBUG, appId).get(0).headers.get("template_code"));
        advance(5000);
        awaitFetches(DEBUG, 2);

        // A second init of the same app in NORMAL mode fetches the default template; data already
        // fetched for tplB is kept.
        TDRemoteConfig.init(context, appId, server.url());
        awaitFetches(1);
        assertEquals("", lastBody().getString("template_code"));
        assertEquals(2L, (long) TDRemoteConfig.getData(appId, "tplB").get("b").longValue());
        assertEquals(1L, (long) TDRemoteConfig.getData().get("k").longValue());

        String second = newAppId();
        server.setTemplate(second, "default", template("k", 9));
        TDRemoteConfig.init(context, second, server.url());
        waitFor("second app", () -> fetches(GET, second).size() == 1);
        flush();
        assertEquals(9L, (long) TDRemoteConfig.getData(second, "").get("k").longValue());
        // getData() without an app id keeps reading the first app initialized, not the latest one.
        assertEquals(1L, (long) TDRemoteConfig.getData().get("k").longValue());

        String ignored = newAppId();
        // Init with an empty server URL or an empty app id is ignored: no core instance is made,
        // and the default app is unchanged.
        TDRemoteConfig.init(context, ignored, "");
        TDRemoteConfig.init(context, "", server.url());
        flush();
        assertNull(RemoteConfigCore.getInstance(ignored));
        assertEquals(1L, (long) TDRemoteConfig.getData().get("k").longValue());
    }

    @Test
    public void pluginStartsThroughTheRouter() throws Exception {
        String debugApp = newAppId();
        String debugOnlyApp = newAppId();
        List<TDSettings> list = new ArrayList<>();
        for (String id : Arrays.asList(appId, debugApp, debugOnlyApp)) {
            server.setTemplate(id, "default", template("k", 1));
            TDSettings settings = new TDSettings();
            settings.appId = id;
            settings.serverUrl = server.url();
            // Each app's rccFetchParams carry its own id as "channel", so every request can be
            // matched to the settings it came from.
            settings.rccFetchParams = new JSONObject().put("channel", id);
            list.add(settings);
        }
        list.get(1).mode = TDSettings.TDMode.DEBUG;
        list.get(2).mode = TDSettings.TDMode.DEBUG_ONLY;
        // NORMAL sends a GET fetch with its channel param; both DEBUG and DEBUG_ONLY poll the
        // debug path.
        analytics.initPlugins(context, list);
        awaitFetches(1);
        assertEquals(appId, lastParams().getString("channel"));
        waitFor("debug fetches", () -> fetches(DEBUG, debugApp).size() == 1 && fetches(DEBUG, debugOnlyApp).size() == 1);
        assertEquals(debugApp, fetches(DEBUG, debugApp).get(0).json().getJSONObject("request_params").getString("channel"));
    }

    @Test
    public void fetchStoresAndAppliesByStrategy() throws Exception {
        initWith(template("k", 1));
        server.setTemplate(appId, "default", template("k", 2, "when", "2024-01-02 03:04:05")
                .put("type", new JSONObject().put("when", "datetime")));
        TDRemoteConfig.fetch();
        awaitFetches(2);
        assertEquals(2L, (long) TDRemoteConfig.getData().get("k").longValue());
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2024-01-02 03:04:05").toString();
        assertEquals(date, TDRemoteConfig.getData().get("when").stringValue());

        // Strategy "next" stores the fetched config without applying it, so k stays at 2 in this
        // run.
        server.setTemplate(appId, "default", templateOf("next", 0, "k", 3));
        TDRemoteConfig.fetch(appId, "default");
        awaitFetches(3);
        assertEquals(2L, (long) TDRemoteConfig.getData().get("k").longValue());
        // the stored config is what the next start applies
        server.enqueue(Reply.status(500));
        restart();
        awaitFetches(4);
        assertEquals(3L, (long) TDRemoteConfig.getData(appId, "").get("k").longValue());
    }

    @Test
    public void getDataReadsConfigThenDefaults() throws Exception {
        JSONObject list = new JSONObject().put("v", 1);
        initWith(template("s", "text", "n", 5, "d", 2.5, "b", true,
                "obj", new JSONObject().put("arr", new JSONArray("[1,2,3]")).put("inner", new JSONObject().put("x", "y")),
                "list", new JSONArray().put(list).put(new JSONObject().put("v", 2))));
        // Default "obj" adds fromDefault beside the remote obj; its six-element "arr" does not
        // replace the remote three-element one.
        TDRemoteConfig.setDefaultValues(new JSONObject().put("onlyDefault", "dflt").put("obj", new JSONObject().put("fromDefault", 7).put("arr", new JSONArray("[9,9,9,9,9,9]"))));
        TDObject data = TDRemoteConfig.getData(appId, "");
        assertEquals("text", data.get("s").stringValue());
        data = TDRemoteConfig.getData();
        assertEquals(5L, (long) data.get("n").longValue());
        assertEquals(2.5, TDRemoteConfig.getData().get("d").doubleValue(), 0);
        assertTrue(TDRemoteConfig.getData().get("b").booleanValue());
        assertEquals(2L, (long) TDRemoteConfig.getData().get("obj").get("arr").get(1).longValue());
        assertEquals("y", TDRemoteConfig.getData().get("obj").get("inner").get("x").stringValue());
        // Keeps only list elements whose v is above 1: of v=1 and v=2, only the second remains.
        JSONArray filtered = TDRemoteConfig.getData().get("list").arrayWithFilter(v -> v.get("v").longValue() > 1).arrayValue();
        assertEquals("[{\"v\":2}]", filtered.toString());
        assertEquals("dflt", TDRemoteConfig.getData().get("onlyDefault").stringValue());
        assertEquals(7L, (long) TDRemoteConfig.getData().get("obj").get("fromDefault").longValue());
        // Index 5 is past the remote array [1,2,3], so the given fallback is returned, not the
        // default array's element.
        assertEquals("fallback", TDRemoteConfig.getData().get("obj").get("arr").get(5, "fallback").stringValue());
        assertEquals("given", TDRemoteConfig.getData().get("missing", "given").stringValue());
        TDObject unknown = TDRemoteConfig.getData(newAppId(), "");
        // An app id that was never initialized gives empty reads instead of failing.
        assertNull(unknown.get("s").stringValue());
        assertNull(unknown.objectValue());
    }

    @Test
    public void defaultValuesFromJsonFileAndAsset() throws Exception {
        initWith(template("remote", 1));
        File file = File.createTempFile("defaults", ".json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"file_key\": \"from file\"}");
        }
        TDRemoteConfig.setDefaultValues(new JSONObject().put("json_key", "from json"));
        TDRemoteConfig.setDefaultValues(file.getAbsolutePath(), appId);
        // A plain name is read as an asset; defaults from JSON, file and asset all apply together.
        TDRemoteConfig.setDefaultValues("rcc_defaults.json");
        flush();
        TDObject data = TDRemoteConfig.getData();
        assertEquals("from json", data.get("json_key").stringValue());
        assertEquals("from file", TDRemoteConfig.getData().get("file_key").stringValue());
        assertEquals("from asset", TDRemoteConfig.getData().get("asset_key").stringValue());
        assertTrue(TDRemoteConfig.getData().get("asset_nested").get("inner").booleanValue());
        TDRemoteConfig.clearDefaultValues();
        assertNull(TDRemoteConfig.getData().get("json_key").stringValue());
        assertNull(TDRemoteConfig.getData().get("asset_key").stringValue());
        // clearDefaultValues removes every default source but leaves fetched config in place.
        assertEquals(1L, (long) TDRemoteConfig.getData().get("remote").longValue());
    }

    @Test
    public void customFetchParamsAreSentAsStrings() throws Exception {
        server.setTemplate(appId, "default", template("k", 1));
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.setCustomFetchParams(new JSONObject().put("fromSettings", 1));
        TDRemoteConfig.init(context, settings);
        awaitFetches(1);
        // Custom fetch params are sent as strings: 1 becomes "1", 3 becomes "3" and true becomes
        // "true".
        assertEquals("1", lastParams().get("fromSettings"));
        TDRemoteConfig.setCustomFetchParams(new JSONObject().put("level", 3).put("vip", true));
        TDRemoteConfig.removeCustomFetchParam("fromSettings");
        TDRemoteConfig.fetch();
        awaitFetches(2);
        JSONObject params = lastParams();
        assertEquals("3", params.get("level"));
        assertEquals("true", params.get("vip"));
        assertFalse(params.has("fromSettings"));
    }

    @Test
    public void clientParamsAreKeptAndPersisted() throws Exception {
        initWith(template());
        // Keys carry the app id because one shared preferences file holds the client values.
        String count = appId + "count";
        String name = appId + "name";
        String gone = appId + "gone";
        TDRemoteConfig.addClientParams(new JSONObject().put(count, 1).put(name, "a").put(gone, "x"));
        TDRemoteConfig.removeClientParam(gone);
        TDRemoteConfig.accumulateNum(count, 2.5);
        // accumulateNum adds to numbers only: 1 + 2.5 gives 3.5, while the string "a" is left as
        // it is.
        TDRemoteConfig.accumulateNum(name, 1);
        flush();
        assertEquals(3.5, (Double) TDRemoteConfig.getClientParamValueForKey(count), 0);
        JSONObject all = TDRemoteConfig.getClientParams();
        assertEquals("a", all.get(name));
        assertFalse(all.has(gone));
        // Client values are persisted as one JSON string under td_client_value, with the removed
        // key absent.
        JSONObject stored = new JSONObject(context.getSharedPreferences("td_remote_config_sp", 0).getString("td_client_value", "{}"));
        assertEquals(3.5, stored.getDouble(count), 0);
        assertEquals("a", stored.get(name));
        assertFalse(stored.has(gone));
    }

    @Test
    public void fetchListenerIsCalledAfterImmediateApply() throws Exception {
        initWith(template("k", 1));
        List<JSONObject> calls = new ArrayList<>();
        TDRemoteConfig.addConfigFetchListener(calls::add);
        server.setTemplate(appId, "default", template("k", 2, "#strategy_status_map", new JSONObject().put("s1", 1)));
        TDRemoteConfig.fetch();
        awaitFetches(2);
        // The listener runs once, after the immediately applied fetch.
        assertEquals(1, calls.size());
        // The "#strategy_status_map" entry of the config reaches the listener under
        // strategy_status_map.
        assertEquals(1, calls.get(0).getJSONObject("strategy_status_map").getInt("s1"));
    }

    @Test
    public void sdkVersionIs126() throws Exception {
        assertEquals("1.2.6", TDRemoteConfig.getSDKVersion());
        initWith(template());
        // The version is also sent in every request, under sdk_version_detail.tdRemoteConfig.
        assertEquals("1.2.6", lastParams().getJSONObject("sdk_version_detail").getString("tdRemoteConfig"));
    }

    @Test
    public void systemConfigStopsTheApp() throws Exception {
        // the server's reply decides over the copy saved at an earlier start
        context.getSharedPreferences("td_remote_config_sp", 0).edit()
                .putString("td_system_config_" + appId, "{\"rcc_client\":{\"disabled\":false}}").commit();
        server.setSystemConfig(appId, "{\"rcc_client\":{\"disabled\":true}}");
        server.setTemplate(appId, "default", template("k", 1));
        TDRemoteConfig.init(context, appId, server.url());
        waitFor("kill switch", () -> SystemConfigManager.getInstance().isRCCStop(appId));
        flush();
        int sent = fetches().size();
        TDRemoteConfig.fetch(appId, "");
        TDRemoteConfig.setDefaultValues(new JSONObject().put("d", 1), appId);
        flush();
        // Once stopped, fetch sends no request and setDefaultValues stores nothing.
        assertEquals(sent, fetches().size());
        assertNull(TDRemoteConfig.getData(appId, "").get("k").longValue());
        assertNull(TDRemoteConfig.getData(appId, "").get("d").longValue());
    }

    @Test
    public void errorCodeStopsThePeriodicRefresh() throws Exception {
        initWith(templateOf("immediately", 1, "k", 1));
        server.enqueue(Reply.code(-50, "stop"));
        TDRemoteConfig.fetch();
        awaitFetches(2);
        // Waits past the one-second expiration; after the final -50 answer, two timer rounds send
        // nothing.
        Thread.sleep(2100);
        advance(30000);
        advance(30000);
        assertEquals(2, fetches().size());
    }

    @Test
    public void timerRefetchesExpiredConfig() throws Exception {
        initWith(templateOf("immediately", 1, "k", 1));
        // Lets the one-second expiration pass in real time, so the timer fired by advance() finds
        // the config expired.
        Thread.sleep(2100);
        server.setTemplate(appId, "default", template("k", 2));
        advance(30000);
        awaitFetches(2);
        assertEquals(2L, (long) TDRemoteConfig.getData().get("k").longValue());
    }

    @Test
    public void offlineTemplateIsFetchedWhenTheNetworkReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, init queues the template instead of fetching it.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.setTemplate(appId, "default", template("k", 1));
        TDRemoteConfig.init(context, appId, server.url());
        flush();
        assertEquals(0, fetches().size());
        shadowOf(cm).setActiveNetworkInfo(online);
        // A connectivity broadcast with the network back sends the queued fetch.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitFetches(1);
        assertEquals(1L, (long) TDRemoteConfig.getData().get("k").longValue());
        // the waiting list is done: a later network event fetches nothing
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        flush();
        assertEquals(1, fetches().size());
    }

    @Test
    public void foregroundRefetchesConfigOlderThanSixHours() throws Exception {
        initWith(template("k", 1));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        flush();
        // After stopping the activity, the next activity start counts as a return to the
        // foreground.
        activity.stop();
        flush();
        assertEquals(1, fetches().size());
        // Six hours plus one minute (21,660,000 ms) on the analytics clock makes the stored config
        // old enough to refetch.
        analytics.advanceClock(6 * 3600 * 1000L + 60000);
        Robolectric.buildActivity(Activity.class).setup();
        awaitFetches(2);
    }

    @Test
    public void accountChangeRefetchesWithTheNewIds() throws Exception {
        initWith(template("k", 1));
        String clientUserId = lastParams().getString("#client_user_id");
        List<String> told = new CopyOnWriteArrayList<>();
        TDRemoteStatusObserver observer = new StatusRecorder(appId, told);
        TDRemoteConfigObservable.getInstance().addObserver(observer);
        try {
            // The -50 answers the login fetch, so the data is cleared and the empty state can be
            // checked.
            server.enqueue(Reply.code(-50, "keep it empty"));
            analytics.login(appId, "user1");
            awaitFetches(2);
            assertEquals("user1", lastParams().getString("#account_id"));
            // Login changes the account id but keeps the client user id.
            assertEquals(clientUserId, lastParams().getString("#client_user_id"));
            assertNull(TDRemoteConfig.getData().get("k").longValue());
            assertTrue(told.contains("account default " + clientUserId));

            analytics.logout(appId);
            awaitFetches(3);
            assertFalse(lastParams().has("#account_id"));
            // Logout fetches without an account id, and k=1 is applied again, which the observer
            // sees as an apply.
            assertEquals(1L, (long) TDRemoteConfig.getData().get("k").longValue());
            assertTrue(told.contains("apply default " + clientUserId));
        } finally {
            TDRemoteConfigObservable.getInstance().removeObserver(observer);
        }
    }

    @Test
    public void accountChangeRefetchesTheTemplatesAfterOneAtTheFrequencyLimit() throws Exception {
        // Waits for the first 45 s of a wall-clock minute, so every fetch below falls within one
        // minute.
        while (System.currentTimeMillis() % 60000 > 45000) {
            Thread.sleep(200);
        }
        server.setTemplate(appId, "t2", template("k", 2));
        initWith(template("k", 1));
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.templateCode = "t2";
        TDRemoteConfig.init(context, settings);
        awaitFetches(2);
        // "default", which the template map holds before "t2", reaches the frequency limit
        TDRemoteConfig.fetch();
        TDRemoteConfig.fetch();
        TDRemoteConfig.fetch();
        flush();
        // Default has init plus two manual fetches, three in the minute, so the third manual fetch
        // is held; t2 has only its init fetch.
        assertEquals(4, fetches().size());
        server.setTemplate(appId, "t2", template("k", 3));
        analytics.login(appId, "user1");
        // Login refetches each template; default is at the limit, but t2 still goes through and
        // applies k=3.
        waitFor("t2 refetch", () -> Long.valueOf(3).equals(TDRemoteConfig.getData(appId, "t2").get("k").longValue()));
    }

    @Test
    public void clientUserIdAndLocalUserIdAreKept() throws Exception {
        JSONObject template = template("k", 1).put("localUserId", "L1");
        // userIdPeriod 3 keeps the server's local user id for three seconds.
        template.getJSONObject("templateInfo").put("userIdPeriod", 3);
        initWith(template);
        String clientUserId = lastParams().getString("#client_user_id");
        // The first request has no local user id yet; it is sent once an answer has delivered L1.
        assertFalse(lastBody().has("local_user_id"));
        TDRemoteConfig.fetch();
        awaitFetches(2);
        assertEquals("L1", lastBody().getString("local_user_id"));

        restart();
        awaitFetches(3);
        // The client user id and L1 both survive a restart.
        assertEquals(clientUserId, lastParams().getString("#client_user_id"));
        assertEquals("L1", lastBody().getString("local_user_id"));
        // After 4.1 s the three-second period has passed, so the next fetch omits local_user_id.
        Thread.sleep(4100);
        TDRemoteConfig.fetch(appId, "");
        awaitFetches(4);
        assertFalse(lastBody().has("local_user_id"));

        // Installing the analytics side again makes the restarted instance send a new client user
        // id and no local one.
        AnalyticsStandIn.install();
        restart();
        awaitFetches(5);
        assertNotEquals(clientUserId, lastParams().getString("#client_user_id"));
        assertFalse(lastBody().has("local_user_id"));
    }

    @Test
    public void fourthFetchInAMinuteIsDoneLater() throws Exception {
        // Keeps the four fetches inside the first 50 s of a wall-clock minute, so only the fourth
        // is held.
        while (System.currentTimeMillis() % 60000 > 50000) {
            Thread.sleep(200);
        }
        initWith(template("k", 1));
        TDRemoteConfig.fetch();
        TDRemoteConfig.fetch();
        TDRemoteConfig.fetch();
        flush();
        assertEquals(3, fetches().size());
        long end = System.currentTimeMillis() + 80000;
        // The held fetch waits for the next real minute and its timer message, so each round
        // advances a minute and sleeps a real second, giving up after 80 s.
        while (fetches().size() < 4) {
            assertTrue(System.currentTimeMillis() < end);
            advance(60000);
            Thread.sleep(1000);
        }
    }

    @Test
    public void tamperedConfigFileIsReportedAtTheNextStart() throws Exception {
        initWith(template("k", 1));
        restart();
        awaitFetches(2);
        // A restart with the config file untouched reports no tamper record.
        assertTrue(risks("2").isEmpty());
        File file = new File(context.getApplicationInfo().dataDir, "shared_prefs/td.remote.config." + appId + ".xml");
        // Moving the file's modification time back a minute makes the next start report one risk
        // record of type "2".
        assertTrue(file.setLastModified(file.lastModified() - 60000));
        restart();
        awaitFetches(3);
        assertEquals(1, risks("2").size());
    }

    @Test
    public void debugPullsAreReported() throws Exception {
        server.setTemplate(appId, "default", template("k", 1));
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        TDRemoteConfig.init(context, settings);
        awaitFetches(DEBUG, 1);
        List<Map<String, Object>> events = analytics.tracked("te_ops_client_debug_test");
        assertEquals(1, events.size());
        assertEquals(appId, events.get(0).get("appId"));
        JSONObject result = ((JSONObject) events.get(0).get("properties")).getJSONObject("#rcc_pull_result");
        // business_type "2" marks a successful pull; the report carries the applied config content
        // and the app id.
        assertEquals("2", result.get("business_type"));
        assertEquals(1, result.getJSONObject("ops_config_content").getInt("k"));
    }
}
