/*
 * Owns the td_remote_config.db SQLite file that holds t_users, whose rows pair an app and an
 * account id or distinct id with a client user id. getHelper hands out one shared helper and
 * replaces it when the file has vanished. queryUser finds a row by app and distinct id.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.remoteconfig.utils.LogUtil;

import java.io.File;

public final class UserDbHelper extends SQLiteOpenHelper {

    public static File databaseFile;

    public static UserDbHelper instance;

    public static UserDbHelper getHelper(Context context) {
        // recreate the helper when the database file has been deleted, closing the old one
        if (instance == null || (databaseFile != null && !databaseFile.exists())) {
            if (instance != null) instance.close();
            instance = new UserDbHelper(context);
        }
        return instance;
    }

    public UserDbHelper(Context context) {
        super(context, "td_remote_config.db", null, 1);
        // Kept static so getHelper can check whether the file still exists.
        databaseFile = context.getDatabasePath("td_remote_config.db");
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no unique constraints, so several rows may carry the same account or
        // distinct id.
        db.execSQL("CREATE TABLE t_users (id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT NOT NULL,account_id TEXT NULL,distinct_id TEXT NULL, client_uid TEXT NULL, update_time INTEGER NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public UserRecord queryUser(String appId, String distinctId) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("t_users", null, "app_id=? AND distinct_id=?",
                    new String[]{appId, distinctId}, null, null, null);
            // A query error is logged and yields null, which ClientUserManager treats as no stored
            // row.
            return UserRecord.fromCursor(cursor);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
