package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.utils.TdLogger;

/**
 * Pending pull configuration task (pulls all templates stored in pendingTemplates, then clears the list)
 */
public final class PendingFetchTask implements Runnable {
    public final RemoteConfigCore remoteConfig;

    /**
     * Construct pending pull task
     *
     * @param remoteConfig Remote configuration core container
     */
    public PendingFetchTask(RemoteConfigCore remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void run() {
        for (String templateCode : remoteConfig.pendingTemplates) {
            TdLogger.info("network is available , fetch remote config");
            // Retry count 1 means no retries on retryable errors, and no frequency check.
            remoteConfig.fetchConfig(templateCode, 1, false);
        }
        // Cleared after the loop, so templates added during iteration would be lost or cause a
        // concurrent modification.
        remoteConfig.pendingTemplates.clear();
    }
}
