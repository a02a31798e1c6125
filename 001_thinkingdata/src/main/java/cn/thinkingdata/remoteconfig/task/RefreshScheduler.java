/*
 * Keeps a normal and a debug config list and runs timers that check them for expiry. addConfig
 * puts a key in one list and arms message 1 (every 30 s) or message 2 (every 5 s). Each handled
 * timer message hands an ExpiryCheckTask to the single-threaded TaskExecutor and then rearms
 * itself. Message 3 carries one ConfigKey and triggers a single ApplyConfigTask. Both lists are
 * copy-on-write lists: callers may change them while tasks read them on the executor thread.
 */
package cn.thinkingdata.remoteconfig.task;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.receiver.ActivityForegroundListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds registered configs and drives periodic expiry checks on its own HandlerThread. getInstance
 * is synchronized, so every thread gets the same scheduler.
 */
public final class RefreshScheduler {
    public static RefreshScheduler instance;
    public final SchedulerHandler handler;
    public final SchedulerOwnerRef ownerRef;
    public final CopyOnWriteArrayList<ConfigKey> configs;
    public final CopyOnWriteArrayList<ConfigKey> debugConfigs;
    /**
     * Guards registerLifecycle so the foreground listener is added only on its first call.
     */
    public boolean lifecycleRegistered = false;

    public static synchronized RefreshScheduler getInstance() {
        if (instance == null) instance = new RefreshScheduler();
        return instance;
    }

    public RefreshScheduler() {
        this.ownerRef = new SchedulerOwnerRef();
        this.configs = new CopyOnWriteArrayList<>();
        this.debugConfigs = new CopyOnWriteArrayList<>();
        // Timer messages are handled on this dedicated thread, while the checks themselves run
        // later on the TaskExecutor thread.
        HandlerThread thread = new HandlerThread("remote.sdk.timerWorker", 1);
        thread.start();
        this.handler = new SchedulerHandler(thread.getLooper());
    }

    public final void registerLifecycle(Context context) {
        if (lifecycleRegistered) return;
        // The application context must be an Application, otherwise this cast throws.
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new ActivityForegroundListener());
        lifecycleRegistered = true;
    }

    /**
     * Debug mode goes to debugConfigs with a 5 s timer; every other mode goes to configs with a 30
     * s timer. The hasMessages check keeps at most one pending timer per list, so adding many
     * configs doesn't make checks run more often.
     */
    public final void addConfig(TDRemoteConfigSettings settings) {
        ConfigKey configKey = new ConfigKey(settings.appId, settings.templateCode);
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            configKey.debug = true;
            debugConfigs.add(configKey);
            if (!this.handler.hasMessages(2)) {
                this.handler.sendEmptyMessageDelayed(2, 5000L);
            }
        } else {
            configKey.debug = false;
            configs.add(configKey);
            if (!this.handler.hasMessages(1)) {
                this.handler.sendEmptyMessageDelayed(1, 30000L);
            }
        }
    }

    /**
     * Builds a probe key and relies on ConfigKey.equals, so the entry is dropped from whichever
     * list holds it, whatever its debug flag.
     */
    public final void removeConfig(String appId, String templateCode) {
        ConfigKey key = new ConfigKey(appId, templateCode);
        configs.remove(key);
        debugConfigs.remove(key);
    }

    /**
     * Back-reference to the scheduler, which the handler reads before building each task.
     */
    public final class SchedulerOwnerRef {
        public final RefreshScheduler scheduler = RefreshScheduler.this;
    }


    /**
     * Handles the normal and debug refresh timers and single-config refresh requests.
     */
    public final class SchedulerHandler extends Handler {
        public final RefreshScheduler outer = RefreshScheduler.this;

        public SchedulerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Normal timer: queue a check of the normal list, then rearm for 30 s if nothing
                // is already pending, so the cycle keeps repeating.
                case 1:
                    SchedulerOwnerRef ref = outer.ownerRef;
                    if (ref != null) {
                        RefreshScheduler scheduler = ref.scheduler;
                        int type = 1;
                        scheduler.getClass();
                        ExpiryCheckTask expiryCheckTask = new ExpiryCheckTask(scheduler, type);
                        TaskExecutor.getInstance().execute(expiryCheckTask);
                    }
                    if (!outer.handler.hasMessages(1)) {
                        outer.handler.sendEmptyMessageDelayed(1, 30000L);
                    }
                    break;
                // Debug timer: the same cycle over the debug list, rearmed every 5 s.
                case 2:
                    SchedulerOwnerRef ref2 = outer.ownerRef;
                    if (ref2 != null) {
                        RefreshScheduler scheduler = ref2.scheduler;
                        int type = 2;
                        scheduler.getClass();
                        ExpiryCheckTask expiryCheckTask = new ExpiryCheckTask(scheduler, type);
                        TaskExecutor.getInstance().execute(expiryCheckTask);
                    }
                    if (!outer.handler.hasMessages(2)) {
                        outer.handler.sendEmptyMessageDelayed(2, 5000L);
                    }
                    break;
                case 3:
                    // msg.obj must be a ConfigKey; its fetch runs afterwards on the executor
                    // thread.
                    ConfigKey appConfig = (ConfigKey) msg.obj;
                    SchedulerOwnerRef ref3 = outer.ownerRef;
                    if (ref3 != null) {
                        TaskExecutor.getInstance().execute(new ApplyConfigTask(appConfig));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
