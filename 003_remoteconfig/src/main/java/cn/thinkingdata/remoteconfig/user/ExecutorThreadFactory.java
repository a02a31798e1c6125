/*
 * Gives every client-ID pool thread the same fixed name so they can be recognised.
 */
package cn.thinkingdata.remoteconfig.user;

import java.util.concurrent.ThreadFactory;

public final class ExecutorThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "TDRemoteConfig.ClientIDExecuteThread");
    }
}
