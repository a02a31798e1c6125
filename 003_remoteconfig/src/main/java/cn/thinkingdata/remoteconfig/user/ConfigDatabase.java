package cn.thinkingdata.remoteconfig.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import cn.thinkingdata.remoteconfig.utils.TdLogger;

/**
 * 用户信息数据库
 */
public final class ConfigDatabase extends SQLiteOpenHelper {

    public static ConfigDatabase instance;

    public static File databaseFile;

    public static ConfigDatabase getInstance(Context context) {
        // Rebuilds the helper when the database file has been deleted, closing the old one, so the
        // table is created again on next open. Not synchronized, so concurrent first calls may
        // each build one.
        if (instance == null || (databaseFile != null && !databaseFile.exists())) {
            if (instance != null) {
                instance.close();
            }
            instance = new ConfigDatabase(context);
        }

        return instance;
    }

    public ConfigDatabase(Context context) {
        super(context, "td_remote_config.db", null, 1);
        // Stores the path of the last opened database file; getInstance checks whether it still
        // exists.
        databaseFile = context.getDatabasePath("td_remote_config.db");
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        //t_users 建表
        db.execSQL("CREATE TABLE t_users (id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT NOT NULL,account_id TEXT NULL,distinct_id TEXT NULL, client_uid TEXT NULL, update_time INTEGER NULL)");
    }

    /**
     * Schema version is 1, so this never runs yet; a version bump needs a migration here.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 查询用户
     *
     * @param appId appId
     * @param distinctId distinctId
     * @return 用户信息 {@link  UserRecord}
     */
    public final UserRecord queryUser(String appId, String distinctId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query("t_users", null, "app_id=? AND distinct_id=?", new String[]{appId, distinctId}, null, null, null);
            return UserRecord.fromCursor(cursor);
        } catch (Exception e) {
            TdLogger.error(e.getMessage());
            // Errors come back as null, which callers treat as "user not found".
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
