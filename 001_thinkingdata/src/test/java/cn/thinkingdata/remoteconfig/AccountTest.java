/*
 * Tests how the remote config SDK reacts to account changes reported through AnalyticsStandIn
 * (login, logout, identify), and how it keeps client user ids, echoes a server-given local user
 * id, and reports risk and debug events. A change of account id or distinct id should lead to a
 * new fetch whose request_params carry the new ids. Observers should also get an "account:" status
 * event whose last field is the client user id. Client user ids are checked in the t_users SQLite
 * table, which init trims once it passes a thousand rows. Every test serves templates on the local
 * config server, calls init, then polls fetch bodies, values or events with bounded waits before
 * asserting.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.user.UserDatabase;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import standin.AnalyticsStandIn;
import standin.ConfigServer.Reply;

/** Account change, client user id, server local user id, risk and debug reports. */
public class AccountTest extends RcTestBase {

    /**
     * Returns the request_params of the n-th GET fetch of this app (1-based), waiting for that
     * fetch to arrive first.
     */
    private JSONObject params(int fetch) throws Exception {
        return awaitFetch(fetch).getJSONObject("request_params");
    }

    /** The client user id told with the n-th account change event. */
    private String accountEvent(int n) {
        // Events look like "account:appId:template:clientUid", so after waiting for at least n of
        // them, the n-th is split on colons and index 3 is the client uid;
        // "account:app7:default:abc" gives "abc".
        await("account event " + n, () -> events.stream().filter(e -> e.startsWith("account:")).count() >= n);
        return events.stream().filter(e -> e.startsWith("account:")).skip(n - 1).findFirst().get().split(":")[3];
    }

    @Test
    public void accountChangeRefetchesWithTheNewIdsAndClearsTheOldConfig() throws Exception {
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        serve("default", template("immediately", 600, "k", "v"));
        init();
        // The client user id of the first, anonymous fetch is kept to compare against the ids sent
        // after login.
        String uid = params(1).getString("#client_user_id");
        awaitValue("", "k", "v");
        analytics.login(appId, "user1");
        JSONObject params = params(2);
        assertEquals("user1", params.getString("#account_id"));
        // The first login keeps the client user id the anonymous session already had, both in the
        // refetch and in the account event.
        assertEquals(uid, params.getString("#client_user_id"));
        assertEquals(uid, accountEvent(1));
        // The fetch after logout gets a 503, so no new config can replace "k"; the null read after
        // drain shows that the logout alone cleared the old config.
        server.enqueue(Reply.status(503));
        analytics.logout(appId);
        assertFalse(params(3).has("#account_id"));
        drain();
        assertNull(value("", "k"));
    }

    @Test
    public void accountChangeRefetchesTheTemplatesAfterAThrottledOne() throws Exception {
        // If fewer than 15 s are left in the current wall-clock minute, sleep to 0.5 s into the
        // next one so every fetch below falls in one minute; at 50_000 ms into a minute this
        // sleeps 10_500 ms.
        if (System.currentTimeMillis() % 60_000 > 45_000) {
            sleep(60_500 - System.currentTimeMillis() % 60_000);
        }
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        serve("default", template("immediately", 600, "k", "v"));
        serve("t2", template("immediately", 600, "k", "two"));
        init();
        // A second init with template "t2" adds that template to the same app id, so one login has
        // two templates to refetch.
        TDRemoteConfig.init(context, settings("t2", null));
        awaitValue("t2", "k", "two");
        // "default", which the template map holds before "t2", reaches the frequency limit
        TDRemoteConfig.fetch(appId, "");
        TDRemoteConfig.fetch(appId, "");
        TDRemoteConfig.fetch(appId, "");
        drain();
        // Four fetches: "default" has its init fetch plus two of the three manual ones, "t2" has
        // its init fetch, and the third manual fetch of "default" is held back by the per-minute
        // limit.
        assertEquals(4, fetches().size());
        serve("t2", template("immediately", 600, "k", "user1"));
        // The login must still bring the new "t2" value even though "default", ahead of it, is
        // throttled; the test then waits for a second account event.
        analytics.login(appId, "user1");
        awaitValue("t2", "k", "user1");
        accountEvent(2);
    }

    @Test
    public void newDistinctIdGetsItsOwnClientUserIdAndRefetches() throws Exception {
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        init();
        String uid = params(1).getString("#client_user_id");
        // Identifying a new distinct id is an account change: the refetch sends "#distinct_id"
        // with a client user id different from the first one, and the account event carries that
        // new id.
        analytics.identify(appId, "device-2");
        JSONObject params = params(2);
        assertEquals("device-2", params.getString("#distinct_id"));
        assertNotEquals(uid, params.getString("#client_user_id"));
        assertEquals(params.getString("#client_user_id"), accountEvent(1));
    }

