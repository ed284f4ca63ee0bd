/*
 * Keeps the text and voice messages of every account in a single SQLite table, with myId marking
 * the owning account so several accounts can share the device. A row belongs to a group
 * conversation when groupId is above 0, otherwise to a private conversation with otherId.
 * addMessage inserts rows, the get methods refill caller-supplied lists through query, and the
 * delete methods remove a whole conversation or account. Ordering uses the time text plus the
 * autoincrement _id.
 */
package com.jaltatix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltatix.entity.MyMessage;

import java.util.ArrayList;

/**
 * Stores the text and voice messages of every account on this device in one table.
 */
public class DataBaseManager {
    private static final String DB_NAME = "message.db";
    /**
     * Raising this version triggers onUpgrade, which drops every stored message.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "message";

    private static DataBaseManager instance;
    /**
     * The context is kept here so getInstance can spot a new application context and rebuild.
     */
    private static Context instanceContext;

    private final DBHelper dbHelper;

    private DataBaseManager(Context context) {
        dbHelper = new DBHelper(context);
    }

    // One instance per application context (each Robolectric test has a new application).
    public static synchronized DataBaseManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instanceContext != appContext) {
            instance = new DataBaseManager(appContext);
            instanceContext = appContext;
        }
        return instance;
    }

    public void addMessage(MyMessage message) {
        ContentValues values = new ContentValues();
        values.put("myId", message.getMyId());
        values.put("otherId", message.getOtherId());
        values.put("otherName", message.getOtherName());
        values.put("groupId", message.getGroupId());
        values.put("groupName", message.getGroupName());
        values.put("message", message.getMessage());
        values.put("data", message.getData());
        values.put("time", message.getTime());
        values.put("type", message.getType());
        // _id is assigned by AUTOINCREMENT, so it rises in insertion order and breaks ties between
        // messages with the same time.
        dbHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Fills list with the newest message of each conversation, newest first. A conversation is a
     * group (groupId > 0) or a user (groupId 0, by otherId).
     */
    public void getSortMessages(ArrayList<MyMessage> list, long myId) {
        // The subquery finds the newest _id in the row's own conversation and keeps the row only
        // if it is that one. Example: group 5 holds ids 3 and 7, and user 9 (groupId 0) holds id
        // 4; the result is rows 7 and 4, newest first.
        String sql = "SELECT * FROM " + TABLE + " m WHERE m.myId = ? AND m._id = ("
                + "SELECT n._id FROM " + TABLE + " n WHERE n.myId = m.myId AND ("
                + "(m.groupId > 0 AND n.groupId = m.groupId)"
                + " OR (m.groupId = 0 AND n.groupId = 0 AND n.otherId = m.otherId))"
                + " ORDER BY n.time DESC, n._id DESC LIMIT 1)"
                + " ORDER BY m.time DESC, m._id DESC";
        query(list, sql, new String[]{String.valueOf(myId)});
    }

    public void getGroupMessages(ArrayList<MyMessage> list, long myId, long groupId) {
        String sql = "SELECT * FROM " + TABLE + " WHERE myId = ? AND groupId = ?"
                + " ORDER BY time ASC, _id ASC";
        query(list, sql, new String[]{String.valueOf(myId), String.valueOf(groupId)});
    }

    public void getUserMessages(ArrayList<MyMessage> list, long myId, long otherId) {
        String sql = "SELECT * FROM " + TABLE + " WHERE myId = ? AND groupId = 0 AND otherId = ?"
                + " ORDER BY time ASC, _id ASC";
        query(list, sql, new String[]{String.valueOf(myId), String.valueOf(otherId)});
    }

    public void deleteGroupMessages(long groupId, long myId) {
        // Note the parameter order: groupId comes first, then myId, while the bound arguments put
        // myId first.
        dbHelper.getWritableDatabase().delete(TABLE, "myId = ? AND groupId = ?",
                new String[]{String.valueOf(myId), String.valueOf(groupId)});
    }

    public void deleteUserMessages(long otherId, long myId) {
        dbHelper.getWritableDatabase().delete(TABLE, "myId = ? AND groupId = 0 AND otherId = ?",
                new String[]{String.valueOf(myId), String.valueOf(otherId)});
    }

    public void deleteMessages(long myId) {
        // Removes every conversation of one account and leaves other accounts' rows alone.
        dbHelper.getWritableDatabase().delete(TABLE, "myId = ?",
                new String[]{String.valueOf(myId)});
    }

    private void query(ArrayList<MyMessage> list, String sql, String[] args) {
        // The caller's list is cleared first, so an empty result leaves it empty rather than
        // stale.
        list.clear();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                MyMessage message = new MyMessage();
                // getColumnIndexOrThrow throws IllegalArgumentException if a name does not match a
                // column created in onCreate.
                message.setMyId(cursor.getLong(cursor.getColumnIndexOrThrow("myId")));
                message.setOtherId(cursor.getLong(cursor.getColumnIndexOrThrow("otherId")));
                message.setOtherName(cursor.getString(cursor.getColumnIndexOrThrow("otherName")));
                message.setGroupId(cursor.getLong(cursor.getColumnIndexOrThrow("groupId")));
                message.setGroupName(cursor.getString(cursor.getColumnIndexOrThrow("groupName")));
                message.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("message")));
                message.setData(cursor.getBlob(cursor.getColumnIndexOrThrow("data")));
                message.setTime(cursor.getString(cursor.getColumnIndexOrThrow("time")));
                message.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                list.add(message);
            }
        } finally {
            // Closing in finally frees the cursor even if reading a row throws.
            cursor.close();
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            // The database file is opened or created lazily, on the first getReadableDatabase or
            // getWritableDatabase call.
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "myId INTEGER, "
                    + "otherId INTEGER, "
                    + "otherName TEXT, "
                    + "groupId INTEGER, "
                    + "groupName TEXT, "
                    + "message TEXT, "
                    + "data BLOB, "
                    + "time TEXT, "
                    + "type INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading discards all rows and recreates the empty table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
