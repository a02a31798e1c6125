/*
 * Provides one shared background executor for the remote-config module, whose tasks run one at a
 * time in submission order on a single named thread.
 */
package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RemoteTaskManager {

    private static volatile RemoteTaskManager instance;

    public static RemoteTaskManager getInstance() {
        if (instance == null) {
            synchronized (RemoteTaskManager.class) {
                if (instance == null) {
                    instance = new RemoteTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Core and maximum size are both one with an unbounded queue, so submitting never blocks and
     * no two tasks overlap.
     */
    private final ExecutorService mPool = new ThreadPoolExecutor(1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "TDRemoteConfig.TaskExecuteThread");
                }
            });

    public void addTask(Runnable runnable) {
        try {
            // An exception from execute, such as a rejection, is logged and the task is dropped.
            mPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
