package cn.thinkingdata.remoteconfig.task;

import android.app.Application;
import android.content.Context;
import android.os.HandlerThread;

import cn.thinkingdata.remoteconfig.receiver.ActivityTracker;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote configuration scheduler
 * <p>
 * Central manager for scheduled tasks related to remote configuration.
 */
public final class RemoteConfigScheduler {
    public final TimerHandler handler;
    public final SchedulerHolder holder;
    public boolean started;
    public final CopyOnWriteArrayList<ConfigKey> refreshConfigs;
    public final CopyOnWriteArrayList<ConfigKey> expiryConfigs;
    /**
     * Created inside the synchronized getInstance, so every thread gets the same scheduler.
     */
    public static RemoteConfigScheduler scheduler;

    /**
     * Returns the singleton instance of RemoteConfigScheduler
     * 
     * @return RemoteConfigScheduler instance
     */
    public static synchronized RemoteConfigScheduler getInstance() {
        if (scheduler == null) {
            scheduler = new RemoteConfigScheduler();
        }
        return scheduler;
    }

    /**
     * Constructor
     * <p>
     * Initializes internal data structures and creates a handler thread for scheduling tasks.
     */
    public RemoteConfigScheduler() {
        this.started = false;
        this.holder = new SchedulerHolder(this);
        this.refreshConfigs = new CopyOnWriteArrayList<ConfigKey>();
        this.expiryConfigs = new CopyOnWriteArrayList<ConfigKey>();
        
        // Priority 1 is passed to HandlerThread. Each new scheduler starts a timer thread that is
        // never quit.
        HandlerThread thread = new HandlerThread("remote.sdk.timerWorker", 1);
        thread.start();
        this.handler = new TimerHandler(this, thread.getLooper());
    }

    /**
     * Initialize the scheduler
     * <p>
     * Registers an activity lifecycle callback on the application.
     * Only initializes once, subsequent calls are ignored.
     * 
     * @param activity Context used to obtain the application context
     */
    public void init(Context activity) {
        if (!this.started) {
            // The context given must have an Application as its application context, or the cast
            // fails.
            Application app = (Application) activity.getApplicationContext();
            app.registerActivityLifecycleCallbacks(new ActivityTracker());
            // started is set only after registration succeeds, so a failed call can be retried.
            this.started = true;
        }
    }

    /**
     * Removes the key from both lists; ConfigKey equality ignores the refresh flag.
     */
    public final void removeConfig(ConfigKey key) {
        refreshConfigs.remove(key);
        expiryConfigs.remove(key);
    }

    /**
     * Re-pulls the configurations of the refresh list whose last pull is more than six hours old.
     */
    public final void dealWithExistExpiredConfig() {
        new ExpiredConfigCheckTask(this).run();
    }
}
