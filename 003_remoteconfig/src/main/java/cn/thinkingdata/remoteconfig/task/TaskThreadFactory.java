package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.ThreadFactory;

/**
 * Task thread factory
 * <p>
 * Custom thread factory for TaskExecutor. Creates threads with a specific name
 * to make them easier to identify during debugging. All threads are given the
 * name "TDRemoteConfig.TaskExecuteThread".
 */
public final class TaskThreadFactory implements ThreadFactory {

    /**
     * Creates a new thread for task execution
     * 
     * @param r The runnable task to be executed
     * @return A new thread with the specific name
     */
    @Override
    public Thread newThread(Runnable r) {
        // Every thread gets the same fixed name; the name is not unique per thread.
        return new Thread(r, "TDRemoteConfig.TaskExecuteThread");
    }
}
