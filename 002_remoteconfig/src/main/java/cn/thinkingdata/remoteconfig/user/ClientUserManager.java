/*
 * Maps an app's account id and distinct id to a stable client user id kept in the t_users SQLite
 * table, minting a random UUID when no stored row fits. getClientUserIdSync does the lookup and
 * any insert or update on the calling thread. The two getClientUserId overloads queue that work on
 * one shared pool and report back through a listener or a Future.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.utils.AnalyticUtil;
import cn.thinkingdata.remoteconfig.utils.LogUtil;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ClientUserManager {

    /**
     * Assigned once under the class lock; volatile so other threads see a fully built manager.
     */
    private static volatile ClientUserManager instance;

    private final Context mContext;

    private final ExecutorService mPool;

    private ClientUserManager(Context context) {
        this.mContext = context;
        // With zero core threads and an unbounded queue, ThreadPoolExecutor starts a worker only
        // when none is alive, so queued lookups run one at a time and the maximum size is never
        // reached; an idle worker exits after 10 seconds.
        mPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new UserThreadFactory());
    }

    /**
     * Only the first caller's context is kept; later calls get the same manager whatever context
     * they pass.
     */
    public static ClientUserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ClientUserManager.class) {
                if (instance == null) {
                    instance = new ClientUserManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Empty ids are left out so their columns stay NULL. A failed insert is only logged, so
     * callers still return the id they generated even though it was not stored.
     */
    private void createNewUser(String appId, String accountId, String distinctId, String clientUserId) {
        UserDbHelper userDbHelper = UserDbHelper.getHelper(mContext);
        try {
            ContentValues values = new ContentValues();
            values.put("app_id", appId);
            if (!TextUtils.isEmpty(accountId)) {
                values.put("account_id", accountId);
            }

            if (!TextUtils.isEmpty(distinctId)) {
                values.put("distinct_id", distinctId);
            }

            if (!TextUtils.isEmpty(clientUserId)) {
                values.put("client_uid", clientUserId);
            }
            values.put("update_time", AnalyticUtil.getCurrentTimeStamp());
            userDbHelper.getWritableDatabase().insert("t_users", null, values);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }

    private String generateClientUserId() {
        return UUID.randomUUID().toString();
    }

    public String getClientUserIdSync(String appId, String accountId, String distinctId) {
        // Without an account, the distinct id alone finds or creates the row.
        if (TextUtils.isEmpty(accountId)) {
            UserRecord record = UserDbHelper.getHelper(mContext).queryUser(appId, distinctId);
            if (record == null) {
                String clientUserId = generateClientUserId();
                // createNewUser skips the empty account id, so this row has no account.
                createNewUser(appId, "", distinctId, clientUserId);
                return clientUserId;
            } else {
                return record.clientUid;
            }
        } else {
            UserRecord accountRecord = null;
            // query account
            Cursor cursor = null;
            try {
                // A query error leaves accountRecord null, so the code carries on as if the
                // account were unknown.
                cursor = UserDbHelper.getHelper(mContext).getReadableDatabase().query("t_users", null, "app_id=? AND account_id=?",
                        new String[]{appId, accountId}, null, null, null);
                accountRecord = UserRecord.fromCursor(cursor);
            } catch (Exception e) {
                LogUtil.e(e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            UserRecord idRecord = UserDbHelper.getHelper(mContext).queryUser(appId, distinctId);
            // Example: distinct id d1 is stored under account a1, and a call brings account a2
            // with d1. No a2 row exists and d1's row already has an account, so a new row holds
            // only a2 with a fresh UUID, and d1 stays with a1.
            if (accountRecord == null) {
                if(idRecord == null) {
                    String clientUserId = generateClientUserId();
                    createNewUser(appId, accountId, distinctId, clientUserId);
                    return clientUserId;
                } else {
                    // The distinct id's row has no account yet, so the account is attached to it
                    // and the existing client user id is kept.
                    if (TextUtils.isEmpty(idRecord.accountId)) {
                        // update user
                        UserDbHelper userDbHelper = UserDbHelper.getHelper(mContext);
                        try {
                            SQLiteDatabase db = userDbHelper.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("account_id", accountId);
                            db.update("t_users",values, "app_id=? AND distinct_id=?", new String[] {appId, distinctId});
                        } catch (Exception e) {
                            LogUtil.e(e.getMessage());
                        }

                        return idRecord.clientUid;
                    } else {
                        // create new user
                        String clientUserId = generateClientUserId();
                        // The distinct id is left out, so it stays linked to its first account
                        // only.
                        createNewUser(appId, accountId, "", clientUserId);
                        return clientUserId;
                    }
                }
            } else {
                // If the account is known but the distinct id is new, an account row without a
                // distinct id takes this one. Otherwise a new row pairs this distinct id with the
                // account's client user id, so every distinct id used with the account resolves to
                // one value. When both rows exist, nothing is written and the account's id is
                // returned.
                if (idRecord == null) {
                    // account exist, id not exist
                    if (TextUtils.isEmpty(accountRecord.distinctId)) {
                        // if account for no id , update
                        UserDbHelper userDbHelper = UserDbHelper.getHelper(mContext);
                        try {
                            SQLiteDatabase db = userDbHelper.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("distinct_id", distinctId);
                            db.update("t_users",values, "app_id=? AND account_id=?", new String[] {appId, accountId});
                        } catch (Exception e) {
                            LogUtil.e(e.getMessage());
                        }
                    } else {
                        // if account have id , create new user
                        createNewUser(appId, accountRecord.accountId, distinctId, accountRecord.clientUid);
                    }
                }
                return accountRecord.clientUid;
            }
        }
    }


    /**
     * Returns at once; the listener runs on the pool thread, not the caller's thread.
     */
    public void getClientUserId(String appId, String accountId, String distinctId, ClientUserIdListener callBack) {
        mPool.execute(new SyncUserIdTask(this, appId, accountId, distinctId, callBack));
    }

    /**
     * The Future completes when the queued AsyncUserIdCallable finishes, and get() blocks until
     * then.
     */
    public Future<String> getClientUserId(String appId, String accountId, String distinctId) {
        return mPool.submit(new AsyncUserIdCallable(this, appId, accountId, distinctId));
    }
}
