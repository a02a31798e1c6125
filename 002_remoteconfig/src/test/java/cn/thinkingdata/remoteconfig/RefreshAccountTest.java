package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;

import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteStatusObserver;
import cn.thinkingdata.remoteconfig.user.UserDbHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ConfigServer.Reply;

/** Jobs 13-15: refresh by timer, network and foreground; account change; user ids. */
public class RefreshAccountTest extends RccTestBase {
    /**
     * Copy-on-write lists, because the observer is called from SDK threads while the test thread
     * reads.
     */
    private final List<String> changed = new CopyOnWriteArrayList<>();
    private final List<String> expired = new CopyOnWriteArrayList<>();
    private final TDRemoteStatusObserver observer = new TDRemoteStatusObserver() {
        @Override
        public void onChangeAccountSuccess(String ak, String tc, String uid) {
            // Each entry is "app template uid". Tests split it on spaces and take index 2 as the
            // uid.
            changed.add(ak + " " + tc + " " + uid);
        }

        @Override
        public void onConfigExpired(String ak, String tc, String uid) {
            expired.add(ak + " " + tc + " " + uid);
        }

        @Override
        public void onConfigApplySuccess(String ak, String tc, String uid) {
        }
    };

    @Before
    public void addObserver() {
        TDRemoteConfigObservable.getInstance().addObserver(observer);
    }

    @After
    public void removeObserver() {
        // The observable is a singleton, so an observer left behind would keep recording during
        // later tests.
        TDRemoteConfigObservable.getInstance().removeObserver(observer);
    }

    private String uid(int post) throws Exception {
        // The index is 0-based among this app's GET requests only.
        return params(posts(GET).get(post)).getString("#client_user_id");
    }

    @Test
    public void expiredConfigIsRefetchedByTheTimer() throws Exception {
        // Expiration period of 2 s.
        server.setTemplate(appId, "default", tpl("immediately", 2, "k", "v"));
        TDRemoteConfig.init(ctx, appId, server.url());
        awaitValue(appId, "k", "v");
        // The timer tick comes before the 2 s have passed in wall time, so no second request is
        // sent.
        advance(30000);
        assertEquals(1, posts(GET).size());
        // Expiry follows wall time, not the shadow clock. After 3 s the 2 s period is over.
        sleep(3000);
        // an expired config is no longer served
        assertNull(TDRemoteConfig.getData().get("k").stringValue());
        // The next tick refetches the expired config and reports onConfigExpired for it.
        advance(30000);
        awaitValue(appId, "k", "v");
        assertEquals(2, posts(GET).size());
        assertEquals(appId + " default " + uid(0), expired.get(expired.size() - 1));
    }

