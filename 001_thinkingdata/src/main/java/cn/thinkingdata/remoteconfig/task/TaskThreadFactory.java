/*
 * Gives each thread created for TaskExecutor the fixed name TDRemoteConfig.TaskExecuteThread.
 */
package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.ThreadFactory;

public final class TaskThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, "TDRemoteConfig.TaskExecuteThread");
    }
}
