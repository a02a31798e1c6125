package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    /**
     * Written only inside the synchronized block; volatile publishes the finished instance to
     * other threads.
     */
    private static volatile TaskExecutor threadExecutor;

    /**
     * Executor that runs tasks one after another on a single thread.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1, 
        1, 
        0L, 
        TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(), 
        new TaskThreadFactory()
    );

    /**
     * Gets the singleton instance of TaskExecutor
     * 
     * @return TaskExecutor instance
     */
    public static TaskExecutor getInstance() {
        if (threadExecutor == null) {
            synchronized (TaskExecutor.class) {
                if (threadExecutor == null) {
                    threadExecutor = new TaskExecutor();
                }
            }
        }
        return threadExecutor;
    }

    /**
     * Executes a task in the background thread
     * 
     * @param task The task to be executed
     */
    public void execute(Runnable task) {
        // Rejections and other runtime errors are only logged, so the task is dropped.
        try {
            executor.execute(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
