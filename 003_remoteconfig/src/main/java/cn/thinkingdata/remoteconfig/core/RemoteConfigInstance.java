/*
 * Per-appId state holder: a map of template code to RemoteConfigController, the storage plugin and
 * the resolved user id. The constructor registers the first template, and initialize must run
 * before controllers use storage. The first call to initialize sets up storage, resolves the user
 * id and checks the preferences file digest. Every call trims the shared t_users table and loads
 * state for the requested template. registerTemplate and getTemplate both lock the map, and
 * updateLocalUser writes the server-issued local user id and its expiry to storage.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.core.utils.MessageDigestUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.FetchResponse;
import cn.thinkingdata.remoteconfig.sp.AppConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.user.ConfigDatabase;
import cn.thinkingdata.remoteconfig.utils.AnalyticsBridge;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 保存某个 appId 下各模板的配置信息
 */
public final class RemoteConfigInstance {

    public final Context context;
    public final String appId;
    /**
     * Keyed by template code and guarded by its own monitor in registerTemplate and getTemplate;
     * an empty code is looked up under "default".
     */
    public final HashMap<String, RemoteConfigController> templateInstances = new HashMap<>();

    public String userId;
    public AppConfigStoragePlugin storage;

    // 该 instance 是否初始化了：本地持久化存储、userid 关联
    public boolean initialized = false;

    public RemoteConfigInstance(Context context, TDRemoteConfigSettings settings) {
        this.appId = settings.appId;
        this.context = context;
        registerTemplate(settings);
    }

    /**
     * The one-time block is guarded by initialized, but the table trim and template load below run
     * on every call, once for each template that is initialised.
     */
    public final void initialize(String templateCode) {
        if (!initialized) {
            storage = new AppConfigStoragePlugin(context, appId);
            ClientUserManager userManager = ClientUserManager.getInstance(context);
            String loginId = getLoginId();
            String distinctId = getDistinctId();
            Future<String> futureUserId = userManager.getClientUserId(appId, loginId, distinctId);
            // 获取userId
            try {
                // Waits at most 3 seconds; on timeout or failure the exception is swallowed,
                // userId keeps its previous value and the user-change reset below is skipped.
                userId = futureUserId.get(3, TimeUnit.SECONDS);
                String preUserId = (String) storage.get(1003);
                // 先获取旧的userId，然后判断更新
                if (!TextUtils.equals(userId, preUserId)) {
                    if (storage != null) {
                        // 清除本地用户id
                        storage.save(1010, "");
                        // 过期时间置为-1
                        storage.save(1007, -1L);
                    }
                    // 更新userId
                    storage.save(1003, userId);
                }

            } catch (Exception e) {

            }

            // 判断修改风险上报
            try {
                File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
                File file = new File(dir, "td.remote.config." + appId + ".xml");
                // 获取上次保存的文件修改时间摘要
                String lastCode = (String) storage.get(1009);
                // The risk record is sent only when a digest was saved earlier and the file's
                // current timestamp digest differs from it; on a first run without key 1009
                // nothing is reported.
                if (file.exists() && !TextUtils.isEmpty(lastCode)) {
                    String currentVersionInfo = file.lastModified() + "";
                    String currentCode = MessageDigestUtils.calculateMD5(currentVersionInfo + "td-remote-config");
                    if (!TextUtils.equals(lastCode, currentCode)) {
                        // 文件发生了修改，上报
                        AnalyticsBridge.trackRiskRecord(appId, "2");
                    }
                }
            } catch (Exception e) {

            }

        }
        // 执行数据库清理方法
        SQLiteOpenHelper database = ConfigDatabase.getInstance(context);
        try {
            String sql = "SELECT COUNT(*) FROM t_users";
            Cursor cursor = database.getReadableDatabase().rawQuery(sql, null);
            cursor.moveToFirst();
            long length = cursor.getInt(0);
            cursor.close();
            long maxSize = 1000;
            long start = 900;
            // Trimming happens only above 1000 rows and deletes the oldest by update_time down to
            // 900; for 1050 rows, 1050 - 900 = 150 rows are removed, and at exactly 1000 none are.
            if (length > maxSize) {
                SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
                String ids = "(SELECT id FROM t_users ORDER BY update_time ASC LIMIT " + (length - start) + ")";
                String whereClause = "id IN " + ids;
                sqLiteDatabase.delete("t_users", whereClause, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An unknown code, or an appId marked stopped by SystemConfigManager, gives null here and
        // skips the controller setup.
        RemoteConfigController controller = getTemplate(templateCode);
        if (controller != null) {
            controller.buildBaseUrl();
            controller.mergeCustomFetchParams(controller.settings.getCustomFetchParams());
            // ensureStorage must come before the storage.get below, which reads the controller's
            // own storage.
            controller.ensureStorage();
            // 读取上一次拉取时间
            controller.lastPullTime = (Long) controller.storage.get(1001);
            synchronized (controller.resultLock) {
                controller.loadCachedConfig();
            }
        }
        // The flag is set even if the user-id or digest steps failed, because their exceptions
        // were caught, so those steps are not retried on later calls.
        initialized = true;

    }

    public final String getLoginId() {
        IAnalyticsProvider loginProvider = AnalyticsBridge.getProvider();
        return loginProvider != null ? loginProvider.getLoginId(appId) : "";
    }

    public final String getDistinctId() {
        IAnalyticsProvider distinctProvider = AnalyticsBridge.getProvider();
        return distinctProvider != null ? distinctProvider.getDistinctId(appId) : "";
    }

    /**
     * Returns false without creating anything when the template code is already present, which
     * lets callers queue init work only for new templates.
     */
    public final boolean registerTemplate(TDRemoteConfigSettings settings) {
        synchronized (templateInstances) {
            if (templateInstances.containsKey(settings.templateCode)) {
                return false;
            }
            RemoteConfigController controller = new RemoteConfigController(context, settings, this);
            templateInstances.put(settings.templateCode, controller);
            return true;
        }
    }

    public final RemoteConfigController getTemplate(String templateCode) {
        // When config for this appId is stopped, every template lookup returns null, so all API
        // calls that go through it become no-ops.
        if (SystemConfigManager.getInstance().isRCCStop(appId)) return null;
        synchronized (templateInstances) {
            if (!TextUtils.isEmpty(templateCode)) {
                return templateInstances.get(templateCode);
            } else {
                return templateInstances.get("default");
            }
        }
    }

    public final void updateLocalUser(FetchResponse response) {
        // Nothing is saved unless the response has data with a non-empty localUserId, and nothing
        // is saved while storage is still null.
        if (response.data == null) return;
        String localUserId = response.data.optString("localUserId");
        if (!TextUtils.isEmpty(localUserId)) {
            if (storage != null) {
                storage.save(1010, localUserId);
                // 保存过期时间，精确到s
                JSONObject templateInfo = response.data.optJSONObject("templateInfo");
                long expireTime = 0;
                if (templateInfo != null) {
                    expireTime = templateInfo.optLong("userIdPeriod");
                }
                // 默认30 * 24 * 60 * 60，单位s
                if (expireTime <= 0) {
                    // A missing or non-positive userIdPeriod falls back to 30 * 24 * 60 * 60 =
                    // 2,592,000 seconds.
                    expireTime = 30 * 24 * 60 * 60;
                }
                // 默认30天后过期
                long userIdExpireTime = expireTime + System.currentTimeMillis() / 1000;
                storage.save(1007, userIdExpireTime);
            }
        }
    }
}
