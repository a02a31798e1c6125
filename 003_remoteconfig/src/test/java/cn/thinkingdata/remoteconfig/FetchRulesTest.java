/*
 * Checks the fetch rules the remote-config jobs depend on: request headers and signed bodies,
 * retry versus final answer codes, debug-mode switching and failure reports, refusal of badly
 * signed answers, expiry of applied config, persistence of defaults, version-listed system config
 * and trimming of the users table. Each test starts from its own app id and reads what the local
 * config server received; timer paths are moved forward with advance() after real sleeps past the
 * configured expirations.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.thinkingdata.remoteconfig.core.RemoteConfigController;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteStatusObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ConfigDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ConfigServer;
import standin.ConfigServer.Reply;

/** The rules and error paths the jobs rest on: request, answer codes, signs, expiry, storage. */
@RunWith(RobolectricTestRunner.class)
public class FetchRulesTest extends RemoteConfigTestBase {

    /**
     * Inits the current app in DEBUG mode with no template code, so its pulls go to the debug path
     * instead of GET.
     */
    private void initDebug() {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        TDRemoteConfig.init(context, settings);
    }

    @Test
    public void requestsAreSignedAndEchoTheServerTime() throws Exception {
        initWith(template("k", 1));
        ConfigServer.Received first = fetches().get(0);
        JSONObject params = first.json().getJSONObject("request_params");
        // The first request has no earlier fetch to echo, so last_fetch_time is "0"; the default
        // template is sent as an empty template_code header.
        assertEquals("0", first.json().getString("last_fetch_time"));
        assertEquals("", first.headers.get("template_code"));
        assertEquals(appId, first.headers.get("appid"));
        // The device id travels both as a header and as the #device_id request parameter, and the
        // two must match.
        assertEquals(params.getString("#device_id"), first.headers.get("device_id"));
        assertTrue(params.has("#client_user_id"));
        TDRemoteConfig.fetch();
        awaitFetches(2);
        long echoed = Long.parseLong(lastBody().getString("last_fetch_time"));
        // The second request carries a last_fetch_time taken from the first answer, so it lies
        // within a minute of the local clock.
        assertTrue(Math.abs(System.currentTimeMillis() - echoed) < 60000);
        assertTrue(fetches().get(1).signValid);
    }

    @Test
    public void retryCodesAreRetriedWhileAttemptsRemain() throws Exception {
        server.enqueue(Reply.code(-150, "busy"));
        server.enqueue(Reply.code(-201, "busy"));
        server.setTemplate(appId, "default", template("k", 1));
        TDRemoteConfig.init(context, appId, server.url());
        // Two retry codes followed by success make three requests for the single init fetch, after
        // which k=1 is applied.
        awaitFetches(3);
        assertEquals(1L, (long) TDRemoteConfig.getData().get("k").longValue());
        // a manual fetch has a single attempt
        server.enqueue(Reply.code(-100, "busy"));
        TDRemoteConfig.fetch();
        awaitFetches(4);
        // A manual fetch answered with -100 adds exactly one request, ending at 4.
        assertEquals(4, fetches().size());
    }

