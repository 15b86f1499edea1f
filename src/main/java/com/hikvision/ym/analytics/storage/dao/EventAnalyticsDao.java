/*
 * Keeps analytics events in tbl_event_analytics_info through a process-wide singleton. It follows
 * the same sequence as AnonEventAnalyticsDao: getInstance, then init with a Context to open the
 * writable database, then save, update, find, findList and remove on that handle. Every read goes
 * through getEventInfoList, which turns cursor rows into EventInfo objects by column name. This
 * class and the anon DAO do not share a helper or a database handle.
 */
package com.hikvision.ym.analytics.storage.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.storage.ColumnHelper;
import com.hikvision.ym.analytics.storage.DataOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class EventAnalyticsDao {
    /**
     * Volatile, so a thread that sees true also sees the helper and handle assigned before it; it
     * stays false if the database open throws.
     */
    private volatile boolean isHasInitSuccess = false;
    private DataOpenHelper mDataOpenHelper;
    /**
     * Opened once in init and never closed in this class; all SQL here runs on it directly rather
     * than through DataOpenHelper's locked wrappers.
     */
    private SQLiteDatabase mSQLiteDb;
    private static EventAnalyticsDao mInstance;

    private EventAnalyticsDao() {}

    /**
     * The instance is created lazily under a lock on the class, but it stays unusable until init
     * has run.
     */
    public static EventAnalyticsDao getInstance() {
        if (mInstance == null) {
            synchronized (EventAnalyticsDao.class) {
                if (mInstance == null) {
                    mInstance = new EventAnalyticsDao();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns at once after a successful open, so later Contexts are ignored.
     */
    public void init(Context context) {
        if (isHasInitSuccess) {
            return;
        }

        mDataOpenHelper = new DataOpenHelper(context);
        mSQLiteDb = mDataOpenHelper.getWritableDatabase();
        isHasInitSuccess = true;
    }

    /**
     * Leaves _id out so SQLite picks the next autoincrement key, then stores the id that insert
     * returns (-1 on failure) back into the passed object and returns that object. Null input
     * returns null.
     */
    public EventInfo save(EventInfo eventInfo) {
        if (eventInfo == null) {
            return null;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(ColumnHelper.EventInfoColumn.EVENT_CODE, eventInfo.getEventCode());
        contentValues.put(ColumnHelper.EventInfoColumn.EVENT_TYPE, eventInfo.getEventType());
        contentValues.put(ColumnHelper.EventInfoColumn.STATUS, eventInfo.getStatus());
        contentValues.put(ColumnHelper.EventInfoColumn.EVENT_TIME, eventInfo.getEventTime());
        contentValues.put(ColumnHelper.EventInfoColumn.REPORT_TIME, eventInfo.getReportTime());
        contentValues.put(ColumnHelper.EventInfoColumn.EVENT_BIZ, eventInfo.getEventBiz());
        long id = mSQLiteDb.insert(ColumnHelper.EventInfoColumn.TABLE_NAME, null, contentValues);
        eventInfo.setId(id);
        return eventInfo;
    }

    /**
     * Does nothing if find finds no row for the id. For id 12 and status 2 it runs "update
     * tbl_event_analytics_info set _status = 2 where _id = 12".
     */
    public void update(long id, int status) {
        if (find(id) == null) {
            return;
        }

        String sql = "update " + ColumnHelper.EventInfoColumn.TABLE_NAME
            + " set " + ColumnHelper.EventInfoColumn.STATUS
            + " = " + status
            + " where "
            + ColumnHelper.EventInfoColumn._ID + " = "
            + id;
        mSQLiteDb.execSQL(sql);
    }

    /**
     * A batch status change in one statement: ids [1, 4] give "... where _id in (1,4)". A null or
     * empty list skips the database.
     */
    public void update(List<Long> idList, int status) {
        if (idList == null || idList.size() == 0) {
            return;
        }

        String sql = "update " + ColumnHelper.EventInfoColumn.TABLE_NAME
            + " set " + ColumnHelper.EventInfoColumn.STATUS
            + " = " + status
            + " where "
            + ColumnHelper.EventInfoColumn._ID + " in ("
            + TextUtils.join(",", idList)
            + ")";
        mSQLiteDb.execSQL(sql);
    }

    /**
     * Gives the row with this id, or null when there is none; the cursor is closed right after
     * mapping.
     */
    public EventInfo find(long id) {
        String sql = "select * from " + ColumnHelper.EventInfoColumn.TABLE_NAME
            + " where "
            + ColumnHelper.EventInfoColumn._ID + " = "
            + id;
        Cursor cursor = mSQLiteDb.rawQuery(sql, null);
        List<EventInfo> eventInfoList = getEventInfoList(cursor);
        cursor.close();
        if (eventInfoList != null && eventInfoList.size() > 0) {
            return eventInfoList.get(0);
        }
        return null;
    }

    /**
     * Selects rows with statusCode, newest event time first, capped at limitCount. findList(20, 1)
     * runs "... where _status = 1 order by _event_time desc limit 20". The result is null for a
     * non-positive limit or for no matching rows.
     */
    public List<EventInfo> findList(long limitCount, int statusCode) {
        if (limitCount <= 0) {
            return null;
        }

        String sql = "select * from " + ColumnHelper.EventInfoColumn.TABLE_NAME
            + " where "
            + ColumnHelper.EventInfoColumn.STATUS + " = "
            + statusCode
            + " order by " + ColumnHelper.EventInfoColumn.EVENT_TIME
            + " desc limit "
            + limitCount;
        Cursor cursor = mSQLiteDb.rawQuery(sql, null);
        List<EventInfo> eventInfoList = getEventInfoList(cursor);
        cursor.close();
        return eventInfoList;
    }

    /**
     * Removes the listed ids in one delete; null or empty input returns without SQL.
     */
    public void remove(List<Long> idList) {
        if (idList == null || idList.size() == 0) {
            return;
        }

        String sql = "delete from " + ColumnHelper.EventInfoColumn.TABLE_NAME
            + " where " + ColumnHelper.EventInfoColumn._ID + " in ("
            + TextUtils.join(",", idList)
            + ")";
        mSQLiteDb.execSQL(sql);
    }

    /**
     * Builds one EventInfo per row while moveToNext succeeds. A null or empty cursor yields null
     * instead of a list. The cursor is left open for the caller to close.
     */
    private List<EventInfo> getEventInfoList(Cursor cursor) {
        List<EventInfo> itemList = null;
        if (cursor != null && cursor.getCount() > 0) {
            itemList = new ArrayList<EventInfo>();
            while (cursor.moveToNext()) {
                EventInfo eventInfo = new EventInfo();
                int id = cursor.getInt(cursor.getColumnIndex(ColumnHelper.EventInfoColumn._ID));
                eventInfo.setId(id);
                String eventCode = cursor.getString(cursor.getColumnIndex(ColumnHelper.EventInfoColumn.EVENT_CODE));
                eventInfo.setEventCode(eventCode);
                String eventType = cursor.getString(cursor.getColumnIndex(ColumnHelper.EventInfoColumn.EVENT_TYPE));
                eventInfo.setEventType(eventType);
                int status = cursor.getInt(cursor.getColumnIndex(ColumnHelper.EventInfoColumn.STATUS));
                eventInfo.setStatus(status);
                long eventTime = cursor.getLong(cursor.getColumnIndex(ColumnHelper.EventInfoColumn.EVENT_TIME));
                eventInfo.setEventTime(eventTime);
                long reportTime = cursor.getLong(cursor.getColumnIndex(ColumnHelper.EventInfoColumn.REPORT_TIME));
                eventInfo.setReportTime(reportTime);
                String eventBiz = cursor.getString(cursor.getColumnIndex(ColumnHelper.EventInfoColumn.EVENT_BIZ));
                eventInfo.setEventBiz(eventBiz);
                itemList.add(eventInfo);
            }
        }
        return itemList;
    }

    /**
     * Null until init has run; the helper it returns wraps the same database file that this DAO
     * writes through its own handle.
     */
    public DataOpenHelper getDataOpenHelper() {
        return mDataOpenHelper;
    }
}