    @Test
    public void clientUserIdIsMadeOncePerAccountAndKeptInSqlite() throws Exception {
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        init();
        String uid = params(1).getString("#client_user_id");
        analytics.login(appId, "acc");
        assertEquals(uid, accountEvent(1));
        // Each new account gets its own client user id, while returning to "acc" brings back the
        // id first given to it.
        analytics.login(appId, "other");
        assertNotEquals(uid, accountEvent(2));
        analytics.login(appId, "acc");
        assertEquals(uid, accountEvent(3));
        // Reads t_users directly to check that the id for account "acc" is stored in SQLite and
        // not only held in memory.
        try (Cursor cursor = UserDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT client_uid FROM t_users WHERE app_id=? AND account_id=?", new String[]{appId, "acc"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals(uid, cursor.getString(0));
        }
    }

    @Test
    public void sameAccountAgainChangesNothing() throws Exception {
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        init();
        awaitFetch(1);
        analytics.login(appId, "same");
        awaitFetch(2);
        analytics.login(appId, "same");
        // The sleep and drain give any refetch caused by the repeated login time to be queued and
        // run before counting; a login with the same account must add neither a fetch nor an
        // account event.
        sleep(300);
        drain();
        assertEquals(2, fetches().size());
        assertEquals(1, events.stream().filter(e -> e.startsWith("account:")).count());
    }

    @Test
    public void serverLocalUserIdIsSentBackUntilItExpires() throws Exception {
        JSONObject template = template("immediately", 600, "k", "v").put("localUserId", "local-1");
        // A userIdPeriod of 1, which the 2.1 s sleep below outlasts, so the third fetch comes
        // after the local user id has expired.
        template.getJSONObject("templateInfo").put("userIdPeriod", 1);
        serve("default", template);
        init();
        // The first fetch is sent before the server has given any local user id, so none is sent.
        assertFalse(awaitFetch(1).has("local_user_id"));
        awaitValue("", "k", "v");
        TDRemoteConfig.fetch(appId, "");
        assertEquals("local-1", awaitFetch(2).getString("local_user_id"));
        drain();
        sleep(2100);
        TDRemoteConfig.fetch(appId, "");
        assertFalse(awaitFetch(3).has("local_user_id"));
    }

    @Test
    public void userTableAboveThousandRowsIsTrimmedAtInit() {
        SQLiteDatabase db = UserDatabase.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < 1001; i++) {
            // 1001 rows with update_time 0 to 1000 and no account id are written in one
            // transaction before init.
            db.execSQL("INSERT INTO t_users (app_id, client_uid, update_time) VALUES (?, ?, ?)", new Object[]{appId, "old" + i, i});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        init();
        drain();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM t_users", null)) {
            cursor.moveToFirst();
            // After init, a table above a thousand rows comes down to 900.
            assertEquals(900, cursor.getInt(0));
        }
    }

    @Test
    public void changedConfigFileIsReportedAsRiskAtTheNextStart() throws Exception {
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        serve("default", template("immediately", 600, "k", "v"));
        init();
        awaitValue("", "k", "v");
        drain();
        // The first restart leaves the prefs file untouched, so no risk event is expected;
        // draining twice also runs tasks that were queued while the first drain was waiting.
        restart(appId);
        init();
        awaitFetch(2);
        drain();
        drain();
        assertTrue(analytics.tracked("te_ops_client_risk_record").isEmpty());
        File file = new File(context.getApplicationInfo().dataDir, "shared_prefs/td.remote.config." + appId + ".xml");
        // Moving the modification time of the app's prefs file 10 s back is the change that the
        // next start must report as risk type "2".
        assertTrue(file.setLastModified(file.lastModified() - 10_000));
        restart(appId);
        init();
        await("risk event", () -> analytics.tracked("te_ops_client_risk_record").size() == 1);
        JSONObject properties = (JSONObject) analytics.tracked("te_ops_client_risk_record").get(0).get("properties");
        assertEquals("2", properties.getString("#ops_risk_type"));
    }

    @Test
    public void debugPullsAreReportedInDebugMode() throws Exception {
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        JSONObject template = template("immediately", 600, "k", "v");
        // The md5 is set in templateInfo so the pull result of the first debug fetch can be
        // reported.
        template.getJSONObject("templateInfo").put("md5", "m1");
        serve("default", template);
        TDRemoteConfig.init(context, settings(null, TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG));
        // In DEBUG mode a successful pull is tracked as "te_ops_client_debug_test" with
        // business_type "2" and the served config as ops_config_content.
        await("pull report", () -> analytics.tracked("te_ops_client_debug_test").size() == 1);
        JSONObject result = ((JSONObject) analytics.tracked("te_ops_client_debug_test").get(0).get("properties"))
                .getJSONObject("#rcc_pull_result");
        assertEquals("2", result.getString("business_type"));
        assertEquals("v", result.getJSONObject("ops_config_content").getString("k"));
        // the first failure of the process is reported too
        TemplateConfig.debugReported = false;
        // The server answers the next fetch with code -5, which must be reported as pull_fail_code
        // -5 in a second debug event.
        server.enqueue(Reply.code(-5, "fail"));
        TDRemoteConfig.fetch(appId, "");
        await("fail report", () -> analytics.tracked("te_ops_client_debug_test").size() == 2);
        result = ((JSONObject) analytics.tracked("te_ops_client_debug_test").get(1).get("properties"))
                .getJSONObject("#rcc_pull_result");
        assertEquals(-5, result.getInt("pull_fail_code"));
    }
}
