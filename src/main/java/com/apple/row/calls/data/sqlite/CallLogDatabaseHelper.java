/*
 * Stores recent calls and message-centre entries in one SQLite database, keeping each table to a
 * fixed size by deleting the lowest id once an insert pushes the row count past its limit. For
 * calls, insertCallLog writes a row, getCallLogCount checks it against CALLLOGLIMIT,
 * deleteCallLogLimit finds the oldest id and deleteCalllogId removes it, then setCallLogArray
 * rebuilds LauncherActivity.mCallLogData from the newest rows. Messages follow the same insert,
 * count and trim path with MESSAGELIMIT but touch no shared list. Methods that return a Cursor
 * leave closing it to the caller.
 */
package com.apple.row.calls.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.apple.row.calls.adapters.items.RecentCallLogModel;
import com.apple.row.calls.tinkerSupport.CommonMethods;
import com.apple.row.calls.ui.launcher.LauncherActivity;

import java.util.Calendar;

public class CallLogDatabaseHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    /**
     * Both tables live in this one database, so onUpgrade wipes calls and messages together.
     */
    private static final String DATABASE_NAME = "MyAppleDatabase";

    private static final String TABLE_CALLLOG = "call_log";
    public static final String CALLLOG_ID = "calllog_id";
    public static final String CALLLOG_NAME = "name";
    public static final String CALLLOG_PHONENUMBER = "phonenumber";
    public static final String CALLLOG_DATETIME = "datetime";
    public static final String CALLLOG_IMAGE = "image";
    public static final String CALLLOG_DURATION = "duration";
    /** The stored cap, which is also how many rows getCallLog reads back. */
    public static final int CALLLOGLIMIT = 50;


    private static final String TABLE_MESSAGE = "message_center";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_TYPE = "type";
    public static final String MESSAGE_SUBTITLE = "subtittle";
    public static final String MESSAGE_TITLE = "tittle";
    public static final String MESSAGE_DATETIME = "datetime";
    public static final String MESSAGE_FIRST = "first";
    public static final String MESSAGE_IMAGE_URL = "imageurl";
    /**
     * Unlike CALLLOGLIMIT, this cap is private and getMessageCenter reads every row, so the trim
     * in insertMessageCenter is what bounds that query.
     */
    private static final int MESSAGELIMIT = 20;


    public CallLogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public CallLogDatabaseHelper(Context context, String name,
                                  SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    // Called when the database is created for the first time. This is where the
    // creation of tables and the initial population of the tables should happen.
    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {

        // AUTOINCREMENT makes ids strictly increasing and never reused, which is what lets the
        // trim methods treat the smallest id as the oldest row. datetime is stored as TEXT, so
        // setCallLogArray parses it back into a long.
        db.execSQL("CREATE TABLE " + TABLE_CALLLOG + " ("
                + CALLLOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CALLLOG_NAME + " TEXT, "
                + CALLLOG_PHONENUMBER + " TEXT, "
                + CALLLOG_DATETIME + " TEXT,"
                + CALLLOG_IMAGE + " TEXT, "
                + CALLLOG_DURATION + " TEXT" + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE + " ("
                + MESSAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,  "
                + MESSAGE_TYPE + " INTEGER, "
                + MESSAGE_DATETIME + " TEXT,"
                + MESSAGE_TITLE + " TEXT, "
                + MESSAGE_SUBTITLE + " TEXT, "
                + MESSAGE_FIRST + " INTEGER, "
                + MESSAGE_IMAGE_URL + " TEXT" + ");");
    }

    // Called when the database needs to be upgraded. The implementation
    // should use this method to drop tables, add tables, or do anything else it
    // needs to upgrade to the new schema version.
    //
    // This only fires if you change DATABASE_VERSION
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLLOG);
        // Both tables are dropped before onCreate runs, so every stored call and message is lost
        // when the version changes.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        // Re-create database
        onCreate(db);
    }

    //start call log interface
    public void insertCallLog(String name, @NonNull String phone, String duration, String image, String datetime) {
        ContentValues values = new ContentValues();
        values.put(CALLLOG_NAME, name);
        values.put(CALLLOG_PHONENUMBER, phone);
        values.put(CALLLOG_DATETIME, datetime);
        values.put(CALLLOG_IMAGE, image);
        values.put(CALLLOG_DURATION, duration);
        getWritableDatabase().insert(TABLE_CALLLOG, null, values);
        // The count is taken after the insert and one row is removed per call, so inserting the
        // 51st row drops the oldest and leaves 50. Below the cap the shared list is not refreshed
        // here, since only the delete path calls setCallLogArray.
        if(getCallLogCount()> CALLLOGLIMIT) {
            deleteCallLogLimit();
        }
    }

    public int getLastInsertID() {
        int lastInsertID = 0;
        SQLiteDatabase db = getWritableDatabase();
        // Takes the highest id still present in the table rather than asking SQLite for the last
        // inserted rowid.
        String query = "SELECT MAX("+CALLLOG_ID+")" + " FROM " + TABLE_CALLLOG;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            lastInsertID = cursor.getInt(0);
        }
        cursor.close();
        // Closing the database here means the next getWritableDatabase or getReadableDatabase call
        // reopens it.
        db.close();
        return lastInsertID;
    }

    public int getCallLogCount() {
        // count(*) is read through its alias as a string and then parsed; if no row comes back,
        // the empty string fails to parse and the method returns 0.
        String countQuery = "select count(*) as count from " + TABLE_CALLLOG;
        Cursor cursor = getReadableDatabase().rawQuery(countQuery, null);
        String countValue = "";

        if(cursor != null && cursor.getCount() >0){

            if (cursor.moveToFirst()) {
                countValue = cursor.getString(cursor.getColumnIndex("count"));
            }

        }
        cursor.close();
        int count = 0;
        try {
            count = Integer.valueOf(countValue);
        }catch (NumberFormatException e){  }
        return count;
    }

    public void deleteCallLogLimit() {
        // Ascending order with limit 1 picks the smallest id, the oldest insert under
        // AUTOINCREMENT; an empty table returns no row and nothing is deleted.
        String query = "select calllog_id from "+TABLE_CALLLOG+" order by "+CALLLOG_ID+" ASC limit 1";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        int listId = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()){
                listId = cursor.getInt(cursor.getColumnIndex(CALLLOG_ID));
                deleteCalllogId(listId);
            }
            cursor.close();
        }
    }

    public void deleteCalllogId(int callLogId) {
        getWritableDatabase().delete(TABLE_CALLLOG,
                "calllog_id = ?", new String[]{Integer.toString(callLogId)});
        // Each delete, including the trim after insertCallLog, rebuilds the shared list so it
        // matches the table.
        setCallLogArray();
    }

    public Cursor getCallLog() {
        // Newest first by id, capped at CALLLOGLIMIT; the caller owns the returned cursor and must
        // close it.
        String query = "SELECT * from " + TABLE_CALLLOG + " ORDER BY calllog_id DESC limit " + CALLLOGLIMIT;
        return getReadableDatabase().rawQuery(query, null);
    }

    public void deleteAll() {
        // Clears rows without refreshing LauncherActivity.mCallLogData and without resetting the
        // AUTOINCREMENT counter, so later ids continue from the previous high.
        getWritableDatabase().delete(TABLE_CALLLOG, null, null);
    }

    public int getPhonenumberId(String number) {
        // The number is bound as a parameter and matched as exact text; with several calls to the
        // same number only the first row SQLite returns is used, and 0 means no match since
        // AUTOINCREMENT ids start at 1.
        String query = "SELECT calllog_id FROM " + TABLE_CALLLOG + " Where phonenumber = ?";

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(number)});
        int listId = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                listId = cursor.getInt(cursor.getColumnIndex(CALLLOG_ID));
            }
            cursor.close();
        }
        return listId;
    }

    /**
     * Clears the shared list and refills it newest first, ordered by id DESC, with at most
     * CALLLOGLIMIT rows. datetime must hold epoch milliseconds as text, because Long.parseLong
     * throws on anything else, including null.
     */
    public void setCallLogArray() {
        final Cursor cursor = getCallLog();
        if (cursor != null) {
            // The list is cleared only when a cursor came back, so a null cursor leaves the
            // previous contents in place.
            LauncherActivity.mCallLogData.clear();
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(CallLogDatabaseHelper.CALLLOG_NAME));
                    String phonenumber = cursor.getString(cursor.getColumnIndexOrThrow(CallLogDatabaseHelper.CALLLOG_PHONENUMBER));
                    String datetime = cursor.getString(cursor.getColumnIndexOrThrow(CallLogDatabaseHelper.CALLLOG_DATETIME));
                    String duration = cursor.getString(cursor.getColumnIndexOrThrow(CallLogDatabaseHelper.CALLLOG_DURATION));
                    int callId = cursor.getInt(cursor.getColumnIndexOrThrow(CallLogDatabaseHelper.CALLLOG_ID));
                    String imageUri = cursor.getString(cursor.getColumnIndexOrThrow(CallLogDatabaseHelper.CALLLOG_IMAGE));
                    Calendar cal = Calendar.getInstance();
                    // A stored value of "0123" parses to 123, so dateToSort below becomes "123",
                    // the re-stringified millisecond value.
                    cal.setTimeInMillis(Long.parseLong(datetime));
                    String time = "";
                    String dateToSort = "" + cal.getTimeInMillis();
                    int days = CommonMethods.DateDiffValue(cal);
                    // The sign of the day difference is dropped, so a result of -3 or 3 both give
                    // the label "3 Days Ago"; 0 shows the call's hour and minute, each passed
                    // through CommonMethods.customFormat with "00".
                    days = Math.abs(days);
                    if (days == 0) {
                        time = CommonMethods.customFormat("00", cal.get(Calendar.HOUR_OF_DAY)) + ":" + CommonMethods.customFormat("00", cal.get(Calendar.MINUTE));
                    } else if (days == 1) {
                        time = "Yesterday";
                    } else {
                        time = days + " Days Ago";
                    }

                    RecentCallLogModel callLogModel = new RecentCallLogModel();
                    callLogModel.setCallName(name);
                    callLogModel.setCallPhoneNumber(phonenumber);
                    callLogModel.setCallDaylog(time);
                    callLogModel.setCallDuration(duration);
                    callLogModel.setCallId(callId);
                    callLogModel.setThumb(imageUri);
                    callLogModel.setDateToSort(dateToSort);
                    // Rows are appended in cursor order, so index 0 holds the highest id.
                    LauncherActivity.mCallLogData.add(callLogModel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    //end call log interface and start message center

    public void insertMessageCenter(String datetime, int type, String title, String subtitle, int first, String imageurl) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MESSAGE_DATETIME, datetime); //save your datetime
        values.put(MESSAGE_TYPE, type);
        values.put(MESSAGE_TITLE, title);
        values.put(MESSAGE_FIRST, first);
        values.put(MESSAGE_IMAGE_URL, imageurl);
        values.put(MESSAGE_SUBTITLE, subtitle);
        db.insert(TABLE_MESSAGE, null, values);
        // Same trim as insertCallLog: counting after the insert means the 21st message removes the
        // oldest, leaving 20.
        if(getMessageCount()> MESSAGELIMIT) {
            deleteMessagelimit();
        }
        // Closes the database after the insert and any trim, so the next helper call reopens it.
        db.close();
    }

    public int getMessageCount() {
        String countQuery = "select count(*) as count from " + TABLE_MESSAGE;
        Cursor cursor = getReadableDatabase().rawQuery(countQuery, null);
        String countValue = "";

        if(cursor != null && cursor.getCount() >0){

            if (cursor.moveToFirst()) {
                countValue = cursor.getString(cursor.getColumnIndex("count"));
            }

        }
        cursor.close();
        int count = 0;
        try {
            count = Integer.valueOf(countValue);
        }catch (NumberFormatException e){  }
        return count;
    }

    public void deleteMessagelimit() {
        String query = "select message_id from "+TABLE_MESSAGE+" order by "+MESSAGE_ID+" ASC limit 1";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        int listId = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()){
                // Deletes only the message row; no in-memory list is rebuilt here, unlike
                // deleteCalllogId.
                listId = cursor.getInt(cursor.getColumnIndex(MESSAGE_ID));
                deleteMessage(listId);
            }
            cursor.close();
        }
    }

    public Cursor getMessageCenter() {
        // No LIMIT here; the table stays small only because inserts trim it to MESSAGELIMIT. The
        // caller closes the cursor.
        String query = "SELECT * FROM " + TABLE_MESSAGE + " ORDER BY message_id DESC";
        return this.getReadableDatabase().rawQuery(query,null);
    }

    public void getUpdateMessage() {
        ContentValues values = new ContentValues();
        values.put(MESSAGE_FIRST, 0);
        // Clears the first flag on every message that has it set to 1, leaving all other rows
        // unchanged.
        getWritableDatabase().update(TABLE_MESSAGE, values ,MESSAGE_FIRST +" = '1'",null);
    }

    public void deleteMessage(int messageId) {
        getWritableDatabase().delete(TABLE_MESSAGE,
                MESSAGE_ID + " = ?", new String[]{Integer.toString(messageId)});
    }

    public void deleteAllMessage() {
        getWritableDatabase().delete(TABLE_MESSAGE, null, null);
    }
}
