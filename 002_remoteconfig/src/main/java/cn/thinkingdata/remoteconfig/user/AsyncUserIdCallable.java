package cn.thinkingdata.remoteconfig.user;

import java.util.concurrent.Callable;

/**
 * Callable that resolves the client id on the pool thread; the Future twin of SyncUserIdTask.
 */
public final class AsyncUserIdCallable implements Callable<String> {
    /**
     * The fields are final, so the pool thread sees them set without extra synchronization.
     */
    public final ClientUserManager manager;
    public final String appId;
    public final String accountId;
    public final String distinctId;

    public AsyncUserIdCallable(ClientUserManager manager, String appId, String accountId, String distinctId) {
        this.manager = manager;
        this.appId = appId;
        this.accountId = accountId;
        this.distinctId = distinctId;
    }

    @Override
    public String call() {
        // Any exception thrown here reaches the caller wrapped in the ExecutionException from
        // Future.get.
        return manager.getClientUserIdSync(appId, accountId, distinctId);
    }
}
