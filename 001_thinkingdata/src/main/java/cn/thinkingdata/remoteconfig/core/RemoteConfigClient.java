/*
 * Holds the runtime state for one appId: TemplateConfig objects keyed by template code, the
 * storage plugin, and the client user ID. The constructor registers the first template.
 * initialize, called from the init task, creates storage and resolves the user ID only once. On
 * every call it trims the shared user table and prepares the requested template's base URL, custom
 * params, storage and cached config. getTemplate is the gate other code passes through, and it
 * returns null when system config has stopped remote config for the appId. handleUserIdResponse
 * stores a server-issued user ID together with its expiry.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.sp.AppConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.user.UserDatabase;
import cn.thinkingdata.remoteconfig.utils.OpsTracker;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 单个 appId 的运行时客户端实例
 * - 管理多个模板
 * - 管理本地存储、用户ID等
 */
public final class RemoteConfigClient {
    /**
     * This is a raw map keyed by template code, and every access below locks on the map itself.
     */
    public final HashMap templates = new HashMap<String, Object>();
    /**
     * Set at the end of initialize. Once it is true, later calls skip creating storage and
     * resolving the user ID.
     */
    public boolean initialized = false;


    public final String appId;

    public final Context context;

    public String userId;

    /**
     * Null until initialize creates it, which is why handleUserIdResponse checks it before saving.
     */
    public AppConfigStoragePlugin storage;


    /**
     * 构造方法
     *
     * @param context  Android Context
     * @param settings 该 appId 的初始化配置
     */
    public RemoteConfigClient(Context context, TDRemoteConfigSettings settings) {
        this.appId = settings.appId;
        this.context = context;
        // The first template is registered during construction; further templates arrive through
        // addTemplate.
        this.addTemplate(settings);

    }

