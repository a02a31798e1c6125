package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.thinkingdata.remoteconfig.core.TDRemoteInstance;
import cn.thinkingdata.remoteconfig.task.RemoteTaskManager;
import cn.thinkingdata.remoteconfig.task.RemoteTimerTask;
import cn.thinkingdata.remoteconfig.task.TDTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.AnalyticsStandIn;
import standin.ConfigServer;

/** Shared setup: a config server, the analytics stand-in, a fresh app id per test, waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class RccTestBase {
    static final String GET = "/v1/remote-config/get";
    static final String DEBUG = "/v1/remote-config/debug";
    /**
     * The counter and nanoTime keep app ids distinct across tests in one JVM, so state an earlier
     * test saved under its id is never read by a later test.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    Context ctx;
    ConfigServer server;
    AnalyticsStandIn analytics;
    String appId;

    @Before
    public void setUpBase() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = new ConfigServer(0);
        analytics = AnalyticsStandIn.install();
        appId = newAppId();
        // The SDK keeps per-process state; each test is a new app process for it.
        TDRemoteInstance.defaultAppId = null;
        // Cleared so that the next init registers the lifecycle callbacks again, this time with
        // this test's application.
        setField(RemoteTimerTask.getInstance(), "hasRegisterActivityLifeCycle", false);
    }

    @After
    public void tearDownBase() {
        server.close();
    }

    static String newAppId() {
        // Gives ids like "app3x" followed by the nanoTime digits.
        return "app" + COUNTER.incrementAndGet() + "x" + System.nanoTime();
    }

    /** {"config": kv..., "templateInfo": {"activationStrategy": strategy, "expirationPeriod": s}}. */
    static JSONObject tpl(String strategy, long expiration, Object... kv) throws Exception {
        JSONObject config = new JSONObject();
        // kv is read in key, value pairs. An odd length throws on the last key, and a non-String
        // key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            config.put((String) kv[i], kv[i + 1]);
        }
        JSONObject info = new JSONObject().put("activationStrategy", strategy).put("expirationPeriod", expiration);
        return new JSONObject().put("config", config).put("templateInfo", info);
    }

    void serve(String tc, Object... kv) throws Exception {
        // Served templates apply "immediately" and use expirationPeriod 0.
        server.setTemplate(appId, tc, tpl("immediately", 0, kv));
    }

    /** Serves {"k": value} for the default template, inits, and waits until it is applied. */
    void initServed(String value) throws Exception {
        serve("default", "k", value);
        TDRemoteConfig.init(ctx, appId, server.url());
        awaitValue(appId, "k", value);
    }

    void awaitValue(String app, String key, String value) {
        // While the key is missing, stringValue is null and value.equals(null) is false, so the
        // wait keeps polling. The empty template code reads the default template.
        await(() -> value.equals(TDRemoteConfig.getData(app, "").get(key).stringValue()));
    }

    /** The fetch requests of this test's app id received on the path. */
    List<JSONObject> posts(String path) {
        List<JSONObject> list = new ArrayList<>();
        for (ConfigServer.Received r : server.requests(path)) {
            // Only requests whose appid header matches count. Tests that init other app ids
            // against this server leave these counts unchanged.
            if (appId.equals(r.headers.get("appid"))) {
                list.add(r.json());
            }
        }
        return list;
    }

    void awaitPosts(String path, int count) {
        // Uses at least rather than exactly, so an extra request does not stall the wait.
        await(() -> posts(path).size() >= count);
    }

    static JSONObject params(JSONObject post) {
        return post.optJSONObject("request_params");
    }

    /** Polls up to 10 s, running the main looper in between. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once 10 s of wall time have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper runs posted work only when idled. Broadcasts and lifecycle callbacks
            // would otherwise never be delivered.
            idleMain();
            sleep(20);
        }
        // One more idle, so main-thread work queued by the last step runs before the caller
        // asserts.
        idleMain();
    }

    /** Waits until the SDK's task thread has run what is queued, and what that queued in turn. */
    static void drain() throws Exception {
        // On a first-in, first-out task thread, the first marker runs after the work queued now.
        // The second runs after whatever that work queued.
        for (int round = 0; round < 2; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            RemoteTaskManager.getInstance().addTask(latch::countDown);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        }
        idleMain();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the SDK's delayed timer messages, then lets their work run. */
    static void advance(long millis) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // The shadow clock makes delayed messages due. The sleep gives their thread time to pick
        // them up before drain queues its markers.
        sleep(100);
        drain();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts a fetch while the task thread is held, so that its listeners are added before a
     * result that comes at once (the task keeps no result).
     */
    static Result held(Supplier<TDTask> fetch) throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the task thread for up to 10 s, so the fetch queues behind it and cannot finish
        // before its listeners are added.
        RemoteTaskManager.getInstance().addTask(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        Result result = new Result().on(fetch.get());
        // Released only after on() has attached both listeners.
        hold.countDown();
        return result;
    }

    /** fetch() of the default app and template, and its outcome. */
    static String fetched() throws Exception {
        return held(TDRemoteConfig::fetch).await();
    }

    /** Records a task's outcome: "ok" or the failure code and message, and the thread. */
    static class Result {
        /**
         * Volatile because the outcome is written on an SDK thread and read by the polling test
         * thread.
         */
        volatile String outcome;
        volatile Thread thread;

        Result on(TDTask task) {
            task.addOnSuccessListener(() -> done("ok"))
                    .addOnFailureListener((code, msg) -> done(code + " " + msg));
            return this;
        }

        private void done(String value) {
            thread = Thread.currentThread();
            // Written after thread, so a caller that sees a non-null outcome also sees the thread.
            outcome = value;
        }

        String await() {
            RccTestBase.await(() -> outcome != null);
            return outcome;
        }
    }

    /** Drops the app's instance, as a new process would start without it. */
    @SuppressWarnings("unchecked")
    static void restart(String app) throws Exception {
        Field field = TDRemoteInstance.class.getDeclaredField("sInstances");
        field.setAccessible(true);
        synchronized (field.get(null)) {
            ((Map<String, TDRemoteInstance>) field.get(null)).remove(app);
        }
    }

    static void setField(Object target, String name, Object value) throws Exception {
        // Looks only at the target's own class. A field declared in a superclass throws
        // NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
