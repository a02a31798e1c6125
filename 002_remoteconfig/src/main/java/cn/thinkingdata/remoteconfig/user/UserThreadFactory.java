/*
 * Names every thread it creates TDRemoteConfig.ClientIDExecuteThread and leaves other thread
 * settings at their defaults.
 */
package cn.thinkingdata.remoteconfig.user;

import java.util.concurrent.ThreadFactory;

public final class UserThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "TDRemoteConfig.ClientIDExecuteThread");
    }
}
