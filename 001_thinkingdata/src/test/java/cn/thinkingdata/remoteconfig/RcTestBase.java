package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteStatusObserver;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.ConfigServer;

/**
 * Shared setup: a config server on a free port per test, a fresh app id per test (the SDK keeps
 * its instances for the whole JVM), status events of this app, and bounded waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RcTestBase {
    /**
     * Path of the normal fetch; the debug mode uses "/v1/remote-config/debug" instead.
     */
    static final String GET = "/v1/remote-config/get";
    private static final AtomicInteger COUNTER = new AtomicInteger();

    protected Context context;
    protected ConfigServer server;
    protected String appId;
    /** Status events of this test's app ids: "applied|expired|account:appId:template:clientUid". */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Only app ids made by newAppId in this test are recorded, since the observable is shared by
     * every test in the JVM.
     */
    private final Set<String> watched = ConcurrentHashMap.newKeySet();
    private final TDRemoteStatusObserver observer = new TDRemoteStatusObserver() {
        public void onChangeAccountSuccess(String ak, String tpl, String uid) { record("account", ak, tpl, uid); }
        public void onConfigExpired(String ak, String tpl, String uid) { record("expired", ak, tpl, uid); }
        public void onConfigApplySuccess(String ak, String tpl, String uid) { record("applied", ak, tpl, uid); }
    };

    @Before
    public void setUpBase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ConfigServer(0);
        appId = newAppId();
        TDRemoteConfigObservable.getInstance().addObserver(observer);
    }

    @After
    public void tearDownBase() {
        drain();
        TDRemoteConfigObservable.getInstance().removeObserver(observer);
        standin.AnalyticsStandIn.uninstall();
        TDRemoteConfig.enableLog(false);
        server.close();
    }

    private void record(String kind, String ak, String tpl, String uid) {
        if (watched.contains(ak)) {
            events.add(kind + ":" + ak + ":" + tpl + ":" + uid);
        }
    }

    String newAppId() {
        String id = "app" + COUNTER.incrementAndGet();
        watched.add(id);
        return id;
    }

    /** As in a new process: the next app id initialised becomes the default one. */
    static void freshDefaultApp() {
        // Other tests have already set a default app; clearing it lets this test's first init take
        // the role.
        RemoteConfigManager.defaultAppId = null;
    }

    /** As at the next start of the app: the instance of this app id is made anew by init. */
    static void restart(String appId) {
        // Removes the entry while holding the map's monitor.
        synchronized (RemoteConfigManager.instances) {
            RemoteConfigManager.instances.remove(appId);
        }
    }

    static JSONObject template(String strategy, long expirationPeriod, Object... keyValues) throws Exception {
        JSONObject config = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            // keyValues alternate key and value; an odd count throws, and a key that is not a
            // String fails the cast.
            config.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject().put("config", config).put("templateInfo", new JSONObject()
                .put("activationStrategy", strategy).put("expirationPeriod", expirationPeriod));
    }

    void serve(String templateCode, JSONObject template) {
        server.setTemplate(appId, templateCode, template);
    }

    void init() {
        TDRemoteConfig.init(context, appId, server.url());
    }

    TDRemoteConfigSettings settings(String templateCode, TDRemoteConfigSettings.TDRemoteConfigMode mode) {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.templateCode = templateCode;
        settings.mode = mode;
        return settings;
    }

    /** The bodies of the fetches of an app id on a path, oldest first. */
    List<JSONObject> fetches(String app, String path) {
        List<JSONObject> list = new ArrayList<>();
        for (ConfigServer.Received r : server.requests(path)) {
            // One server can receive fetches of several app ids in a test, so bodies are picked by
            // the "appid" header.
            if (app.equals(r.headers.get("appid"))) {
                list.add(r.json());
            }
        }
        return list;
    }

    List<JSONObject> fetches() {
        return fetches(appId, GET);
    }

    /** Waits for the n-th fetch of this app (1-based) and returns its body. */
    JSONObject awaitFetch(int n) {
        await("fetch " + n, () -> fetches().size() >= n);
        // n is 1-based, so the n-th fetch sits at index n - 1.
        return fetches().get(n - 1);
    }

    String value(String templateCode, String key) {
        return TDRemoteConfig.getData(appId, templateCode).get(key).stringValue();
    }

    void awaitValue(String templateCode, String key, String expected) {
        await(key + " = " + expected, () -> expected.equals(value(templateCode, key)));
    }

    static void await(String what, BooleanSupplier condition) {
        // A 10 s wall-clock limit. The main looper is idled on every round so callbacks posted to
        // it can run.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // Idles once more after the condition holds, so main-thread work posted meanwhile has also
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every task queued so far on the SDK's task thread has run. */
    static void drain() {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch task is queued behind everything already on the task thread; its countdown
        // marks that those tasks ran.
        TaskExecutor.getInstance().execute(latch::countDown);
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the timer clock on in steps of the given seconds until the condition holds. Steps, as
     * a timer left by an earlier test in this JVM may be due later than the period.
     */
    static void tickUntil(String what, int seconds, BooleanSupplier condition) {
        // At most 8 steps. After each step it waits up to 1.5 s of real time for the SDK to react.
        // For seconds = 30 that moves the clock up to 240 s before the final 10 s await.
        for (int i = 0; i < 8 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
            long end = System.currentTimeMillis() + 1500;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }
        await(what, condition);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
