/*
 * Runs the synchronous client-ID lookup on the manager's pool. When a callback is given, it passes
 * the result, together with the callback treated as an AccountSnapshot, to a new AccountChangeTask
 * on TaskExecutor, so follow-up work leaves this pool. With a null callback, only the lookup's
 * database writes take effect.
 */
package cn.thinkingdata.remoteconfig.user;

import cn.thinkingdata.remoteconfig.core.AccountChangeTask;
import cn.thinkingdata.remoteconfig.core.AccountSnapshot;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;

public final class UserIdRunnable implements Runnable {
    public final String appId;
    public final String accountId;
    public final String distinctId;
    public final ClientUserCallback callback;
    public final ClientUserManager manager;

    public UserIdRunnable(ClientUserManager manager, String appId, String accountId, String distinctId, ClientUserCallback callback) {
        this.manager = manager;
        this.appId = appId;
        this.accountId = accountId;
        this.distinctId = distinctId;
        this.callback = callback;
    }

    @Override
    public void run() {

        String clientUserId = manager.getClientUserIdSync(appId, accountId, distinctId);
        if (callback != null) {
            // The callback must be an AccountSnapshot; any other ClientUserCallback makes this
            // cast throw ClassCastException on the pool thread.
            AccountSnapshot snapshot = (AccountSnapshot) callback;
            TaskExecutor.getInstance().execute(new AccountChangeTask(snapshot, clientUserId));
        }
    }
}
