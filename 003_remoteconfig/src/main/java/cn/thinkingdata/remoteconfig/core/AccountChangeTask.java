package cn.thinkingdata.remoteconfig.core;

import android.text.TextUtils;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.task.RemoteConfigScheduler;
import cn.thinkingdata.remoteconfig.user.UserIdentity;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;
import cn.thinkingdata.remoteconfig.utils.TdLogger;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Account switch execution task
 */
public final class AccountChangeTask implements Runnable {
    public final AccountSnapshot snapshot;
    public final String clientUserId;

    /**
     * Construct account switch task
     *
     * @param snapshot  Account snapshot (includes accountId/distinctId and the remote configuration core reference)
     * @param clientUserId Client user ID after change
     */
    public AccountChangeTask(AccountSnapshot snapshot, String clientUserId) {
        this.snapshot = snapshot;
        this.clientUserId = clientUserId;
    }

    @Override
    public void run() {
        // Ignored until the instance storage has been set up.
        if (!snapshot.remoteConfig.configInstance.initialized) {
            return;
        }
        TdLogger.info("do change account with appId = " + snapshot.remoteConfig.configInstance.appId +
                " , accountId = " + snapshot.accountId + " , distinctId = " + snapshot.distinctId);
        // clear localUserId (1010) and its expiry time (1007)
        if (snapshot.remoteConfig.configInstance.storage != null) {
            // Any preloaded user ID belongs to the old account and is dropped before the switch.
            snapshot.remoteConfig.configInstance.storage.save(1010, "");
            snapshot.remoteConfig.configInstance.storage.save(1007, -1L);
        }

        // True when no client user ID was stored before
        boolean isMatchUser;
        if (snapshot.remoteConfig.configInstance.storage == null) {
            isMatchUser = true;
        } else {
            // Read before the new client user ID is saved below; the order matters.
            isMatchUser = TextUtils.isEmpty((CharSequence) snapshot.remoteConfig.configInstance.storage.get(1003));
        }

        // Store the new IDs; result tells whether any of them changed
        boolean result;
        AbstractStoragePlugin storagePlugin = snapshot.remoteConfig.configInstance.storage;
        if (storagePlugin == null) {
            result = false;
        } else {
            boolean sameClientUserId = TextUtils.equals((String) storagePlugin.get(1003), clientUserId);
            if (!sameClientUserId) {
                storagePlugin.save(1003, clientUserId);
            }
            boolean sameLoginId = TextUtils.equals((String) storagePlugin.get(1004), snapshot.accountId);
            if (!sameLoginId) {
                storagePlugin.save(1004, snapshot.accountId);
            }
            // True if either the client user ID or the login ID differs from what was stored.
            result = !(sameClientUserId && sameLoginId);
            snapshot.remoteConfig.configInstance.userId = clientUserId;
        }

        if (result) {// The account has switched
            TdLogger.info("change account success");
            HashMap<String, RemoteConfigController> templates;
            synchronized (snapshot.remoteConfig.configInstance.templateInstances) {
                // The lock only covers reading the reference; iteration below runs unlocked.
                templates = snapshot.remoteConfig.configInstance.templateInstances;
            }
            // Remove the previously scheduled pull configuration message, once, so a retry that
            // the frequency limit schedules in the loop below stays
            RemoteConfigScheduler.getInstance().handler.removeMessages(3);
            for (String templateCode : templates.keySet()) {
                RemoteConfigController config = snapshot.remoteConfig.configInstance.getTemplate(templateCode);
                if (config == null) {
                    continue;
                }
                // Old cache is only cleared when a client user ID was stored before
                if (!isMatchUser) {
                    // Clearing only when an account existed avoids wiping config fetched
                    // anonymously before the first login.
                    config.clearConfig();
                }
                // Notify observers of the account switch
                TDRemoteConfigObservable.getInstance().notifyOnChangeAccount(snapshot.remoteConfig.configInstance.appId, templateCode, clientUserId);
                // Skip this template's fetch once the fetch frequency limit is reached; it is retried
                // 60 s later, and the remaining templates are still notified and fetched.
                if (config.checkFetchFrequency()) {
                    continue;
                }

                // Construct request parameters and pull configuration immediately
                String loginId = snapshot.accountId;
                String anonymousId = snapshot.distinctId;

                // Get user ID
                String localUserId = "";
                if (snapshot.remoteConfig.configInstance.storage != null) {
                    // Expiry is in seconds; -1 means no stored user ID.
                    long expiration = (long) snapshot.remoteConfig.configInstance.storage.get(1007);

                    if (expiration != -1) {
                        // Has expired
                        if (System.currentTimeMillis() / 1000 > expiration) {
                            // clear localUserId
                            if (snapshot.remoteConfig.configInstance.storage != null) {
                                snapshot.remoteConfig.configInstance.storage.save(1010, "");
                                snapshot.remoteConfig.configInstance.storage.save(1007, -1L);
                            }
                            TdLogger.info("local userId has expired and has been cleared");
                        } else {
                            localUserId = (String) snapshot.remoteConfig.configInstance.storage.get(1010);
                        }
                    }
                }
                UserIdentity userIdentity = new UserIdentity(loginId, anonymousId, clientUserId, localUserId);
                JSONObject params = RemoteConfigUtils.buildRequestParams(snapshot.remoteConfig.context,
                        snapshot.remoteConfig.configInstance.appId, snapshot.remoteConfig.configInstance.getTemplate(templateCode),
                        userIdentity);
                // Single attempt, with checkFrequency true so the frequency limit is checked again.
                snapshot.remoteConfig.requestConfig(templateCode, 1, params, true);
            }

        }
    }
}