    @Test
    public void serverErrorsKeepTheTimerOtherFailuresStopIt() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        TDRemoteStatusObserver observer = new StatusRecorder(appId, told);
        // The observable is a process-wide singleton, so the observer is removed in finally to
        // keep it out of other tests.
        TDRemoteConfigObservable.getInstance().addObserver(observer);
        try {
            initWith(templateOf("immediately", 1, "k", 1));
            String clientUserId = lastParams().getString("#client_user_id");
            String other = newAppId();
            server.setTemplate(other, "default", templateOf("immediately", 1, "k", 1));
            TDRemoteConfig.init(context, other, server.url());
            waitFor("other app", () -> fetches(GET, other).size() == 1);
            flush();
            server.enqueue(Reply.status(503));
            TDRemoteConfig.fetch(appId, "");
            awaitFetches(2);
            server.enqueue(Reply.notJson());
            TDRemoteConfig.fetch(other, "");
            waitFor("other fetch", () -> fetches(GET, other).size() == 2);
            flush();
            // Real time passes the one-second expiration of both apps before advance() fires the
            // refresh timer.
            Thread.sleep(2100);
            advance(30000);
            awaitFetches(3);
            // appId got a 503 and is refreshed (3 requests); the other app got a non-JSON answer,
            // which stops its refresh, so it stays at 2.
            assertEquals(2, fetches(GET, other).size());
            // The recorder saw the default template of this user expire, identified by the client
            // user id from the first request.
            assertTrue(told.contains("expired default " + clientUserId));
        } finally {
            TDRemoteConfigObservable.getInstance().removeObserver(observer);
        }
    }

    @Test
    public void debugModeSwitchesToNormalOn202() throws Exception {
        server.setTemplate(appId, "default", template("k", 1));
        initDebug();
        awaitFetches(DEBUG, 1);
        server.enqueue(Reply.code(-202, "debug is off"));
        // Five seconds on, the next debug poll is sent and answered with -202.
        advance(5000);
        awaitFetches(DEBUG, 2);
        advance(5000);
        // No third debug poll follows -202; the next manual fetch goes to GET, showing the switch
        // to NORMAL mode.
        assertEquals(2, fetches(DEBUG, appId).size());
        TDRemoteConfig.fetch();
        awaitFetches(GET, 1);
    }

    @Test
    public void debugPullFailureIsReportedAndStopsPolling() throws Exception {
        // Resets the static report flag so an earlier test cannot suppress this test's failure
        // report.
        RemoteConfigController.pullFailReported = false;
        server.setTemplate(appId, "default", template("k", 1));
        server.enqueue(Reply.code(-5, "bad template"));
        initDebug();
        awaitFetches(DEBUG, 1);
        List<Map<String, Object>> events = analytics.tracked("te_ops_client_debug_test");
        assertEquals(1, events.size());
        JSONObject result = ((JSONObject) events.get(0).get("properties")).getJSONObject("#rcc_pull_result");
        // business_type "1" marks a failed pull, with the server's code -5 carried as
        // pull_fail_code.
        assertEquals("1", result.get("business_type"));
        assertEquals(-5, result.getInt("pull_fail_code"));
        advance(5000);
        // After a failed debug pull no further poll is sent, even five seconds later.
        assertEquals(1, fetches(DEBUG, appId).size());
    }

    @Test
    public void unsignedOrBadlySignedAnswersAreRefused() throws Exception {
        initWith(template("k", 1));
        server.setTemplate(appId, "default", template("k", 2));
        server.enqueue(Reply.badSign());
        TDRemoteConfig.fetch();
        awaitFetches(2);
        assertEquals(1L, (long) TDRemoteConfig.getData().get("k").longValue());
        // A bad sign leaves k at 1 and adds one risk record of type "1".
        assertEquals(1, risks("1").size());
        server.enqueue(Reply.noSign());
        TDRemoteConfig.fetch();
        awaitFetches(3);
        assertEquals(1L, (long) TDRemoteConfig.getData().get("k").longValue());
        // An answer without a sign is also refused, and the risk count stays at 1: only a bad sign
        // is reported.
        assertEquals(1, risks("1").size());
    }

    @Test
    public void appliedConfigIsServedUntilItExpires() throws Exception {
        initWith(templateOf("immediately", 2, "k", "remote"));
        TDRemoteConfig.setDefaultValues(new JSONObject().put("k", "local"));
        // Applied remote config wins over a local default for the same key while it is valid.
        assertEquals("remote", TDRemoteConfig.getData().get("k").stringValue());
        Thread.sleep(3100);
        // After 3.1 s the two-second expiration has passed, so the local default is served.
        assertEquals("local", TDRemoteConfig.getData().get("k").stringValue());
    }

    @Test
    public void defaultsArePersistedAndKeepTheTamperMarker() throws Exception {
        initWith(template());
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2024-05-06 07:08:09");
        // Defaults may hold a Date; after a restart it reads back as the Date's toString text.
        TDRemoteConfig.setDefaultValues(new JSONObject().put("d", 1).put("when", date));
        flush();
        restart();
        awaitFetches(2);
        assertEquals(1L, (long) TDRemoteConfig.getData().get("d").longValue());
        assertEquals(date.toString(), TDRemoteConfig.getData().get("when").stringValue());
        TDRemoteConfig.clearDefaultValues();
        flush();
        restart();
        awaitFetches(3);
        assertNull(TDRemoteConfig.getData().get("d").longValue());
        // Rewriting the defaults and restarting raises no tamper record of type "2".
        assertTrue(risks("2").isEmpty());
    }

    @Test
    public void systemConfigStopsListedVersionsOnly() throws Exception {
        String other = newAppId();
        // appId lists the SDK's own version, so it is stopped even with disabled false; "other"
        // lists only a different version.
        server.setSystemConfig(appId, "{\"rcc_client\":{\"disabled\":false,\"disabled_version_list\":[\"1.2.5\",\"1.2.6\"]}}");
        server.setSystemConfig(other, "{\"rcc_client\":{\"disabled_version_list\":[\"1.2.5\"]}}");
        server.setTemplate(other, "default", template("k", 1));
        TDRemoteConfig.init(context, appId, server.url());
        TDRemoteConfig.init(context, other, server.url());
        waitFor("system configs", () -> SystemConfigManager.getInstance().isRCCStop(appId)
                && SystemConfigManager.getInstance().isFindAppIdConfig(other));
        flush();
        // Counts the requests before the manual fetch, so the check does not depend on how many
        // startup fetches were sent.
        int sent = fetches(GET, other).size();
        TDRemoteConfig.fetch(other, "");
        waitFor("fetch", () -> fetches(GET, other).size() == sent + 1);
        flush();
        assertEquals(1L, (long) TDRemoteConfig.getData(other, "").get("k").longValue());
    }

    @Test
    public void usersTableIsTrimmedAboveAThousandRows() throws Exception {
        SQLiteDatabase db = ConfigDatabase.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        // 1001 seeded rows with update_time 0 to 1000, plus the row for this test's user, make
        // 1002, which is above the limit.
        for (int i = 0; i < 1001; i++) {
            ContentValues values = new ContentValues();
            values.put("app_id", "old");
            values.put("distinct_id", "d" + i);
            values.put("client_uid", "c" + i);
            values.put("update_time", i);
            db.insert("t_users", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        initWith(template());
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*), MIN(update_time) FROM t_users", null)) {
            cursor.moveToFirst();
            // The oldest rows go first: 899 seeded rows (update_time 102 to 1000) plus the new
            // user row remain, 900 in all.
            assertEquals(900, cursor.getInt(0));
            assertEquals(102, cursor.getInt(1));
        }
    }
}
