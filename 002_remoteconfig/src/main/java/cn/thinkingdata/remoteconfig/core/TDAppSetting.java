/*
 * Holds the state of one app id: a map from template code to TDTemplateSetting, the app's storage
 * plugin and the client user id. The constructor registers the first template. Until
 * initAppInfoAsync first runs, mStoragePlugin is null, and the user-id and account methods return
 * early or give empty values. That first run resolves the client user id with a three-second wait
 * and reports a risk event when the prefs file's modified time no longer matches the hash saved by
 * updateLastModifyFile. It also trims the user table. Template lookups give null whenever the
 * system config has stopped the app.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.TDNetModel;
import cn.thinkingdata.remoteconfig.sp.AppConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.RemoteTaskManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.user.UserDbHelper;
import cn.thinkingdata.remoteconfig.utils.AnalyticUtil;
import cn.thinkingdata.remoteconfig.utils.LogUtil;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtil;
import cn.thinkingdata.remoteconfig.utils.TDRemoteConfigConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 单个 appId 的配置：模板、本地存储、客户 ID、账号信息
 */
public class TDAppSetting {
    /**
     * Guarded by synchronizing on the map itself in addTemplateCode and getTemplateSetting; an
     * empty code is looked up as TEMPLATE_DEFAULT.
     */
    private final Map<String, TDTemplateSetting> templateConfigSettings = new HashMap<>();
    private final Context mContext;
    private final String appId;
    /**
     * Set by initAppInfoAsync from the resolved future, or by isChangeAccount; stays null if
     * resolution timed out or failed.
     */
    private String clientUserId;
    /**
     * Null until the first initAppInfoAsync, which makes every storage-backed method below a no-op
     * before then.
     */
    private AppConfigStoragePlugin mStoragePlugin;
    // 本地存储、客户 ID 是否初始化
    private boolean hasInitApp = false;

    /**
     * The first template is registered here, so lookups for it succeed before any init; the
     * boolean result is not needed on this path.
     */
    public TDAppSetting(Context context, TDRemoteConfigSettings settings) {
        this.mContext = context;
        this.appId = settings.appId;
        addTemplateCode(settings);
    }

    /**
     * Storage, client user id, tamper check and table trim run once per app; the template part
     * runs on every call.
     */
    public void initAppInfoAsync(String tempCode) {
        if (!hasInitApp) {
            mStoragePlugin = new AppConfigStoragePlugin(appId, mContext);
            // Account and distinct ids come from the analytics provider, or are empty strings when
            // none is registered.
            Future<String> future = ClientUserManager.getInstance(mContext).getClientUserId(appId, getAccountId(), getDistinctId());
            try {
                // Waits at most three seconds; on timeout clientUserId stays null.
                clientUserId = future.get(3, TimeUnit.SECONDS);
                // Reached only when the future succeeds; a timeout or failure jumps to the catch
                // and leaves the stored id untouched. Example: stored "a", resolved "b" gives a
                // cleared local user id and "b" saved under 1003.
                if (!TextUtils.equals(clientUserId, (String) mStoragePlugin.get(1003))) {
                    // 客户 ID 变化，清除本地 userId
                    clearUserId();
                    mStoragePlugin.save(1003, clientUserId);
                }
            } catch (Exception e) {
            }
            // 判断配置文件是否被修改，风险上报
            try {
                // Key 1009 holds the MD5 of the prefs file's last-modified millis as a decimal
                // string, written by updateLastModifyFile.
                String lastModify = (String) mStoragePlugin.get(1009);
                File spFile = getConfigFile();
                // Reports only when the file and a saved hash both exist and differ, so a first
                // start with no saved hash reports nothing.
                if (spFile.exists() && !TextUtils.isEmpty(lastModify)
                        && !TextUtils.equals(lastModify, RemoteConfigUtil.MD5(spFile.lastModified() + ""))) {
                    AnalyticUtil.trackRiskEvent(appId, "2");
                }
            } catch (Exception e) {
            }
            // Runs once per app, together with the rest of the first-init block.
            trimUsers();
        }
        // Each call, not only the first, initializes the template it names; an unknown template or
        // a stopped app gives null and is skipped.
        TDTemplateSetting templateSetting = getTemplateSetting(tempCode);
        if (templateSetting != null) {
            templateSetting.initTemplateInfoAsync();
        }
        // Set even when the steps above failed inside their catches, so they are not retried on
        // later calls.
        hasInitApp = true;
    }

