/*
 * Maps an app's account id and distinct id to a stable client user id kept in the t_users table of
 * UserDatabase, creating, linking or reusing rows as needed. getClientUserIdSync does the lookups
 * and writes on the calling thread. The two getClientUserId overloads run it on a private pool:
 * one delivers the result through an AccountChangeTask on TaskExecutor, the other returns a
 * Future. Rows are found by app id plus account id or by app id plus distinct id, and new client
 * ids are random UUIDs.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.core.AccountChangeListener;
import cn.thinkingdata.remoteconfig.core.AccountChangeTask;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.utils.OpsTracker;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ClientUserManager {
    private static volatile ClientUserManager instance;
    private final Context mContext;
    private final ExecutorService mPool;

    private ClientUserManager(Context context) {
        this.mContext = context;
        // Because the queue is unbounded it never fills, so the maximum is never reached. With
        // zero core threads the pool keeps at most one worker, which runs lookups one after
        // another and ends after 10 s idle.
        this.mPool = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ClientIdThreadFactory()
        );
    }

    /**
     * The context from the first call is kept for the singleton's lifetime; contexts passed later
     * are ignored.
     */
    public static ClientUserManager getInstance(Context context) {
        ClientUserManager ref = instance;
        if (ref == null) {
            synchronized (ClientUserManager.class) {
                if (instance == null) {
                    instance = new ClientUserManager(context);
                }
                ref = instance;
            }
        }
        return ref;
    }

    /**
     * Inserts one t_users row; empty account, distinct or client ids are left out so those columns
     * stay NULL.
     */
    private void createNewUser(String appId, String accountId, String distinctId, String clientUid) {
        UserDatabase db = UserDatabase.getInstance(this.mContext);
        // Insert user row into t_users.
        db.getClass();
        SQLiteDatabase writableDatabase;
        ContentValues values;
        try {
            values = new ContentValues();
            values.put("app_id", appId);
            if (!TextUtils.isEmpty(accountId)) values.put("account_id", accountId);
            if (!TextUtils.isEmpty(distinctId)) values.put("distinct_id", distinctId);
            if (!TextUtils.isEmpty(clientUid)) values.put("client_uid", clientUid);
            values.put("update_time", OpsTracker.getTimestamp());
            writableDatabase = db.getWritableDatabase();
            writableDatabase.insert("t_users", null, values);
        } catch (Exception e) {
            // On failure the error is only logged, so the caller still returns its id although no
            // row was stored.
            RemoteConfigLog.error(e.getMessage());
        }
    }

    /**
     * A fresh random UUID string, so each new identity gets a distinct id.
     */
    private String generateClientUserId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Resolves a client id by branching on whether rows exist for the account id and for the
     * distinct id; each branch returns, and query errors are logged and treated as no row found.
     */
    public String getClientUserIdSync(String appId, String accountId, String distinctId) {
        UserRecord accountUser = null;
        if (TextUtils.isEmpty(accountId)) {
            // Without an account id the user is looked up by distinct id only.
            UserRecord distinctUser = UserDatabase.getInstance(this.mContext).queryUser(appId, distinctId);
            // Unknown distinct id: store a row without an account and return its new UUID.
            if (distinctUser == null) {
                String generated = generateClientUserId();
                createNewUser(appId, "", distinctId, generated);
                return generated;
            }
            return distinctUser.clientUid;
        } else {
            // Account given: look up the account row first, then the distinct row, and choose a
            // branch from which of the two exist.
            UserDatabase db = UserDatabase.getInstance(this.mContext);
            db.getClass();
            Cursor cursor = null;

            try {
                try {
                    cursor = db.getReadableDatabase().query("t_users", null, "app_id=? AND account_id=?", new String[]{appId, accountId}, null, null, null);
                    // Only the first matching row is read; any further rows for the same app and
                    // account are ignored.
                    if (cursor != null && cursor.moveToNext()) {
                        UserRecord userRecord = new UserRecord();
                        cursor.getString(cursor.getColumnIndex("app_id"));
                        userRecord.accountId = cursor.getString(cursor.getColumnIndex("account_id"));
                        userRecord.distinctId = cursor.getString(cursor.getColumnIndex("distinct_id"));
                        userRecord.clientUid = cursor.getString(cursor.getColumnIndex("client_uid"));
                        cursor.getLong(cursor.getColumnIndex("update_time"));
                        accountUser = userRecord;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            } catch (Exception e) {
                RemoteConfigLog.error(e.getMessage());
            }

            // Looked up whether or not the account row was found, since every branch below depends
            // on it.
            UserRecord distinctUser = UserDatabase.getInstance(this.mContext).queryUser(appId, distinctId);

            // Merge or rebind ids depending on which identities exist.
            if (accountUser == null) {
                // Neither identity known: one new row holds both ids and a fresh UUID.
                if (distinctUser == null) {
                    String generated = generateClientUserId();
                    createNewUser(appId, accountId, distinctId, generated);
                    return generated;
                }

                // Distinct row with no account: attach this account to it and keep its client id,
                // e.g. (d1, no account, U) becomes (d1, a1, U) and U is returned.
                if (TextUtils.isEmpty(distinctUser.accountId)) {
                    UserDatabase updateDb = UserDatabase.getInstance(this.mContext);
                    updateDb.getClass();
                    SQLiteDatabase writableDatabase;
                    ContentValues values;
                    try {
                        writableDatabase = updateDb.getWritableDatabase();
                        values = new ContentValues();
                        values.put("account_id", accountId);
                        writableDatabase.update("t_users", values, "app_id=? AND distinct_id=?", new String[]{appId, distinctId});
                    } catch (Exception e) {
                        RemoteConfigLog.error(e.getMessage());
                    }
                    return distinctUser.clientUid;
                }

                // The distinct row already belongs to another account: a new row for this account
                // alone gets a fresh UUID, and the other row is unchanged.
                String generated = generateClientUserId();
                createNewUser(appId, accountId, "", generated);
                return generated;
            }

            // Account known, distinct id unseen: fill the distinct id into the account row if it
            // has none, otherwise add a row pairing this distinct id with the account's client id.
            if (distinctUser == null) {
                if (TextUtils.isEmpty(accountUser.distinctId)) {
                    UserDatabase updateDb = UserDatabase.getInstance(this.mContext);
                    updateDb.getClass();
                    SQLiteDatabase writableDatabase;
                    ContentValues values;
                    try {
                        writableDatabase = updateDb.getWritableDatabase();
                        values = new ContentValues();
                        values.put("distinct_id", distinctId);
                        writableDatabase.update("t_users", values, "app_id=? AND account_id=?", new String[]{appId, accountId});
                    } catch (Exception e) {
                        RemoteConfigLog.error(e.getMessage());
                    }
                } else {
                    createNewUser(appId, accountUser.accountId, distinctId, accountUser.clientUid);
                }

                return accountUser.clientUid;
            }

            // Both rows found: the account row's client id is returned, even if the distinct row
            // holds a different one.
            return accountUser.clientUid;
        }
    }

    /**
     * Runs the lookup on the pool. A non-null callback must also be an AccountChangeListener or
     * the cast throws; the result is delivered through an AccountChangeTask on the TaskExecutor
     * thread.
     */
    public void getClientUserId(final String appId, final String accountId, final String distinctId, final UserIdCallback callback) {
        this.mPool.execute(new Runnable() {
            @Override
            public final void run() {
                String resolvedClientUid = getClientUserIdSync(appId, accountId, distinctId);
                if (callback != null) {
                    AccountChangeListener listener = (AccountChangeListener) callback;
                    listener.getClass();
                    TaskExecutor.getInstance().execute(new AccountChangeTask(listener, resolvedClientUid));
                }
            }
        });
    }

    /**
     * Same lookup, returned as a Future whose get blocks until the pool has run it.
     */
    public Future<String> getClientUserId(final String appId, final String accountId, final String distinctId) {
        return this.mPool.submit(new Callable<String>() {
            @Override
            public final String call() {
                return getClientUserIdSync(appId, accountId, distinctId);
            }
        });
    }

    /**
     * Marker type; getClientUserId casts any non-null callback to AccountChangeListener.
     */
    public interface UserIdCallback {
    }
}
