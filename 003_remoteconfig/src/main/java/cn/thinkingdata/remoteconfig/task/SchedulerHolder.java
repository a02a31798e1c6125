package cn.thinkingdata.remoteconfig.task;

/**
 * Scheduler holder class
 * <p>
 * Provides access to the parent RemoteConfigScheduler instance.
 * Used to share the scheduler between components.
 */
public final class SchedulerHolder {
    public final RemoteConfigScheduler scheduler;

    /**
     * Constructor
     * 
     * @param scheduler The RemoteConfigScheduler instance to be held
     */
    public SchedulerHolder(RemoteConfigScheduler scheduler) {
        // The handler starts tasks through this holder's scheduler; in the shown code it is the
        // scheduler that created the holder.
        this.scheduler = scheduler;
    }
}