    /**
     * 超过 MAX_ACCOUNT_LIMIT 条时，按 update_time 删除最旧的记录，保留 DELETE_ACCOUNT_LIMIT 条
     */
    private void trimUsers() {
        try {
            UserDbHelper dbHelper = UserDbHelper.getHelper(mContext);
            // Row count across all apps in t_users, read before deciding whether to delete
            // anything.
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM t_users", null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            if (count > TDRemoteConfigConstants.MAX_ACCOUNT_LIMIT) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Example: with count rows over the limit, LIMIT is count minus
                // DELETE_ACCOUNT_LIMIT, so the oldest rows by update_time go and exactly
                // DELETE_ACCOUNT_LIMIT remain.
                db.delete("t_users", "id IN (SELECT id FROM t_users ORDER BY update_time ASC LIMIT ?)",
                        new String[]{String.valueOf(count - TDRemoteConfigConstants.DELETE_ACCOUNT_LIMIT)});
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * The per-app prefs file whose modified time is hashed for the tamper check.
     */
    private File getConfigFile() {
        File dir = new File(mContext.getApplicationInfo().dataDir, "shared_prefs");
        return new File(dir, "td.remote.config." + appId + ".xml");
    }

    /**
     * @return true 新模板，需要初始化并拉取
     */
    public boolean addTemplateCode(TDRemoteConfigSettings settings) {
        synchronized (templateConfigSettings) {
            if (templateConfigSettings.containsKey(settings.templateCode)) {
                return false;
            }
            templateConfigSettings.put(settings.templateCode, new TDTemplateSetting(mContext, settings, this));
            return true;
        }
    }

    /**
     * An empty code gives the TEMPLATE_DEFAULT entry; an unknown code gives null.
     */
    public TDTemplateSetting getTemplateSetting(String tempCode) {
        // While RCC is stopped every lookup gives null, so the public calls do nothing.
        if (SystemConfigManager.getInstance().isRCCStop(appId)) {
            return null;
        }
        synchronized (templateConfigSettings) {
            if (TextUtils.isEmpty(tempCode)) {
                return templateConfigSettings.get(TDRemoteConfigConstants.TEMPLATE_DEFAULT);
            }
            return templateConfigSettings.get(tempCode);
        }
    }

    /**
     * Returns the live map, so callers that iterate it need to hold its lock to stay consistent
     * with add and lookup.
     */
    public Map<String, TDTemplateSetting> getTemplateConfigSettings() {
        return templateConfigSettings;
    }

    /**
     * The template must resolve; a null lookup, such as for an unknown code or a stopped app,
     * throws NullPointerException here.
     */
    public String getServerUrl(String tempCode) {
        return getTemplateSetting(tempCode).getServerUrl();
    }

    public String getAppId() {
        return appId;
    }

    public String getClientUserId() {
        return clientUserId;
    }

    /**
     * Gives an empty string when no analytics provider is registered.
     */
    public String getAccountId() {
        IAnalyticsProvider provider = AnalyticUtil.getAnalyticProvider();
        return provider != null ? provider.getLoginId(appId) : "";
    }

    /**
     * Gives an empty string when no analytics provider is registered.
     */
    public String getDistinctId() {
        IAnalyticsProvider provider = AnalyticUtil.getAnalyticProvider();
        return provider != null ? provider.getDistinctId(appId) : "";
    }

    /**
     * 服务端下发的 localUserId，过期则清除
     */
    public String getUserId() {
        if (mStoragePlugin == null) {
            return "";
        }
        long expiredTime = (Long) mStoragePlugin.get(1007);
        if (expiredTime == -1L) {
            return "";
        }
        // The expiry is in epoch seconds.
        if (System.currentTimeMillis() / 1000 > expiredTime) {
            clearUserId();
            LogUtil.i("local userId has expired and has been cleared");
            return "";
        }
        return (String) mStoragePlugin.get(1010);
    }

    /**
     * Resetting the expiry to -1 makes getUserId return "" early, without checking the clock.
     */
    public void clearUserId() {
        if (mStoragePlugin == null) {
            return;
        }
        mStoragePlugin.save(1010, "");
        mStoragePlugin.save(1007, -1L);
    }

    /**
     * 保存服务端下发的 localUserId 及其过期时间
     */
    public void updateAppConfigs(TDNetModel netModel) {
        if (netModel.data == null || mStoragePlugin == null) {
            return;
        }
        // A reply without localUserId keeps the stored id and expiry as they were.
        String localUserId = netModel.data.optString("localUserId");
        if (TextUtils.isEmpty(localUserId)) {
            return;
        }
        mStoragePlugin.save(1010, localUserId);
        long userIdPeriod = 0;
        JSONObject templateInfo = netModel.data.optJSONObject("templateInfo");
        if (templateInfo != null) {
            userIdPeriod = templateInfo.optLong("userIdPeriod");
        }
        // 默认 30 天（秒）
        if (userIdPeriod <= 0) {
            userIdPeriod = TDRemoteConfigConstants.USER_ID_EXPIRED_TIME;
        }
        mStoragePlugin.save(1007, System.currentTimeMillis() / 1000 + userIdPeriod);
    }

    public boolean hasInitApp() {
        return hasInitApp;
    }

    /**
     * Read before isChangeAccount overwrites key 1003: true when no client user id was stored.
     */
    public boolean isFirstChangeAccount() {
        return mStoragePlugin == null || TextUtils.isEmpty((String) mStoragePlugin.get(1003));
    }

    /**
     * 保存账号信息，返回是否发生改变
     */
    public boolean isChangeAccount(String accountId, String clientUid) {
        if (mStoragePlugin == null) {
            return false;
        }
        boolean clientUidChanged = !TextUtils.equals((String) mStoragePlugin.get(1003), clientUid);
        if (clientUidChanged) {
            mStoragePlugin.save(1003, clientUid);
        }
        boolean accountChanged = !TextUtils.equals((String) mStoragePlugin.get(1004), accountId);
        if (accountChanged) {
            mStoragePlugin.save(1004, accountId);
        }
        // The field follows the latest uid even when nothing changed; this point is not reached
        // before storage exists.
        this.clientUserId = clientUid;
        return clientUidChanged || accountChanged;
    }

    /**
     * 记录配置文件的修改时间，下次启动时校验
     */
    public void updateLastModifyFile() {
        // Runs on the RemoteTaskManager queue, so the caller never waits on the sleep or the disk.
        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delay lets the prefs write reach the disk first.
                    Thread.sleep(200L);
                    File spFile = getConfigFile();
                    if (spFile.exists() && mStoragePlugin != null) {
                        // Stored in the same form that the tamper check compares at the next first
                        // init.
                        mStoragePlugin.save(1009, RemoteConfigUtil.MD5(spFile.lastModified() + ""));
                    }
                } catch (Exception ignore) {
                }
            }
        });
    }
}