    @Test
    public void templateInitedOfflineIsFetchedWhenTheNetworkReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        serve("default", "k", "v");
        TDRemoteConfig.init(ctx, appId, server.url());
        drain();
        // A connectivity broadcast while still offline must not fetch.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        drain();
        assertEquals(0, posts(GET).size());
        shadowOf(cm).setActiveNetworkInfo(online);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitValue(appId, "k", "v");
        // fetched once; the queue is emptied
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        drain();
        assertEquals(1, posts(GET).size());
    }

    @Test
    public void foregroundSwitchRefetchesConfigOlderThanSixHours() throws Exception {
        initServed("v");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Setup then stop sends the app to the background. With a fresh config, the first
        // foreground sends no request.
        activity.stop();
        drain();
        assertEquals(1, posts(GET).size());
        // The six-hour age is measured on the analytics clock. 7 h moves it past that limit
        // without waiting.
        analytics.advanceClock(7 * 3600 * 1000L);
        Robolectric.buildActivity(Activity.class).setup();
        awaitPosts(GET, 2);
    }

    @Test
    public void loginRefetchesWithAccountAndLogoutClearsOldConfig() throws Exception {
        // Identified before init, so the first request already carries d1.
        analytics.identify(appId, "d1");
        initServed("v");
        String uid = uid(0);
        server.setTemplate(appId, "default", tpl("immediately", 0, "k", "acc"));
        analytics.login(appId, "acc1");
        awaitValue(appId, "k", "acc");
        JSONObject sent = params(posts(GET).get(1));
        assertEquals("acc1", sent.getString("#account_id"));
        assertEquals("d1", sent.getString("#distinct_id"));
        assertEquals(uid, sent.getString("#client_user_id"));
        assertEquals("[" + appId + " default " + uid + "]", changed.toString());
        // logout: the old config is cleared; the refetch fails here, so it stays cleared
        server.enqueue(Reply.code(-5, "x"));
        analytics.logout(appId);
        awaitPosts(GET, 3);
        drain();
        assertNull(TDRemoteConfig.getData().get("k").stringValue());
        assertFalse(params(posts(GET).get(2)).has("#account_id"));
        // One account change for login and one for logout.
        assertEquals(2, changed.size());
    }

    @Test
    public void loginRefetchesTheTemplatesAfterOneUnderRequestControl() throws Exception {
        // After second 45 of the minute, this waits until one second into the next minute, so that
        // all fetches share one minute. At second 50 it sleeps 61000 - 50000 = 11000 ms.
        if (System.currentTimeMillis() / 1000 % 60 > 45) {
            sleep(61000 - System.currentTimeMillis() % 60000);
        }
        initServed("v");
        serve("t2", "k", "two");
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.templateCode = "t2";
        TDRemoteConfig.init(ctx, settings);
        await(() -> "two".equals(TDRemoteConfig.getData(appId, "t2").get("k").stringValue()));
        // "default", which the template map holds before "t2", reaches the frequency limit
        assertEquals("ok", held(() -> TDRemoteConfig.fetch(appId, "")).await());
        assertEquals("ok", held(() -> TDRemoteConfig.fetch(appId, "")).await());
        assertEquals("-1 request is controlled", held(() -> TDRemoteConfig.fetch(appId, "")).await());
        serve("t2", "k", "acc");
        // Login must still refetch "t2", although "default" comes first and is refused.
        analytics.login(appId, "acc1");
        await(() -> "acc".equals(TDRemoteConfig.getData(appId, "t2").get("k").stringValue()));
        // One account change per template.
        assertEquals(2, changed.size());
    }

    @Test
    public void newDistinctIdGetsNewClientUserIdAndRefetches() throws Exception {
        analytics.identify(appId, "d1");
        initServed("v");
        analytics.identify(appId, "d2");
        awaitPosts(GET, 2);
        JSONObject sent = params(posts(GET).get(1));
        assertEquals("d2", sent.getString("#distinct_id"));
        assertNotEquals(uid(0), uid(1));
        assertEquals("[" + appId + " default " + uid(1) + "]", changed.toString());
        // the same ids again change nothing
        analytics.identify(appId, "d2");
        // Drained twice around a sleep, so that a late refetch would have shown up in the count.
        drain();
        sleep(200);
        drain();
        assertEquals(2, posts(GET).size());
    }

    @Test
    public void clientUserIdIsMadeOncePerAccount() throws Exception {
        analytics.identify(appId, "d1");
        initServed("v");
        String anonymous = uid(0);
        analytics.login(appId, "acc1");
        await(() -> changed.size() == 1);
        analytics.logout(appId);
        await(() -> changed.size() == 2);
        // the distinct id belongs to acc1 now: acc2 gets a new id
        analytics.login(appId, "acc2");
        await(() -> changed.size() == 3);
        analytics.logout(appId);
        await(() -> changed.size() == 4);
        analytics.login(appId, "acc1");
        await(() -> changed.size() == 5);
        String[] uids = new String[5];
        for (int i = 0; i < 5; i++) {
            uids[i] = changed.get(i).split(" ")[2];
        }
        // acc1 and the logged-out state keep the first id. Only acc2 gets a different one.
        assertEquals(anonymous, uids[0]);
        assertEquals(anonymous, uids[1]);
        assertNotEquals(anonymous, uids[2]);
        assertEquals(anonymous, uids[3]);
        assertEquals(anonymous, uids[4]);
        // kept in SQLite across a restart
        restart(appId);
        TDRemoteConfig.init(ctx, appId, server.url());
        awaitPosts(GET, 4);
        assertEquals(anonymous, uid(3));
    }

    @Test
    public void serverLocalUserIdIsSentBackUntilItExpires() throws Exception {
        // The server hands out local user id L1, valid for userIdPeriod 2 s.
        JSONObject data = tpl("immediately", 0, "k", "v").put("localUserId", "L1");
        data.getJSONObject("templateInfo").put("userIdPeriod", 2);
        server.setTemplate(appId, "default", data);
        TDRemoteConfig.init(ctx, appId, server.url());
        awaitValue(appId, "k", "v");
        // Nothing is saved before the first reply, so the first request has no local id.
        assertFalse(posts(GET).get(0).has("local_user_id"));
        assertEquals("ok", fetched());
        assertEquals("L1", posts(GET).get(1).getString("local_user_id"));
        // Waits past the 2 s period. After the restart the id is no longer sent.
        sleep(3000);
        restart(appId);
        TDRemoteConfig.init(ctx, appId, server.url());
        awaitPosts(GET, 3);
        assertFalse(posts(GET).get(2).has("local_user_id"));
    }

    @Test
    public void userTableIsTrimmedToTheNewest900RowsPastAThousand() throws Exception {
        SQLiteDatabase db = UserDbHelper.getHelper(ctx).getWritableDatabase();
        db.beginTransaction();
        // 1100 rows for another app, with update_time 0..1099, older than any row init adds.
        for (int i = 0; i < 1100; i++) {
            ContentValues row = new ContentValues();
            row.put("app_id", "old");
            row.put("distinct_id", "d" + i);
            row.put("client_uid", "u" + i);
            row.put("update_time", i);
            db.insert("t_users", null, row);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        initServed("v");
        // 1100 old rows plus the new one make 1101. Keeping 900 drops the 201 oldest (update_time
        // 0..200), so u199 is gone and the new row stays.
        assertEquals(900, DatabaseUtils.queryNumEntries(db, "t_users"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "t_users", "client_uid=?", new String[]{uid(0)}));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "t_users", "client_uid=?", new String[]{"u199"}));
    }
}
