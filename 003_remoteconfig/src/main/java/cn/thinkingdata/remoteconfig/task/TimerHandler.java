package cn.thinkingdata.remoteconfig.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Timer handler for scheduling configuration operations
 * <p>
 * Manages timed tasks for configuration refresh and expiration checks.
 */
public final class TimerHandler extends Handler {
    public final RemoteConfigScheduler scheduler;

    /**
     * Constructor
     * 
     * @param scheduler The RemoteConfigScheduler instance
     * @param looper The Looper to run the handler on
     */
    public TimerHandler(RemoteConfigScheduler scheduler, Looper looper) {
        super(looper);
        this.scheduler = scheduler;
    }

    /**
     * Process messages for the handler
     * 
     * @param msg The message to process
     */
    @Override
    public void handleMessage(Message msg) {
        // what 1 reschedules itself every 30 000 ms and what 2 every 5000 ms. The hasMessages
        // check prevents duplicate timer chains when the same what is also sent from elsewhere.
        super.handleMessage(msg);
        // 1: refresh list every 30s, 2: expiry list every 5s, 3: single configuration
        switch(msg.what) {
        case 1:
            TaskExecutor.getInstance().execute(new ConfigRefreshTask(this.scheduler.holder.scheduler, 1));
            if (!this.scheduler.handler.hasMessages(1)) {
                this.scheduler.handler.sendEmptyMessageDelayed(1, 30000L);
            }
            break;
        case 2:
            TaskExecutor.getInstance().execute(new ConfigRefreshTask(this.scheduler.holder.scheduler, 2));
            if (!this.scheduler.handler.hasMessages(2)) {
                this.scheduler.handler.sendEmptyMessageDelayed(2, 5000L);
            }
            break;
        case 3: {
            // The cast requires obj to be a ConfigKey; any other type throws ClassCastException on
            // the timer thread.
            ConfigKey key = (ConfigKey) msg.obj;
            TaskExecutor.getInstance().execute(new SingleConfigRefreshTask(key));
        }
        }
    }
}
