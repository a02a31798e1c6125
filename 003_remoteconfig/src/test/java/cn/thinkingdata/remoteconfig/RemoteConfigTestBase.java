package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.thinkingdata.remoteconfig.core.RemoteConfigCore;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteStatusObserver;
import cn.thinkingdata.remoteconfig.task.RemoteConfigScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.user.ConfigDatabase;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.AnalyticsStandIn;
import standin.ConfigServer;

/** Shared setup: a config server on a free port, the analytics stand-in, a fresh app id, waits. */
public abstract class RemoteConfigTestBase {
    static final String GET = "/v1/remote-config/get";
    static final String DEBUG = "/v1/remote-config/debug";
    private static final AtomicInteger COUNTER = new AtomicInteger();

    protected Context context;
    protected ConfigServer server;
    protected AnalyticsStandIn analytics;
    protected String appId;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ConfigServer(0);
        analytics = AnalyticsStandIn.install();
        appId = newAppId();
        // Robolectric gives every test a new Application, while the SDK keeps its process-wide
        // state: let this test's first init act as the first of the process.
        RemoteConfigCore.defaultAppId = null;
        RemoteConfigScheduler.getInstance().started = false;
        SharedPrefsManager.getInstance().sharedPreferences = null;
        // The instance field is private, so it is reset through reflection.
        Field users = ClientUserManager.class.getDeclaredField("instance");
        users.setAccessible(true);
        users.set(null, null);
        ConfigDatabase.instance = null;
    }

    @After
    public void stopServer() {
        server.close();
    }

    static String newAppId() {
        // The counter keeps ids unique within a run, and the nanoTime suffix makes them differ
        // between runs.
        return "app" + COUNTER.incrementAndGet() + "x" + System.nanoTime() % 100000;
    }

    /** {"config": {k: v, ...}, "templateInfo": {"activationStrategy": strategy, "expirationPeriod": seconds}}. */
    static JSONObject templateOf(String strategy, long expiration, Object... keyValues) throws Exception {
        JSONObject config = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            // keyValues alternates keys and values; an odd count throws at the last key.
            config.put((String) keyValues[i], keyValues[i + 1]);
        }
        JSONObject info = new JSONObject().put("activationStrategy", strategy).put("expirationPeriod", expiration);
        return new JSONObject().put("config", config).put("templateInfo", info);
    }

    static JSONObject template(Object... keyValues) throws Exception {
        return templateOf("immediately", 0, keyValues);
    }

    /** Fetch requests of this app id received on the path. */
    List<ConfigServer.Received> fetches(String path, String app) {
        List<ConfigServer.Received> list = new ArrayList<>();
        for (ConfigServer.Received r : server.requests(path)) {
            // Apps share one server, so requests are told apart by the "appid" header.
            if (app.equals(r.headers.get("appid"))) {
                list.add(r);
            }
        }
        return list;
    }

    List<ConfigServer.Received> fetches() {
        return fetches(GET, appId);
    }

    JSONObject lastBody() {
        List<ConfigServer.Received> list = fetches();
        // Throws if this app has sent no GET fetch yet.
        return list.get(list.size() - 1).json();
    }

    JSONObject lastParams() {
        // Null when the body has no request_params.
        return lastBody().optJSONObject("request_params");
    }

    /** Polls up to 10 s, running the main looper between tries. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main looper before each check so that receivers and posted callbacks are
            // counted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until every task queued so far on the SDK's task thread has run. */
    static void flush() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch runs after the earlier tasks only because the executor runs tasks one at a
        // time, in order.
        TaskExecutor.getInstance().execute(latch::countDown);
        // The 20 s bound fails the test instead of letting it hang.
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until this app has sent the given number of fetches and their results are handled. */
    void awaitFetches(String path, int count) throws Exception {
        // Waits with >= so that an extra fetch cannot make the wait run forever.
        waitFor(count + " fetches", () -> fetches(path, appId).size() >= count);
        flush();
        // and the tasks the fetch queued (the config file's time stamp)
        flush();
    }

    void awaitFetches(int count) throws Exception {
        awaitFetches(GET, count);
    }

    /** Inits the app on the server with a template and waits for the init fetch. */
    void initWith(JSONObject template) throws Exception {
        server.setTemplate(appId, "default", template);
        TDRemoteConfig.init(context, appId, server.url());
        awaitFetches(1);
    }

    /** Drops this app's instance, as a new process start would, and inits it again. */
    void restart() {
        synchronized (RemoteConfigCore.instances) {
            // Locks the same map that RemoteConfigCore guards.
            RemoteConfigCore.instances.remove(appId);
        }
        TDRemoteConfig.init(context, appId, server.url());
    }

    /** The risk records of this type tracked for this app. */
    List<Map<String, Object>> risks(String type) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> event : analytics.tracked("te_ops_client_risk_record")) {
            if (appId.equals(event.get("appId")) && type.equals(((JSONObject) event.get("properties")).get("#ops_risk_type"))) {
                list.add(event);
            }
        }
        return list;
    }

    /** Records the status callbacks of one app as "account|expired|apply template clientUserId". */
    static class StatusRecorder implements TDRemoteStatusObserver {
        final String app;
        final List<String> calls;

        StatusRecorder(String app, List<String> calls) {
            this.app = app;
            this.calls = calls;
        }

        private void add(String what, String app, String template, String clientUserId) {
            // The observable is shared, so callbacks for other apps are dropped.
            if (this.app.equals(app)) {
                calls.add(what + " " + template + " " + clientUserId);
            }
        }

        @Override
        public void onChangeAccountSuccess(String app, String template, String clientUserId) {
            add("account", app, template, clientUserId);
        }

        @Override
        public void onConfigExpired(String app, String template, String clientUserId) {
            add("expired", app, template, clientUserId);
        }

        @Override
        public void onConfigApplySuccess(String app, String template, String clientUserId) {
            add("apply", app, template, clientUserId);
        }
    }

    /** Moves the SDK's timer thread on: delayed messages due by then fire. */
    static void advance(long millis) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // The real sleep lets the timer thread act on the new time before the flush.
        Thread.sleep(100);
        flush();
    }
}