    public final void initialize(String templateCode) {
        if (!initialized) {
            // 初始化一次
            storage = new AppConfigStoragePlugin(context, this.appId);
            // The login ID and distinct ID come from the analytics provider, or are empty when
            // none is registered.
            Future<String> future = ClientUserManager.getInstance(context).getClientUserId(appId, getLoginId(), getDistinctId());
            try {
                // Blocks for up to three seconds. A timeout or failure is swallowed and leaves
                // userId unset.
                this.userId = future.get(3, TimeUnit.SECONDS);
            } catch (Exception e) {
            }
            try {
                File filesDir = new File(this.context.getApplicationInfo().dataDir, "shared_prefs");
                File spFile = new File(filesDir, "td.remote.config." + this.appId + ".xml");

                // Slot 1009 holds the MD5 fingerprint written by ConfigFileTimestampTask.
                String lastModified = (String) this.storage.get(1009);

                if (spFile.exists()) {
                    // A risk is reported only when a fingerprint was stored earlier and no longer
                    // matches the file's current modification time. A first run with nothing
                    // stored reports nothing.
                    if (!TextUtils.isEmpty(lastModified) && !TextUtils.equals(lastModified, RemoteConfigUtils.computeMD5(spFile.lastModified() + ""))) {
                        OpsTracker.reportRisk(appId, "2");
                    }
                }
            } catch (Exception e) {

            }

        }
        // The trimming below runs on every initialize call, not only the first.
        UserDatabase db = UserDatabase.getInstance(context);

        try {
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM t_users", null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            // The trigger and the target differ: above 1000 rows, the oldest rows by update_time
            // are deleted down to 900. For example, 1005 rows gives 1005 - 900 = 105 deletions,
            // leaving 900.
            int limit = 900;
            if (count > 1000) {
                SQLiteDatabase writableDatabase = db.getWritableDatabase();
                writableDatabase.delete("t_users", "id IN " + "(SELECT id FROM t_users ORDER BY update_time ASC LIMIT " + ((long) (count - limit)) + ")"
                        , null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An unknown code or a stopped appId skips template setup, but the client is still marked
        // initialised.
        TemplateConfig config = getTemplate(templateCode);
        if (config != null) {
            // 更新基础地址
            config.updateBaseUrl();
            // 更新自定义参数
            JSONObject customParams = config.settings.getCustomFetchParams();
            if (customParams != null) {
                try {
                    HashMap<String, String> params = config.extraParams;
                    if (params != null) {
                        Iterator<String> iterator = customParams.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object value = customParams.opt(key);
                            if (value != null) {
                                params.put(key, value.toString());
                            }
                        }
                    }
                    RemoteConfigLog.infoFormatted("custom fetch params result is %s", config.extraParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Template storage must exist before the reads below.
            config.initStorage();

            // Restores the stored response time from slot 1001; this is null when nothing was
            // saved.
            config.responseTime = (Long) config.storage.get(1001);
            // 加载本地配置
            synchronized (config.defaultsLock) {
                config.loadCachedConfig();
            }

        }


        this.initialized = true;
    }


    /**
     * 添加模板
     *
     * @param settings 初始化配置项
     * @return 布尔值
     */
    public final boolean addTemplate(TDRemoteConfigSettings settings) {
        // Returns false for a template code that is already present, and the existing config is
        // kept rather than replaced. TDRemoteConfig.init relies on this to skip a second init
        // task.
        synchronized (templates) {
            if (!this.templates.containsKey(settings.templateCode)) {
                TemplateConfig templateConfig = new TemplateConfig(this.context, settings, this);
                templates.put(settings.templateCode, templateConfig);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 获取以模板ID为标识的对象
     *
     * @param templateCode 模板ID
     * @return TemplateConfig 对象
     */
    public final TemplateConfig getTemplate(String templateCode) {
        // For a stopped appId every template is hidden, so callers that null-check the result do
        // nothing.
        if (SystemConfigManager.getInstance().isRCCStop(appId)) {
            return null;
        }
        synchronized (templates) {
            TemplateConfig templateConfig = null;
            // A null or empty code resolves to the "default" entry.
            if (!TextUtils.isEmpty(templateCode)) {
                templateConfig = (TemplateConfig) this.templates.get(templateCode);
            } else {
                templateConfig = (TemplateConfig) this.templates.get("default");
            }
            return templateConfig;
        }

    }

    public final String getAppId() {
        return this.appId;
    }

    public final String getTemplateUrl(String templateCode) {
        TemplateConfig config = getTemplate(templateCode);
        if (config != null) {
            return config.baseUrl;
        }
        // Returns an empty string, not null, when the template is missing or the appId is stopped.
        return "";
    }

    public final String getLoginId() {
        IAnalyticsProvider distinctIdProvider = OpsTracker.getAnalyticsProvider();
        if (distinctIdProvider != null) {
            return distinctIdProvider.getLoginId(appId);

        }
        return "";
    }

    public final String getDistinctId() {
        IAnalyticsProvider distinctIdProvider = OpsTracker.getAnalyticsProvider();
        if (distinctIdProvider != null) {
            return distinctIdProvider.getDistinctId(appId);

        }
        return "";
    }

    /**
     * Acts only when the response carries a non-empty localUserId and storage has been created.
     */
    public final void handleUserIdResponse(ConfigResponse response) {
        JSONObject responseData = response.data;
        if (responseData != null) {
            String localId = responseData.optString("localUserId");
            if (!TextUtils.isEmpty(localId)) {
                if (this.storage != null) {
                    this.storage.save(1010, localId);
                    JSONObject templateInfoObj = response.data.optJSONObject("templateInfo");
                    // The default lifetime of 2592000 seconds (30 days) is used when templateInfo
                    // is absent or gives a period of zero or less.
                    long userIdPeriod = 2592000L;
                    if (templateInfoObj != null) {
                        userIdPeriod = templateInfoObj.optLong("userIdPeriod");
                    }
                    if (userIdPeriod <= 0) {
                        userIdPeriod = 2592000L;
                    }
                    // The expiry is stored as absolute Unix seconds in slot 1007. For example, now
                    // = 1,700,000,000 plus 2,592,000 gives 1,702,592,000.
                    long expiredTime = System.currentTimeMillis() / 1000 + userIdPeriod;
                    this.storage.save(1007, expiredTime);

                }
            }
        }
    }

}
