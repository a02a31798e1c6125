/*
 * Maps an app's account ID and visitor ID to a locally generated client-user ID kept in the
 * t_users table through the shared ConfigDatabase helper. getClientUserIdSync does the lookup and,
 * depending on which rows exist, reuses a row, links an ID into it or inserts a new one. The two
 * getClientUserId overloads run that same lookup on a private thread pool: one returns a Future
 * and the other hands the result to a UserIdRunnable. The singleton keeps the Context from its
 * first creation.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import cn.thinkingdata.remoteconfig.utils.AnalyticsBridge;
import cn.thinkingdata.remoteconfig.utils.TdLogger;

/**
 * 客户端用户管理组件
 */
public class ClientUserManager {

    private final Context mContext;

    private final ExecutorService mPool;

    private ClientUserManager(Context context){
        mContext = context;
        // With no core threads and an unbounded queue, ThreadPoolExecutor normally starts one
        // worker and queues further tasks behind it, so lookups tend to run one after another; an
        // idle worker ends after 10 seconds.
        mPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),new ExecutorThreadFactory());
    }

    /**
     * volatile makes threads that skip the lock in getInstance see a fully constructed manager.
     */
    private static volatile ClientUserManager instance;

    /**
     * 获取实例
     * @param context 上下文
     * @return {@link ClientUserManager}
     */
    public static ClientUserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ClientUserManager.class) {
                if (instance == null) {
                    // The context is used only here, so later calls with a different context still
                    // get the first one's manager.
                    instance = new ClientUserManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 创建新用户
     * @param appId appId
     * @param accountId 账号 ID
     * @param distinctId 访客ID
     * @param clientUid 客户端用户ID
     */
    private void createNewUser(String appId, String accountId, String distinctId, String clientUid){
        // Insert failures are only logged, so callers still return their generated ID even when no
        // row was stored.
        SQLiteOpenHelper configDatabase = ConfigDatabase.getInstance(mContext);
        try {
            SQLiteDatabase db = configDatabase.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("app_id", appId);
            // Null or empty IDs are left out of the row, so those columns stay NULL; app_id is
            // always written because the table declares it NOT NULL.
            if (!TextUtils.isEmpty(accountId)) {
                values.put("account_id", accountId);
            }
            if (!TextUtils.isEmpty(distinctId)) {
                values.put("distinct_id", distinctId);
            }
            if(!TextUtils.isEmpty(clientUid)){
                values.put("client_uid", clientUid);
            }
            values.put("update_time", AnalyticsBridge.getCurrentTime());
            db.insert("t_users", null, values);
        } catch (Exception e) {
            TdLogger.error(e.getMessage());
        }
    }

    private String generateClientUserId(){
        // A random UUID string, so IDs created on different calls or devices do not depend on any
        // stored counter.
        return UUID.randomUUID().toString();
    }

    /**
     * 同步读取客户端用户 ID
     * <ol>
     *     <li>accountId 为空: 按 distinctId 查询, 不存在则新建用户</li>
     *     <li>accountId 不为空: 分别按 accountId 和 distinctId 查询</li>
     *     <ul>
     *         <li>两者都不存在: 新建用户</li>
     *         <li>仅 distinctId 记录存在: 其 accountId 为空则写入 accountId 并返回其 client_uid, 否则新建用户</li>
     *         <li>accountId 记录存在, distinctId 记录不存在: 其 distinctId 为空则写入 distinctId,
     *         否则以相同 client_uid 新增一行</li>
     *         <li>accountId 记录存在时返回其 client_uid: {@link UserRecord#clientUid}</li>
     *     </ul>
     * </ol>
     *
     * @param appId      ta appid
     * @param accountId  账号 ID
     * @param distinctId 访客 ID
     * @return 本地生成的用户 ID
     */
    public String getClientUserIdSync(String appId, String accountId, String distinctId) {
        // With no account, the visitor ID alone decides: reuse its row's client_uid or insert a
        // row with account_id left NULL.
        if(TextUtils.isEmpty(accountId)){
            UserRecord userRecord = ConfigDatabase.getInstance(mContext).queryUser(appId, distinctId);
            if(userRecord == null){
                String clientUserId = generateClientUserId();
                createNewUser(appId, "", distinctId, clientUserId);
                return clientUserId;
            } else {
                return userRecord.clientUid;
            }
        }
        UserRecord accountRecord = null;
        SQLiteOpenHelper configDatabase = ConfigDatabase.getInstance(mContext);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = configDatabase.getReadableDatabase();
            cursor = db.query("t_users", null, "app_id=? AND account_id=?", new String[]{appId, accountId}, null, null, null);
            accountRecord = UserRecord.fromCursor(cursor);
        } catch (Exception e) {
            TdLogger.error(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Both lookups are made up front so the branches below can compare the account row with
        // the visitor row.
        UserRecord distinctRecord = ConfigDatabase.getInstance(mContext).queryUser(appId, distinctId);

        if (accountRecord == null) {
            if (distinctRecord == null) {
                String clientUserId = generateClientUserId();
                createNewUser(appId, accountId, distinctId, clientUserId);
                return clientUserId;
            }

            // Example: row (d1, account NULL, U1) and a call with a1, d1 set that row's account to
            // a1 and return U1.
            if (TextUtils.isEmpty(distinctRecord.accountId)) {
                //更新 accountId
                configDatabase = ConfigDatabase.getInstance(mContext);
                try {
                    SQLiteDatabase db = configDatabase.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("account_id", accountId);
                    // The update matches every row with this app and visitor ID, not only the one
                    // fromCursor read.
                    db.update("t_users", values, "app_id=? AND distinct_id=?", new String[]{appId, distinctId});
                } catch (Exception e) {
                    TdLogger.error(e.getMessage());
                }

                // U1 is returned even if the update failed and was only logged.
                return distinctRecord.clientUid;
            } else {
                //已经绑定过 accountId，则新建
                String clientUserId = generateClientUserId();
                // The visitor row belongs to another account, so the new row gets this account and
                // a fresh ID, with distinct_id left NULL for a later call to fill in.
                createNewUser(appId, accountId, "", clientUserId);
                return clientUserId;
            }
        } else {
            // When both rows exist, no write happens and the account row's client_uid wins, even
            // if the visitor row holds a different one.
            if (distinctRecord == null) {
                if (TextUtils.isEmpty(accountRecord.distinctId)) {
                    //更新 distinctId
                    configDatabase = ConfigDatabase.getInstance(mContext);
                    try {
                        SQLiteDatabase db = configDatabase.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("distinct_id", distinctId);
                        db.update("t_users", values, "app_id=? AND account_id=?", new String[]{appId, accountId});
                    } catch (Exception e) {
                        TdLogger.error(e.getMessage());
                    }
                } else {
                    //已经绑定过 distinctId，则以相同 client_uid 新增一行
                    createNewUser(appId, accountRecord.accountId, distinctId,
                            accountRecord.clientUid);
                }
            }
            return accountRecord.clientUid;
        }
    }

    /**
     * 异步获取客户端用户 ID
     *
     * @param appId      appId
     * @param accountId  ta sdk 当前的 accountId
     * @param distinctId ta sdk 当前的 distinctId
     * @param callback   回调
     */
    public void getClientUserId(String appId, String accountId, String distinctId,
                                ClientUserCallback callback) {
        // Nothing is returned here; the result reaches the caller only through the callback
        // handling in UserIdRunnable.
        mPool.execute(new UserIdRunnable(this, appId, accountId, distinctId, callback));
    }

    /**
     * 异步获取客户端用户 ID
     *
     * @param appId      appId
     * @param accountId  ta sdk 当前的 accountId
     * @param distinctId ta sdk 当前的 distinctId
     * @return {@link Future<String>}
     */
    public Future<String> getClientUserId(String appId, String accountId, String distinctId) {
        // The Future completes with the String from getClientUserIdSync, run on a pool thread.
        return mPool.submit(new UserIdCallable(this, appId, accountId, distinctId));
    }
}
