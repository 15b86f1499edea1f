/*
 * Builds its whole layout in code: a header of previous arrow, month title and next arrow, a row
 * of short weekday names, and a seven-column GridView whose adapter reads the shared days list.
 * The month field holds the shown month. moveMonth steps it, rebuilds days with leading nulls so
 * day one lands under its weekday, and refreshes the grid. Taps on blank cells never reach the
 * listener.
 */
package com.hikvision.logisticscloud.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Month grid of days, weeks starting on Sunday, with arrows to the previous and next month. It
 * opens on the current month; a tapped day goes to the OnDayClickListener.
 */
public class CustomCalendarView extends LinearLayout {

    public interface OnDayClickListener {
        void onDayClicked(AdapterView<?> adapterView, View view, int position, long id, Day day);
    }

    /**
     * Kept on the first of the shown month by moveMonth, so its DAY_OF_WEEK gives the column of
     * day one.
     */
    private final Calendar month = Calendar.getInstance();
    /** Cells of the shown month; null for the blanks before its first day. */
    private final List<Day> days = new ArrayList<>();
    private final TextView mTitle;
    private final DayAdapter mAdapter = new DayAdapter();
    private OnDayClickListener onDayClickListener;

    public CustomCalendarView(Context context) {
        this(context, null);
    }

    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        TextView prev = cell(context, "<");
        mTitle = cell(context, null);
        TextView next = cell(context, ">");
        // Weights 1, 5 and 1 give the title five sevenths of the row and each arrow one seventh.
        header.addView(prev, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(header);

        LinearLayout week = new LinearLayout(context);
        // Indexed by the Calendar day constants, SUNDAY being 1 and SATURDAY 7, so the loop reads
        // indices 1 to 7 and skips index 0.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            week.addView(cell(context, names[d]), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(week);

        GridView grid = new GridView(context);
        grid.setNumColumns(7);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes days directly, since the adapter makes one cell per list
                // entry.
                Day day = days.get(position);
                if (day != null && onDayClickListener != null) {
                    onDayClickListener.onDayClicked(parent, view, position, id, day);
                }
            }
        });
        addView(grid);

        prev.setOnClickListener(v -> moveMonth(-1));
        next.setOnClickListener(v -> moveMonth(1));
        // A move of zero only fills in the current month, so the grid has days as soon as the view
        // is built.
        moveMonth(0);
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    private void moveMonth(int by) {
        // Day 1 has to be set first: the DAY_OF_WEEK read below then gives the weekday of the
        // month's first day.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, by);
        int year = month.get(Calendar.YEAR);
        int m = month.get(Calendar.MONTH);
        // The month is zero-based, so index 2 shows as 03 after adding one.
        mTitle.setText(String.format(Locale.getDefault(), "%d-%02d", year, m + 1));
        days.clear();
        // Adds one null per weekday before the first day. If the first is a Wednesday (4), Sunday
        // (1) through Tuesday (3) add three blanks.
        for (int i = Calendar.SUNDAY; i < month.get(Calendar.DAY_OF_WEEK); i++) {
            days.add(null);
        }
        // getActualMaximum gives this month's length, from 28 to 31, leap years included.
        for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            days.add(new Day(year, m, d));
        }
        // Without this call the grid would keep drawing the previous month's cells.
        mAdapter.notifyDataSetChanged();
    }

    private static TextView cell(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        // 8 dp turned into pixels by the screen density, so at density 2 the padding is 16 px.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(0, padding, 0, padding);
        tv.setText(text);
        return tv;
    }

    private class DayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public Object getItem(int position) {
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position also serves as the id passed on to onDayClicked.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one. Only new cells go through cell(),
            // and recycled ones were made there too.
            TextView tv = convertView != null ? (TextView) convertView : cell(parent.getContext(), null);
            Day day = days.get(position);
            // A blank gets empty text, which also clears a recycled cell that last showed a day.
            tv.setText(day == null ? "" : String.valueOf(day.getDay()));
            return tv;
        }
    }
}
