/*
 * Opens the analytics SQLite database and creates both event tables the first time the file is
 * created, with columns matching ColumnHelper. Schema upgrades go to an optional listener, which
 * onUpgrade calls from inside the first getWritableDatabase or getReadableDatabase call. Each
 * wrapper method opens the database on every call and holds a lock on the DataOpenHelper class
 * object while it runs, so all instances share one lock.
 */
package com.hikvision.ym.analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hikvision.ym.analytics.config.ConfigCst;

public class DataOpenHelper extends SQLiteOpenHelper {
    public DataOpenHelper(Context context) {
        // The name and version come from ConfigCst; raising the version there is what makes
        // onUpgrade run on an existing database file.
        super(context, ConfigCst.DB_NAME, null, ConfigCst.DB_VERSION);
    }

    /**
     * Column names must stay equal to ColumnHelper.EventInfoColumn, because the DAOs read rows by
     * those names. Code, type and event time are NOT NULL, so an insert that lacks any of them
     * fails; report time and biz may be null.
     */
    public static final String EVENT_INFO_SQL =
            "CREATE TABLE `tbl_event_analytics_info` ("
            + "`_id` INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "`_event_code` VARCHAR  NOT NULL , " // 事件Code
            + "`_event_type` VARCHAR  NOT NULL ,  " // 事件类型
            + "`_status` INTEGER DEFAULT 0 , " //  状态
            + "`_event_time` BIGINT NOT NULL , " //  事件时间
            + "`_report_time` BIGINT, " //  上报时间
            + "`_event_biz` VARCHAR " // 事件业务
            + ");";

    /**
     * Same schema as EVENT_INFO_SQL for the anon table; keep it in step with
     * ColumnHelper.AnonEventInfoColumn.
     */
    public static final String ANON_EVENT_INFO_SQL =
            "CREATE TABLE `tbl_anon_event_analytics_info` ("
            + "`_id` INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "`_event_code` VARCHAR  NOT NULL , " // 事件Code
            + "`_event_type` VARCHAR  NOT NULL ,  " // 事件类型
            + "`_status` INTEGER DEFAULT 0 , " //  状态
            + "`_event_time` BIGINT NOT NULL , " //  事件时间
            + "`_report_time` BIGINT, " //  上报时间
            + "`_event_biz` VARCHAR " // 事件业务
            + ");";

    /**
     * Set through setOnUpdateListener; while it is null, an upgrade leaves the existing tables as
     * they are.
     */
    private OnSqliteUpdateListener onSqliteUpdateListener;

    public interface OnSqliteUpdateListener {
        void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    /**
     * Runs only when the database file does not exist yet, so both tables appear together. A table
     * added here reaches an existing install only if the upgrade listener also creates it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(EVENT_INFO_SQL);
        db.execSQL(ANON_EVENT_INFO_SQL);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        // Only calls made through these wrappers take this class-wide lock.
        synchronized (DataOpenHelper.class) {
            getWritableDatabase().execSQL(sql, bindArgs);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // The lock covers running the query only; the caller reads the returned Cursor outside the
        // lock and must close it.
        synchronized (DataOpenHelper.class) {
            return getReadableDatabase().rawQuery(sql, selectionArgs);
        }
    }

    public void insert(String table, ContentValues initialValues) {
        synchronized (DataOpenHelper.class) {
            getWritableDatabase().insert(table, null, initialValues);
        }
    }

    public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        synchronized (DataOpenHelper.class) {
            getWritableDatabase().update(table, values, whereClause, whereArgs);
        }
    }

    public void delete(String table, String whereClause, String[] whereArgs) {
        synchronized (DataOpenHelper.class) {
            getWritableDatabase().delete(table, whereClause, whereArgs);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        synchronized (DataOpenHelper.class) {
            return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, sortOrder);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        synchronized (DataOpenHelper.class) {
            return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    /**
     * The selection is appended raw after the table name, so it must carry its own keyword:
     * query("tbl_event_analytics_info", "where _status = 0") runs "select * from
     * tbl_event_analytics_info where _status = 0".
     */
    public Cursor query(String table, String selection) {
        synchronized (DataOpenHelper.class) {
            return getReadableDatabase().rawQuery("select * from " + table + " " + selection, null);
        }
    }

    /**
     * Runs inside the open call when the stored version is lower than ConfigCst.DB_VERSION. With
     * no listener set, the stored version is still raised but the schema is left unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 升级
        if (onSqliteUpdateListener != null) {
            onSqliteUpdateListener.onUpdate(db, oldVersion, newVersion);
        }
    }

    /**
     * Must be set before this helper first opens the database; after that, later opens reuse the
     * open handle and no upgrade runs.
     */
    public void setOnUpdateListener(OnSqliteUpdateListener onSqliteUpdateListener) {
        this.onSqliteUpdateListener = onSqliteUpdateListener;
    }
}
