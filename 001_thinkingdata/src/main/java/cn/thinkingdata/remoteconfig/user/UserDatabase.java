/*
 * SQLite helper for td_remote_config.db, which holds one t_users table of app id, account id,
 * distinct id, client uid and update time. getInstance hands out a shared helper and rebuilds it
 * when the database file has disappeared. queryUser fetches a row by app id and distinct id.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.io.File;

public final class UserDatabase extends SQLiteOpenHelper {
    /**
     * Path of the database file, set by the constructor and checked by getInstance to detect
     * deletion.
     */
    public static File dbFile;
    public static UserDatabase instance;
    /**
     * Only app_id is NOT NULL, and no unique constraint stops several rows from carrying the same
     * identities.
     */
    public static final String CREATE_TABLE_SQL = String.format(
            "CREATE TABLE %s (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NULL," +
                    "%s TEXT NULL, " +
                    "%s TEXT NULL, " +
                    "%s INTEGER NULL)",
            "t_users", "app_id", "account_id", "distinct_id", "client_uid", "update_time"
    );

    /**
     * Rebuilds the helper if the database file was deleted, closing the old one, so a fresh table
     * gets created. Not synchronized.
     */
    public static UserDatabase getInstance(Context context) {
        if (instance != null) {
            File file = dbFile;
            // Reuse the helper unless its database file has been deleted.
            boolean usable = file == null || file.exists();
            if (usable) {
                return instance;
            }
            // The stale helper is closed before a new one replaces it. onCreate then builds the
            // table again when the new helper first opens the database.
            instance.close();
        }
        instance = new UserDatabase(context);
        return instance;
    }

    public UserDatabase(Context context) {
        // Schema version 1; onUpgrade is empty, so raising the version would leave the existing
        // table as it is.
        super(context, "td_remote_config.db", null, 1);
        dbFile = context.getDatabasePath("td_remote_config.db");
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Returns the first row matching the app id and distinct id, or null when none matches or the
     * query throws. The cursor is closed in either case.
     */
    public final UserRecord queryUser(String appId, String distinctId) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("t_users", null, "app_id=? AND distinct_id=?", new String[]{appId, distinctId}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                UserRecord userRecord = new UserRecord();
                cursor.getString(cursor.getColumnIndex("app_id"));
                userRecord.accountId = cursor.getString(cursor.getColumnIndex("account_id"));
                userRecord.distinctId = cursor.getString(cursor.getColumnIndex("distinct_id"));
                userRecord.clientUid = cursor.getString(cursor.getColumnIndex("client_uid"));
                cursor.getLong(cursor.getColumnIndex("update_time"));
                return userRecord;
            }
        } catch (Exception e) {
            RemoteConfigLog.error(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
