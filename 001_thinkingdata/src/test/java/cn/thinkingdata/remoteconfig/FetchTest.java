/*
 * Tests the fetch path end to end against the local config server. It covers how a fetched
 * template is applied or only stored according to its activation strategy and expiry, and how
 * getData reads typed values and falls back to defaults or explicit fallbacks. It also checks
 * where default values come from, and what each fetch sends in its params, signature and headers.
 * Finally, it checks how error codes, bad signatures and more than three fetches in a minute
 * change later fetching. Each test serves templates, inits its own app id and polls fetch bodies
 * or values through RcTestBase.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.thinkingdata.remoteconfig.core.TDObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import standin.AnalyticsStandIn;
import standin.ConfigServer.Reply;

/** Fetch, reading, defaults, fetch params, the fetch listener, server errors, frequency limit. */
public class FetchTest extends RcTestBase {

    @Test
    public void fetchAppliesImmediatelyAndOnlyStoresNext() throws Exception {
        JSONObject first = template("immediately", 600, "k", "v1", "when", "2024-01-02 03:04:05");
        // The "type" map marks "when" as a datetime, so its string value is the Date parsed from
        // the "yyyy-MM-dd HH:mm:ss" pattern, as built below.
        first.put("type", new JSONObject().put("when", "datetime"));
        serve("default", first);
        init();
        awaitValue("", "k", "v1");
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2024-01-02 03:04:05").toString();
        assertEquals(date, value("", "when"));
        serve("default", template("immediately", 600, "k", "v2"));
        TDRemoteConfig.fetch(appId, "");
        awaitValue("", "k", "v2");
        // A "next" template is only stored under last_fetch_config_default in the prefs, while
        // "v2" keeps being served.
        serve("default", template("next", 600, "k", "v3"));
        TDRemoteConfig.fetch(appId, "");
        await("stored next config", () -> storedConfig().contains("v3"));
        drain();
        assertEquals("v2", value("", "k"));
        // The apply event carries the client user id held by the manager's config store.
        assertTrue(events.contains("applied:" + appId + ":default:" + clientUid()));
    }

    /**
     * Raw JSON of the stored config of template "default", or "" if none is stored yet.
     */
    private String storedConfig() {
        return context.getSharedPreferences("td.remote.config." + appId, Context.MODE_PRIVATE)
                .getString("last_fetch_config_default", "");
    }

    private String clientUid() {
        return cn.thinkingdata.remoteconfig.core.RemoteConfigManager.getInstance(appId).configStore.userId;
    }

    @Test
    public void getDataReadsTypedValuesWithFallbacks() throws Exception {
        serve("default", template("immediately", 600, "s", "text", "n", 5, "d", 2.5, "b", true,
                "obj", new JSONObject().put("inner", "x"),
                "arr", new JSONArray().put(new JSONObject().put("id", 1)).put(new JSONObject().put("id", 2))));
        init();
        // Defaults set after init merge under remote values: "obj" keeps the remote "inner" and
        // gains "from_default".
        TDRemoteConfig.setDefaultValues(new JSONObject().put("only_default", "dv")
                .put("obj", new JSONObject().put("from_default", "y")), appId);
        awaitValue("", "s", "text");
        TDObject data = TDRemoteConfig.getData(appId, "");
        // The 5 served as an int is read as the Long 5.
        assertEquals(Long.valueOf(5), TDRemoteConfig.getData(appId, "").get("n").longValue());
        assertEquals(2.5, TDRemoteConfig.getData(appId, "").get("d").doubleValue(), 0);
        assertTrue(TDRemoteConfig.getData(appId, "").get("b").booleanValue());
        assertEquals("x", data.get("obj").objectValue().getString("inner"));
        assertEquals(Long.valueOf(2), TDRemoteConfig.getData(appId, "").get("arr").get(1).get("id").longValue());
        JSONArray filtered = TDRemoteConfig.getData(appId, "").get("arr")
                .arrayWithFilter(v -> v.get("id").longValue() > 1).arrayValue();
        assertEquals(1, filtered.length());
        assertEquals("dv", value("", "only_default"));
        assertEquals("y", TDRemoteConfig.getData(appId, "").get("obj").get("from_default").stringValue());
        assertEquals("fallback", TDRemoteConfig.getData(appId, "").get("missing", "fallback").stringValue());
        // An app id that was never initialised gives null, not a value of another app.
        assertNull(TDRemoteConfig.getData(newAppId(), "").get("s").stringValue());
    }

