package com.hikvision.logisticscloud.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 24-hour ruler of one day's recordings, 120 px per hour (1 px = 30 s), starting at the middle
 * line's left padding. The time bar that holds it scrolls it by startDrawX, so the middle line
 * (drawn at startDrawX + left padding) marks the time dayStart + startDrawX * 30 s.
 */
public class TimeLineView extends View {

    private static final int PX_PER_HOUR = 120;
    private static final int SECONDS_PER_PX = 3600 / PX_PER_HOUR;

    /** Latest end among the day's recordings; the caller keeps it. */
    public Calendar lastTime;

    /** Slices by the index the loader gave them; added from worker threads. */
    private final TreeMap<Integer, TimeSlice> slices = new TreeMap<>();
    private Calendar dayStart;
    private int startDrawX;
    /** Time last played, from updateCurrentTime; null until playback reports one. */
    private Calendar currentTime;
    private int lineLeft, lineTop, lineBottom;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The left padding puts 00:00 under the middle line at scroll 0; top and bottom inset the
     * middle line. The ruler's length is fixed, so the right padding is not used.
     */
    public void setMiddleLinePadding(int left, int top, int right, int bottom) {
        lineLeft = left;
        lineTop = top;
        lineBottom = bottom;
        invalidate();
    }

    public void setTimeDate(Calendar dayStart) {
        this.dayStart = dayStart;
        synchronized (this) {
            currentTime = null;
        }
        invalidate();
    }

    public Calendar getCalTimeDate() {
        return dayStart;
    }

    public synchronized void clearAllTimeSlice() {
        slices.clear();
        currentTime = null;
        postInvalidate();
    }

    public synchronized void addTimeSlice(int index, TimeSlice slice) {
        slices.put(index, slice);
        postInvalidate();
    }

    public synchronized TimeSlice getFirstTimeSlice() {
        return slices.isEmpty() ? null : slices.firstEntry().getValue();
    }

    /**
     * The slice whose begin and end (both included) hold the date, or null.
     */
    public synchronized TimeSlice getTimeSlice(Date date) {
        for (TimeSlice slice : slices.values()) {
            if (!date.before(slice.getBeginTime().getTime()) && !date.after(slice.getEndTime().getTime())) {
                return slice;
            }
        }
        return null;
    }

    /**
     * The slice after the one holding the current time (the time last played, else the time under
     * the middle line); in a gap, the first slice that begins after it. Null at the end.
     */
    public synchronized TimeSlice getNextTimeSlice() {
        Calendar now = currentTime != null ? currentTime : getCurrentCalendar();
        if (now == null) {
            return null;
        }
        TimeSlice current = getTimeSlice(now.getTime());
        if (current != null) {
            Map.Entry<Integer, TimeSlice> next = slices.higherEntry(current.index);
            return next == null ? null : next.getValue();
        }
        for (TimeSlice slice : slices.values()) {
            if (slice.getBeginTime().after(now)) {
                return slice;
            }
        }
        return null;
    }

    /**
     * A new Calendar: the time under the middle line, or null before a day is set.
     */
    public Calendar getCurrentCalendar() {
        if (dayStart == null) {
            return null;
        }
        Calendar calendar = (Calendar) dayStart.clone();
        calendar.add(Calendar.SECOND, startDrawX * SECONDS_PER_PX);
        return calendar;
    }

    public void setStartDrawX(int startDrawX) {
        this.startDrawX = startDrawX;
        invalidate();
    }

    public int getStartDrawX() {
        return startDrawX;
    }

    public void updateCurrentTime(Calendar time) {
        synchronized (this) {
            currentTime = time;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        float textSize = paint.getTextSize();
        // ruler: a tick each half hour, a long one with its label each hour
        paint.setColor(Color.GRAY);
        for (int halfHour = 0; halfHour <= 48; halfHour++) {
            float x = lineLeft + halfHour * PX_PER_HOUR / 2f;
            float tick = halfHour % 2 == 0 ? height / 3f : height / 6f;
            canvas.drawLine(x, height - tick, x, height, paint);
            if (halfHour % 2 == 0) {
                String label = String.format(Locale.US, "%02d:00", halfHour / 2);
                canvas.drawText(label, x - paint.measureText(label) / 2, height - tick - 4, paint);
            }
        }
        List<TimeSlice> copy;
        Calendar played;
        synchronized (this) {
            copy = new ArrayList<>(slices.values());
            played = currentTime;
        }
        if (dayStart != null) {
            paint.setColor(0xFF3C8CE7);
            for (TimeSlice slice : copy) {
                canvas.drawRect(xOf(slice.getBeginTime()), height * 2 / 3f, xOf(slice.getEndTime()), height, paint);
            }
        }
        // middle line, with the time last played above it
        float middle = startDrawX + lineLeft;
        paint.setColor(Color.RED);
        canvas.drawLine(middle, lineTop + textSize, middle, height - lineBottom, paint);
        if (played != null) {
            String text = String.format(Locale.US, "%1$tH:%1$tM:%1$tS", played);
            canvas.drawText(text, middle - paint.measureText(text) / 2, lineTop + textSize, paint);
        }
    }

    private float xOf(Calendar time) {
        long seconds = (time.getTimeInMillis() - dayStart.getTimeInMillis()) / 1000;
        seconds = Math.max(0, Math.min(24 * 3600, seconds));
        return lineLeft + (float) seconds / SECONDS_PER_PX;
    }

    /**
     * One recording on the line, with the SDK file it plays from (when it comes from the SDK).
     */
    public static class TimeSlice implements Cloneable {
        /** Position in the list the slice was loaded from. */
        public int index;
        private Calendar beginTime;
        private Calendar endTime;
        private EZDeviceRecordFile ezDeviceRecordFile;
        private EZCloudRecordFile cloudRecordFile;
        private long fileSize;
        private int type;

        public Calendar getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(Calendar beginTime) {
            this.beginTime = beginTime;
        }

        public Calendar getEndTime() {
            return endTime;
        }

        public void setEndTime(Calendar endTime) {
            this.endTime = endTime;
        }

        public EZDeviceRecordFile getEzDeviceRecordFile() {
            return ezDeviceRecordFile;
        }

        public void setEzDeviceRecordFile(EZDeviceRecordFile ezDeviceRecordFile) {
            this.ezDeviceRecordFile = ezDeviceRecordFile;
        }

        public EZCloudRecordFile getCloudRecordFile() {
            return cloudRecordFile;
        }

        public void setCloudRecordFile(EZCloudRecordFile cloudRecordFile) {
            this.cloudRecordFile = cloudRecordFile;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * A shallow copy: the copy shares the Calendars and files until one is set anew.
         */
        @Override
        public TimeSlice clone() {
            try {
                return (TimeSlice) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
