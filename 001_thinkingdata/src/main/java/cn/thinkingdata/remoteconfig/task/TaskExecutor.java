/*
 * Lazily created, process-wide executor that runs submitted Runnables one at a time, in submission
 * order, on a single thread named by TaskThreadFactory.
 */
package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    public static volatile TaskExecutor instance;
    public final ThreadPoolExecutor executor;

    public TaskExecutor() {
        // One core and one maximum thread with an unbounded queue, so extra tasks wait in line
        // instead of being rejected for capacity.
        this.executor = new ThreadPoolExecutor(
                1, 1, 0,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new TaskThreadFactory()
        );
    }

    public static TaskExecutor getInstance() {
        TaskExecutor ref = instance;
        if (ref == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
                ref = instance;
            }
        }
        return ref;
    }

    /**
     * Exceptions from execute, such as rejection after shutdown, are printed and swallowed, so
     * that task is dropped without the caller knowing.
     */
    public final void execute(Runnable task) {
        try {
            this.executor.execute(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