    @Test
    public void getDataFallbackRules() throws Exception {
        serve("default", template("immediately", 600, "a", new JSONObject().put("b", new JSONObject())
                .put("l", new JSONArray("[1]")), "str", "1.5"));
        init();
        TDRemoteConfig.setDefaultValues(new JSONObject().put("a", new JSONObject()
                .put("b", new JSONObject().put("c", "deep")).put("x", "two levels").put("l", new JSONArray("[9,9]"))), appId);
        awaitValue("", "str", "1.5");
        // defaults count for paths of up to two levels
        assertEquals("two levels", TDRemoteConfig.getData(appId, "").get("a").get("x").stringValue());
        // A three-level path a.b.c is not filled from defaults, even though the remote "b" is an
        // empty object.
        assertNull(TDRemoteConfig.getData(appId, "").get("a").get("b").get("c").stringValue());
        // Index 1 is missing from the remote array [1], so the explicit fallback wins over the
        // default array [9,9].
        assertEquals("fallback", TDRemoteConfig.getData(appId, "").get("a").get("l").get(1, "fallback").stringValue());
        // The string "1.5" has no long value but parses as the double 1.5.
        assertNull(TDRemoteConfig.getData(appId, "").get("str").longValue());
        assertEquals(1.5, TDRemoteConfig.getData(appId, "").get("str").doubleValue(), 0);
        // Filtering a value that is not an array gives a result whose get(0, "x") is null rather
        // than "x".
        assertNull(TDRemoteConfig.getData(appId, "").get("str").arrayWithFilter(v -> true).get(0, "x").stringValue());
    }

    @Test
    public void expiryDecidesWhetherRemoteValuesAreServedUnlessNext() throws Exception {
        serve("default", template("immediately", 1, "k", "remote"));
        init();
        TDRemoteConfig.setDefaultValues(new JSONObject().put("k", "default"), appId);
        awaitValue("", "k", "remote");
        // Once the one-second expiry passes, the default "default" is served in place of the
        // remote value.
        awaitValue("", "k", "default");
        serve("default", template("next", 1, "k", "next"));
        TDRemoteConfig.fetch(appId, "");
        // Fetching a "next" template serves "remote" again without applying "next", and the
        // assertion after the sleep shows that "remote" then outlives the one-second expiry.
        awaitValue("", "k", "remote");
        sleep(2100);
        assertEquals("remote", value("", "k"));
    }

