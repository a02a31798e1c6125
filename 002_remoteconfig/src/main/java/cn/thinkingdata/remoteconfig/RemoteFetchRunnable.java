/*
 * Runnable carrying one fetch request: it keeps the app id, the task handed back to the caller and
 * the template code, and when run it forwards them to the matching TDRemoteInstance.
 */
package cn.thinkingdata.remoteconfig;

import cn.thinkingdata.remoteconfig.core.TDRemoteInstance;
import cn.thinkingdata.remoteconfig.task.TDTaskImpl;

/**
 * Queued on the task manager to fetch remote config for one instance and template.
 */
public final class RemoteFetchRunnable implements Runnable {
    public final String appId;
    public final TDTaskImpl task;
    public final String templateCode;

    public RemoteFetchRunnable(String appId, TDTaskImpl task, String templateCode) {
        this.appId = appId;
        this.task = task;
        this.templateCode = templateCode;
    }

    @Override
    public final void run() {
        TDRemoteInstance instance = TDRemoteInstance.getInstance(this.appId);
        // When getInstance finds nothing for this app id, the run ends here without touching the
        // task.
        if (instance == null) return;
        instance.fetchWithTempCode(this.task, this.templateCode, 1, true);
    }
}
