/*
 * Holds the account_id, distinct_id and client_uid of one t_users row. fromCursor advances the
 * cursor once and fills a record from the row it reaches. It returns null when the cursor is null
 * or has no further row.
 */
package cn.thinkingdata.remoteconfig.user;

import android.database.Cursor;

/**
 * t_users 表数据
 */
public final class UserRecord {
    public String accountId;
    public String distinctId;
    public String clientUid;

    public static UserRecord fromCursor(Cursor cursor) {
        // Only the next row is read, so any further rows the query matched are ignored.
        if (cursor != null && cursor.moveToNext()) {
            UserRecord user = new UserRecord();
            cursor.getString(cursor.getColumnIndex("app_id"));
            user.accountId = cursor.getString(cursor.getColumnIndex("account_id"));
            user.distinctId = cursor.getString(cursor.getColumnIndex("distinct_id"));
            user.clientUid = cursor.getString(cursor.getColumnIndex("client_uid"));
            cursor.getLong(cursor.getColumnIndex("update_time"));
            return user;
        }

        return null;
    }
}