    @Test
    public void defaultValuesFromJsonFileAndAssetAndClear() throws Exception {
        init();
        TDRemoteConfig.setDefaultValues(new JSONObject().put("json_key", "json"), appId);
        assertEquals("json", value("", "json_key"));
        File file = new File(context.getFilesDir(), "defaults.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"file_key\":\n\"file\"}");
        }
        // An absolute path is read as a JSON file, while the bare name on the next line is read as
        // an asset; both add to the JSON set before them.
        TDRemoteConfig.setDefaultValues(file.getAbsolutePath(), appId);
        TDRemoteConfig.setDefaultValues("rcc_defaults.json", appId);
        drain();
        assertEquals("file", value("", "file_key"));
        assertEquals("from asset", value("", "asset_key"));
        assertTrue(TDRemoteConfig.getData(appId, "").get("asset_nested").get("inner").booleanValue());
        assertEquals("json", value("", "json_key"));
        // Clearing drops defaults from every source at once.
        TDRemoteConfig.clearDefaultValues(appId);
        assertNull(value("", "json_key"));
        assertNull(value("", "asset_key"));
    }

    @Test
    public void defaultsMergeAtTopLevelAndUnreadableSourcesChangeNothing() throws Exception {
        init();
        TDRemoteConfig.setDefaultValues(new JSONObject().put("a", 1).put("b", new JSONObject().put("x", 1)), appId);
        // Merging is top-level only: the new "b" replaces the old one, so b.x is gone and only b.y
        // is left.
        TDRemoteConfig.setDefaultValues(new JSONObject().put("b", new JSONObject().put("y", 2)), appId);
        // A missing file and a missing asset leave the defaults as they were.
        TDRemoteConfig.setDefaultValues(context.getFilesDir() + "/missing.json", appId);
        TDRemoteConfig.setDefaultValues("missing.json", appId);
        drain();
        // The number 1 is read back as the string "1".
        assertEquals("1", value("", "a"));
        assertNull(TDRemoteConfig.getData(appId, "").get("b").get("x").stringValue());
        assertEquals("2", TDRemoteConfig.getData(appId, "").get("b").get("y").stringValue());
    }

    @Test
    public void customFetchParamsAreSentAsStringsInRequestParams() throws Exception {
        TDRemoteConfigSettings settings = settings(null, null);
        settings.setCustomFetchParams(new JSONObject().put("level", 5).put("gone", "x"));
        TDRemoteConfig.init(context, settings);
        JSONObject params = awaitFetch(1).getJSONObject("request_params");
        // Custom params are sent as strings, so 5 arrives as "5".
        assertEquals("5", params.get("level"));
        // A custom param may override a built-in key such as "#os", while "level" set through the
        // settings stays.
        TDRemoteConfig.setCustomFetchParams(new JSONObject().put("#os", "custom"), appId, "");
        TDRemoteConfig.removeCustomFetchParam("gone", appId, "");
        TDRemoteConfig.fetch(appId, "");
        params = awaitFetch(2).getJSONObject("request_params");
        assertEquals("custom", params.getString("#os"));
        assertEquals("5", params.get("level"));
        assertFalse(params.has("gone"));
    }

    @Test
    public void fetchListenerOfTheDefaultAppHearsImmediateApply() throws Exception {
        // Clearing the default app id lets this test's app become the default, which the
        // no-argument fetch and the listener act on.
        freshDefaultApp();
        serve("default", template("immediately", 600, "k", "v", "#strategy_status_map", new JSONObject().put("s1", 1)));
        init();
        awaitValue("", "k", "v");
        JSONObject[] heard = new JSONObject[1];
        TDRemoteConfig.addConfigFetchListener(dict -> heard[0] = dict);
        TDRemoteConfig.fetch();
        await("listener", () -> heard[0] != null);
        // The listener hears the config's "#strategy_status_map" under the key
        // "strategy_status_map".
        assertEquals(1, heard[0].getJSONObject("strategy_status_map").getInt("s1"));
        assertEquals(2, fetches().size());
    }

    @Test
    public void retryCodesRetryTheInitFetchOnly() throws Exception {
        serve("default", template("immediately", 600, "k", "v"));
        // Code -150 on the init fetch makes it retry once, so two fetches appear; code -201 on a
        // later manual fetch is not retried, so the count only reaches three.
        server.enqueue(Reply.code(-150, "busy"));
        init();
        awaitValue("", "k", "v");
        assertEquals(2, fetches().size());
        server.enqueue(Reply.code(-201, "busy"));
        TDRemoteConfig.fetch(appId, "");
        drain();
        assertEquals(3, fetches().size());
    }

    @Test
    public void stopCodesEndPeriodicRefreshAndServerErrorsDoNot() throws Exception {
        String kept = newAppId();
        String notJson = newAppId();
        String[] apps = {appId, kept, notJson};
        Reply[] replies = {Reply.code(-5, "stop"), Reply.status(503), Reply.notJson()};
        for (String app : apps) {
            // Three app ids with a one-second expiry, so each would be refreshed by the timer.
            server.setTemplate(app, "default", template("immediately", 1, "k", "v"));
            TDRemoteConfig.init(context, app, server.url());
            // Each init fetch must be seen before the next app starts, so the counts below start
            // at one for each app.
            await("init fetch", () -> fetches(app, GET).size() == 1);
        }
        drain();
        for (int i = 0; i < apps.length; i++) {
            server.enqueue(replies[i]);
            TDRemoteConfig.fetch(apps[i], "");
            drain();
        }
        // After the expiry, only the app that got a 503 is refetched by the timer; the -5 reply
        // and the reply that is not JSON both stop refresh at two fetches.
        sleep(1100);
        tickUntil("refresh of the 503 app", 30, () -> fetches(kept, GET).size() == 3);
        drain();
        assertEquals(2, fetches(appId, GET).size());
        assertEquals(2, fetches(notJson, GET).size());
    }

    @Test
    public void debugSwitchesToNormalOnMinus202() throws Exception {
        serve("default", template("immediately", 600, "k", "v"));
        // In DEBUG mode, code -202 on the debug path switches the app to normal mode, so the next
        // fetch goes to the GET path and the debug path count stays at one.
        server.enqueue(Reply.code(-202, "not debug"));
        TDRemoteConfig.init(context, settings(null, TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG));
        await("debug fetch", () -> fetches(appId, "/v1/remote-config/debug").size() == 1);
        drain();
        TDRemoteConfig.fetch(appId, "");
        awaitFetch(1);
        awaitValue("", "k", "v");
        assertEquals(1, fetches(appId, "/v1/remote-config/debug").size());
    }

    @Test
    public void badOrMissingResponseSignIsRefusedAndReported() throws Exception {
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        serve("default", template("immediately", 600, "k", "v"));
        // A bad response signature is refused and tracked as risk type "1"; a reply with no
        // signature is refused too, so "k" stays null until a properly signed reply applies it.
        server.enqueue(Reply.badSign());
        init();
        awaitFetch(1);
        await("risk event", () -> analytics.tracked("te_ops_client_risk_record").size() == 1);
        JSONObject properties = (JSONObject) analytics.tracked("te_ops_client_risk_record").get(0).get("properties");
        assertEquals("1", properties.getString("#ops_risk_type"));
        server.enqueue(Reply.noSign());
        TDRemoteConfig.fetch(appId, "");
        drain();
        assertNull(value("", "k"));
        TDRemoteConfig.fetch(appId, "");
        awaitValue("", "k", "v");
    }

    @Test
    public void requestsAreSignedWithTheAppIdAndLastFetchTime() throws Exception {
        serve("t1", template("immediately", 600, "k", "v"));
        TDRemoteConfigSettings settings = settings("t1", null);
        // The app id is given with spaces inside and around it, yet the requests are filtered by
        // the plain appId header, so fetches only match once the spaces are dropped.
        settings.appId = " " + appId.substring(0, 2) + " " + appId.substring(2);
        TDRemoteConfig.init(context, settings);
        long start = System.currentTimeMillis();
        // The first fetch has no earlier one, so last_fetch_time is "0"; the second sends a
        // millisecond time no older than a second before init.
        assertEquals("0", awaitFetch(1).getString("last_fetch_time"));
        awaitValue("t1", "k", "v");
        TDRemoteConfig.fetch(appId, "t1");
        assertTrue(Long.parseLong(awaitFetch(2).getString("last_fetch_time")) >= start - 1000);
        // Every GET request must carry a valid signature and the template_code header.
        for (standin.ConfigServer.Received r : server.requests(GET)) {
            assertTrue(r.signValid);
            assertEquals("t1", r.headers.get("template_code"));
        }
    }

    @Test
    public void frequencyLimitDefersTheFourthFetchOfAMinuteBySixtySeconds() throws Exception {
        // If fewer than 10 s are left in the minute, start 0.5 s into the next one so the first
        // three fetches share one minute.
        if (System.currentTimeMillis() % 60_000 > 50_000) {
            sleep(60_500 - System.currentTimeMillis() % 60_000);
        }
        serve("default", template("immediately", 600, "k", "v"));
        init();
        awaitValue("", "k", "v");
        TDRemoteConfig.fetch(appId, "");
        TDRemoteConfig.fetch(appId, "");
        TDRemoteConfig.fetch(appId, "");
        drain();
        // The init fetch and two manual fetches make three; the third manual fetch is deferred.
        assertEquals(3, fetches().size());
        // Sleep to 0.3 s past the next minute boundary, then step the timer clock 61 s at a time
        // until the deferred fourth fetch is sent.
        sleep(60_300 - System.currentTimeMillis() % 60_000);
        tickUntil("deferred fetch", 61, () -> fetches().size() == 4);
    }
}
