/*
 * Applies an account change to one app's remote config as a Runnable task. It clears the locally
 * kept user id, saves the new client user id and login id, and stops when neither changed. Then,
 * for each registered template, it drops the values applied now unless no client user id was
 * stored before. It also tells observers about the change and refetches the template through
 * RemoteConfigManager.requestTemplate with the new identity.
 */
package cn.thinkingdata.remoteconfig.core;

import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.task.RefreshScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.user.UserIdentity;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

//账号处理逻辑
public final class AccountChangeTask implements Runnable {
        public final String clientUid;
        public final AccountChangeListener change;

        public AccountChangeTask(AccountChangeListener change, String clientUid) {
            this.change = change;
            this.clientUid = clientUid;
        }

        @Override
        public final void run() {
            RemoteConfigClient configStore = change.manager.configStore;

            // Nothing is done before the client is initialized, and the change is not queued for
            // later.
            if (!configStore.initialized) {
                return;
            }

            RemoteConfigLog.info(String.format("do change account with appId = %s , accountId = %s , distinctId = %s", configStore.appId, change.accountId, change.distinctId));
                // 清除本地 userId 及其过期时间
                if (configStore.storage != null) {
                    configStore.storage.save(1010, "");
                    configStore.storage.save(1007, -1L);
                }

                // Read before saveAccount overwrites slot 1003, so this reflects the previous
                // client user id; on a first login (empty value or no storage) the cached values
                // are kept below.
                boolean accountIsEmpty = configStore.storage == null
                        || TextUtils.isEmpty((CharSequence) configStore.storage.get(1003));

                // Returns false when there is no storage or both ids equal what is stored, so an
                // unchanged account causes no notification or refetch.
                if (!saveAccount(configStore, change.accountId, this.clientUid)) {
                    return;
                }
            RemoteConfigLog.info("change account success");
            HashMap templates;
            // Only the map reference is taken under the lock; the loop iterates that same map
            // afterwards.
            synchronized (configStore.templates) {
                templates = configStore.templates;
            }
            // Pending retries are removed once, so a retry that the throttle schedules in the loop
            // below stays.
            RefreshScheduler.getInstance().handler.removeMessages(3);

                for (String templateName : (Set<String>) templates.keySet()) {
                    TemplateConfig config = configStore.getTemplate(templateName);
                    if (config == null) {
                        continue;
                    }

                    // Resets the values applied now and persists an empty object, so the previous
                    // account's values are not served while the new fetch is pending.
                    if (!accountIsEmpty) {
                        synchronized (config.defaultsLock) {
                            config.immediateConfig = new JSONObject();
                        }

                        if (config.storage != null) {
                            config.storage.save(1002, "{}");
                            TaskExecutor.getInstance().execute(new ConfigFileTimestampTask(config.client));
                        }
                    }

                    TDRemoteConfigObservable.getInstance().notifyOnChangeAccount(configStore.appId, templateName, this.clientUid);
                // A throttled template is refetched 60 s later instead; the templates after it are
                // still notified and refetched.
                if (config.isFetchTooFrequent()) {
                    continue;
                }

                // 读取本地 userId，已过期则清除
                String storedUserId;
                long expireTime;
                if (configStore.storage == null || (expireTime = (Long) configStore.storage.get(1007)) == -1L) {
                    storedUserId = "";
                } else if (System.currentTimeMillis() / 1000L > expireTime) {
                    if (configStore.storage != null) {
                        configStore.storage.save(1010, "");
                        configStore.storage.save(1007, -1L);
                    }
                    RemoteConfigLog.info("local userId has expired and has been cleared");
                    storedUserId = "";
                } else {
                    storedUserId = (String) configStore.storage.get(1010);
                }

                UserIdentity user = new UserIdentity(change.accountId, change.distinctId, this.clientUid, storedUserId);
                JSONObject params = RemoteConfigUtils.buildRequestParams(change.manager.context, configStore.appId, configStore.getTemplate(templateName), user);
                    // retryCount 1 means a single attempt: the retry branch decrements it to 0 and
                    // stops. checkFrequency true repeats the throttle check after the fetch count
                    // is raised.
                    change.manager.requestTemplate(templateName, 1, params, true);
                }
            }

            // 保存账号信息，返回是否发生改变
            private boolean saveAccount(RemoteConfigClient configStore, String loginId, String userId) {
                // Example: stored 1003 = "u1" and 1004 = "a", called with userId "u1" and loginId
                // "b", gives userIdChanged false and loginIdChanged true, writes only 1004 and
                // returns true.
                if (configStore.storage == null) {
                    return false;
                }
                boolean userIdChanged = !TextUtils.equals((String) configStore.storage.get(1003), userId);
                if (userIdChanged) {
                    configStore.storage.save(1003, userId);
                }
                boolean loginIdChanged = !TextUtils.equals((String) configStore.storage.get(1004), loginId);
                if (loginIdChanged) {
                    configStore.storage.save(1004, loginId);
                }
                // The in-memory userId is updated whenever storage exists, even when nothing
                // changed.
                configStore.userId = userId;
                return userIdChanged || loginIdChanged;
            }
        }
