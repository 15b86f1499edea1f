/*
 * Stores and reads analytics events in tbl_anon_event_analytics_info. A single instance comes from
 * getInstance, and init must run before any other call, because it opens the writable database
 * that every method here uses directly. save writes rows and update sets their status. findList
 * fetches rows with a given status, newest first. remove deletes rows by id. find and findList
 * both turn cursor rows back into EventInfo objects through getEventInfoList.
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

public class AnonEventAnalyticsDao {
    /**
     * Becomes true only after the database has opened, so if the open throws the flag stays false
     * and a later init tries again.
     */
    private volatile boolean isHasInitSuccess = false;
    private DataOpenHelper mDataOpenHelper;
    /**
     * A writable handle that stays open for the whole life of the singleton; the methods below use
     * it without the DataOpenHelper class lock.
     */
    private SQLiteDatabase mSQLiteDb;
    private static AnonEventAnalyticsDao mInstance;

    private AnonEventAnalyticsDao() {}

    /**
     * Double-checked creation under the class lock. The new instance holds no database until init
     * is called.
     */
    public static AnonEventAnalyticsDao getInstance() {
        if (mInstance == null) {
            synchronized (AnonEventAnalyticsDao.class) {
                if (mInstance == null) {
                    mInstance = new AnonEventAnalyticsDao();
                }
            }
        }
        return mInstance;
    }

    /**
     * Once an open has succeeded, later calls return at once, so the Context from the first
     * successful call is the one kept.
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
     * Puts the six data columns but not _id, so SQLite assigns the key. insert returns the new row
     * id, or -1 if the insert fails, and that value is written into the same EventInfo, which is
     * then returned. A null argument returns null without touching the database.
     */
    public EventInfo save(EventInfo eventInfo) {
        if (eventInfo == null) {
            return null;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(ColumnHelper.AnonEventInfoColumn.EVENT_CODE, eventInfo.getEventCode());
        contentValues.put(ColumnHelper.AnonEventInfoColumn.EVENT_TYPE, eventInfo.getEventType());
        contentValues.put(ColumnHelper.AnonEventInfoColumn.STATUS, eventInfo.getStatus());
        contentValues.put(ColumnHelper.AnonEventInfoColumn.EVENT_TIME, eventInfo.getEventTime());
        contentValues.put(ColumnHelper.AnonEventInfoColumn.REPORT_TIME, eventInfo.getReportTime());
        contentValues.put(ColumnHelper.AnonEventInfoColumn.EVENT_BIZ, eventInfo.getEventBiz());
        long id = mSQLiteDb.insert(ColumnHelper.AnonEventInfoColumn.TABLE_NAME, null, contentValues);
        eventInfo.setId(id);
        return eventInfo;
    }

    /**
     * Calls find first, so an unknown id does nothing. For id 7 and status 1 it runs "update
     * tbl_anon_event_analytics_info set _status = 1 where _id = 7".
     */
    public void update(long id, int status) {
        if (find(id) == null) {
            return;
        }

        String sql = "update " + ColumnHelper.AnonEventInfoColumn.TABLE_NAME
            + " set " + ColumnHelper.AnonEventInfoColumn.STATUS
            + " = " + status
            + " where "
            + ColumnHelper.AnonEventInfoColumn._ID + " = "
            + id;
        mSQLiteDb.execSQL(sql);
    }

    /**
     * Sets one status on many rows in a single statement: ids [3, 5, 9] give "... where _id in
     * (3,5,9)". A null or empty list returns without running any SQL.
     */
    public void update(List<Long> idList, int status) {
        if (idList == null || idList.size() == 0) {
            return;
        }

        String sql = "update " + ColumnHelper.AnonEventInfoColumn.TABLE_NAME
            + " set " + ColumnHelper.AnonEventInfoColumn.STATUS
            + " = " + status
            + " where "
            + ColumnHelper.AnonEventInfoColumn._ID + " in ("
            + TextUtils.join(",", idList)
            + ")";
        mSQLiteDb.execSQL(sql);
    }

    /**
     * Returns the first mapped row for the id, or null when no row matches. The cursor can be
     * closed before returning because the list already holds the copied values.
     */
    public EventInfo find(long id) {
        String sql = "select * from " + ColumnHelper.AnonEventInfoColumn.TABLE_NAME
            + " where "
            + ColumnHelper.AnonEventInfoColumn._ID + " = "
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
     * Returns up to limitCount rows with the given status, newest _event_time first. For example,
     * findList(50, 0) reads "... where _status = 0 order by _event_time desc limit 50". It returns
     * null rather than an empty list when limitCount is zero or negative, or when no row matches,
     * so callers must check for null.
     */
    public List<EventInfo> findList(long limitCount, int statusCode) {
        if (limitCount <= 0) {
            return null;
        }

        String sql = "select * from " + ColumnHelper.AnonEventInfoColumn.TABLE_NAME
            + " where "
            + ColumnHelper.AnonEventInfoColumn.STATUS + " = "
            + statusCode
            + " order by " + ColumnHelper.AnonEventInfoColumn.EVENT_TIME
            + " desc limit "
            + limitCount;
        Cursor cursor = mSQLiteDb.rawQuery(sql, null);
        List<EventInfo> eventInfoList = getEventInfoList(cursor);
        cursor.close();
        return eventInfoList;
    }

    /**
     * Deletes by id with one statement, in the same IN-list form as the batch update; a null or
     * empty list does nothing.
     */
    public void remove(List<Long> idList) {
        if (idList == null || idList.size() == 0) {
            return;
        }

        String sql = "delete from " + ColumnHelper.AnonEventInfoColumn.TABLE_NAME
            + " where "
            + ColumnHelper.AnonEventInfoColumn._ID + " in ("
            + TextUtils.join(",", idList)
            + ")";
        mSQLiteDb.execSQL(sql);
    }

    /**
     * Copies each cursor row into a new EventInfo, looking up each column by name. Returns null
     * for a null or empty cursor. The caller keeps ownership of the cursor and closes it.
     */
    private List<EventInfo> getEventInfoList(Cursor cursor) {
        List<EventInfo> itemList = null;
        if (cursor != null && cursor.getCount() > 0) {
            itemList = new ArrayList<EventInfo>();
            while (cursor.moveToNext()) {
                EventInfo eventInfo = new EventInfo();
                int id = cursor.getInt(cursor.getColumnIndex(ColumnHelper.AnonEventInfoColumn._ID));
                eventInfo.setId(id);
                String eventCode = cursor.getString(cursor.getColumnIndex(ColumnHelper.AnonEventInfoColumn.EVENT_CODE));
                eventInfo.setEventCode(eventCode);
                String eventType = cursor.getString(cursor.getColumnIndex(ColumnHelper.AnonEventInfoColumn.EVENT_TYPE));
                eventInfo.setEventType(eventType);
                int status = cursor.getInt(cursor.getColumnIndex(ColumnHelper.AnonEventInfoColumn.STATUS));
                eventInfo.setStatus(status);
                long eventTime = cursor.getLong(cursor.getColumnIndex(ColumnHelper.AnonEventInfoColumn.EVENT_TIME));
                eventInfo.setEventTime(eventTime);
                long reportTime = cursor.getLong(cursor.getColumnIndex(ColumnHelper.AnonEventInfoColumn.REPORT_TIME));
                eventInfo.setReportTime(reportTime);
                String eventBiz = cursor.getString(cursor.getColumnIndex(ColumnHelper.AnonEventInfoColumn.EVENT_BIZ));
                eventInfo.setEventBiz(eventBiz);
                itemList.add(eventInfo);
            }
        }
        return itemList;
    }

    /**
     * Returns the helper built in init, or null before init. It is a different instance from the
     * one EventAnalyticsDao holds, though both open the database named by ConfigCst.DB_NAME.
     */
    public DataOpenHelper getDataOpenHelper() {
        return mDataOpenHelper;
    }
}
