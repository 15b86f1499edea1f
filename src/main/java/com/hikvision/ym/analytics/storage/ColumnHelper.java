/*
 * Names the two SQLite event tables and their columns, one constant holder per table, which the
 * DAOs use to build SQL strings and to read cursor columns by name.
 */
package com.hikvision.ym.analytics.storage;

import android.provider.BaseColumns;

public class ColumnHelper {
    /**
     * Columns of tbl_event_analytics_info. _ID is inherited from BaseColumns as "_id", which
     * matches the autoincrement key created in DataOpenHelper.
     */
    public static class EventInfoColumn implements BaseColumns {
        public static final String TABLE_NAME  = "tbl_event_analytics_info";
        public static final String EVENT_CODE  = "_event_code";
        public static final String EVENT_TYPE  = "_event_type";
        public static final String STATUS      = "_status";
        public static final String EVENT_TIME  = "_event_time";
        public static final String REPORT_TIME = "_report_time";
        public static final String EVENT_BIZ   = "_event_biz";
    }

    /**
     * Same column names as EventInfoColumn but for tbl_anon_event_analytics_info, so a caller
     * picks the table by picking the holder class.
     */
    public static class AnonEventInfoColumn implements BaseColumns {
        public static final String TABLE_NAME  = "tbl_anon_event_analytics_info";
        public static final String EVENT_CODE  = "_event_code";
        public static final String EVENT_TYPE  = "_event_type";
        public static final String STATUS      = "_status";
        public static final String EVENT_TIME  = "_event_time";
        public static final String REPORT_TIME = "_report_time";
        public static final String EVENT_BIZ   = "_event_biz";
    }

}
