/*
 * Robolectric tests for the app's custom widgets: each test builds a widget in the JVM, drives it
 * with synthetic touches, clicks or direct calls, and asserts on the image it shows, the page it
 * lands on or the values it reports. The static helpers build the inputs. shown turns a drawable
 * back into its resource id, touch makes a one-point event, layout gives a view a window and an
 * exact size, and swipe, at and slice build gestures and times. The tests share only the
 * application context and run independently of each other.
 */
package com.hikvision.logisticscloud.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.hikvision.logisticscloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * An application context, not an activity, so views that need a window get one through layout.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads, through the Robolectric shadow, the resource id the view's current drawable was
     * created from, so assertions compare against R.mipmap ids instead of bitmaps.
     */
    private static int shown(ImageView view) {
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Down time and event time are both the current uptime, so each event reads as a fresh,
     * instant touch with no meta keys.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Attached to a window (a ViewPager fills, and a View clicks, only then) and laid out. */
    private static void layout(View view, int width, int height) {
        // Only attaches once; when layout is called again on a view that already has a window, as
        // the pager test does, it only measures and lays out again.
        if (view.getWindowToken() == null) {
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        }
        // EXACTLY specs force the given size whatever the view's layout params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void switchButtonDrawsItsStateFromItsAttrs() {
        SwitchButton button = new SwitchButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sb_checked, "true")
                .addAttribute(R.attr.sb_disabled, "@mipmap/icon_voice")
                .addAttribute(R.attr.sb_off, "@mipmap/sound_close")
                .addAttribute(R.attr.sb_off_pressed, "@mipmap/talk_nor")
                .addAttribute(R.attr.sb_on, "@mipmap/sound_open")
                .addAttribute(R.attr.sb_on_pressed, "@mipmap/talk_sel")
                .build());
        // The sb_checked attribute makes the button start on, with the on image.
        assertTrue(button.getState());
        assertEquals(R.mipmap.sound_open, shown(button));
        // A press while on shows the on-pressed image; release brings the on image back, so a tap
        // alone does not switch the shown image to off.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals(R.mipmap.talk_sel, shown(button));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        assertEquals(R.mipmap.sound_open, shown(button));

        button.setButtonOff();
        assertFalse(button.getState());
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals(R.mipmap.talk_nor, shown(button));
        // A cancel restores the resting image just as a release does.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 1));
        assertEquals(R.mipmap.sound_close, shown(button));

        // disabled: its own image, and touches are swallowed
        button.setEnabled(false);
        assertEquals(R.mipmap.icon_voice, shown(button));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals(R.mipmap.icon_voice, shown(button));
        // The off state survives being disabled: enabling again shows the off image, not the on
        // one.
        button.setEnabled(true);
        assertEquals(R.mipmap.sound_close, shown(button));
    }

    /**
     * Starts from page 0 and drags left from x=900 to x=100, 10 ms per step (down, three moves,
     * up) at height y. That is an 800 px pull on a 1000 px page, so an enabled pager turns to page
     * 1; the page it ends on is returned.
     */
    private static int swipe(MViewPager pager, float y) {
        pager.setCurrentItem(0);
        long t = SystemClock.uptimeMillis();
        float[] xs = {900, 800, 600, 300, 100};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], y, 0));
        }
        return pager.getCurrentItem();
    }

    @Test
    public void viewPagerSwipesOnlyWhenOnAndOutsideItsDeadZone() {
        MViewPager pager = new MViewPager(context);
        // Attaches and sizes the pager before it has an adapter; the second layout after
        // setAdapter lets it create its pages at 1000×500.
        layout(pager, 1000, 500);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        layout(pager, 1000, 500);

        // With scrolling not yet turned on, the swipe leaves the pager on page 0.
        assertEquals(0, swipe(pager, 300));
        pager.setCanScroll(true);
        // As the next two asserts show, a swipe at y=100 falls inside this region and is ignored,
        // while one at y=300 falls outside it and turns the page.
        pager.setNoScrollRegion(0, 0, 1000, 200);
        assertEquals(0, swipe(pager, 100));
        assertEquals(1, swipe(pager, 300));
    }

    @Test
    public void recyclerLoadsMoreAtTheLastItemOnlyWhenItHasMoreAndIsNotLoading() {
        PullLoadMoreRecyclerView pull = new PullLoadMoreRecyclerView(context);
        // A one-element array so the listener lambda can change the count.
        int[] loads = {0};
        pull.setOnPullLoadMoreListener(() -> loads[0]++);
        RecyclerView list = pull.getRecyclerView();
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        // 100 px items in a 300 px high list show three items at a time; ten items make 1000 px of
        // content, so the most it can scroll is 700 px.
        layout(pull, 300, 300);

        list.scrollBy(0, 300);  // items 3..5 shown, not the last
        assertEquals(0, loads[0]);
        // The scroll is clamped at the 700 px bottom, showing items 7..9 with the last one
        // included, so exactly one load is requested and the view marks itself as loading.
        list.scrollBy(0, 1000);
        assertEquals(1, loads[0]);
        assertTrue(pull.isLoadMore());

        // Moving up and back down makes a new scroll event while the last item is still on screen.
        list.scrollBy(0, -50);
        list.scrollBy(0, 50);   // still loading: no second request
        assertEquals(1, loads[0]);

        // Loading is over, but with no more data the bottom still asks for nothing.
        pull.setIsLoadMore(false);
        pull.setHasMore(false);
        list.scrollBy(0, -50);
        list.scrollBy(0, 50);
        assertEquals(1, loads[0]);

        // Only when both conditions hold again does the same scroll bring a second load.
        pull.setHasMore(true);
        list.scrollBy(0, -50);
        list.scrollBy(0, 50);
        assertEquals(2, loads[0]);
    }

    @Test
    public void speedPopReportsTheChosenSpeedAndKeepsOneSelected() {
        SpeedPlayBackPopLandView pop = new SpeedPlayBackPopLandView(context);
        List<Integer> chosen = new ArrayList<>();
        pop.setOnSpeedSelectLsn(chosen::add);
        // As asserted, speed_4 reports 5 and speed_1_8 reports 0; each click selects its own
        // button and clears the one before.
        pop.findViewById(R.id.speed_4).performClick();
        pop.findViewById(R.id.speed_1_8).performClick();
        assertEquals(List.of(5, 0), chosen);
        assertTrue(pop.findViewById(R.id.speed_1_8).isSelected());
        assertFalse(pop.findViewById(R.id.speed_4).isSelected());

        // Resetting selects speed_1 again without calling the listener, since the count stays at
        // 2.
        pop.resetSelect();
        assertTrue(pop.findViewById(R.id.speed_1).isSelected());
        assertFalse(pop.findViewById(R.id.speed_1_8).isSelected());
        assertEquals(2, chosen.size());
    }

    /**
     * Clones so that the shared day is never changed; seconds and milliseconds come from day,
     * which has them at zero.
     */
    private static Calendar at(Calendar day, int hour, int minute) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /**
     * A whole-hour slice on the given day, with its index set directly.
     */
    private static TimeLineView.TimeSlice slice(Calendar day, int index, int fromHour, int toHour) {
        TimeLineView.TimeSlice slice = new TimeLineView.TimeSlice();
        slice.index = index;
        slice.setBeginTime(at(day, fromHour, 0));
        slice.setEndTime(at(day, toHour, 0));
        return slice;
    }

    @Test
    public void timeLineFindsSlicesAndTheTimeUnderTheMiddleLine() throws Exception {
        TimeLineView line = new TimeLineView(context, null);
        Calendar day = Calendar.getInstance();
        // A fixed midnight start, so the pixel-to-time arithmetic below comes out exact.
        day.set(2024, Calendar.MAY, 6, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        line.setTimeDate(day);
        line.setMiddleLinePadding(540, 0, 0, 0);

        // the loader adds slices from its worker thread, out of order
        Thread loader = new Thread(() -> {
            line.addTimeSlice(2, slice(day, 2, 14, 16));
            line.addTimeSlice(0, slice(day, 0, 1, 2));
            line.addTimeSlice(1, slice(day, 1, 8, 10));
        });
        loader.start();
        loader.join();
        // The 1:00–2:00 slice comes first although it was not added first.
        assertEquals(0, line.getFirstTimeSlice().index);

        // 1 px = 30 s: 9:30 is 1140 px from the day's start
        line.setStartDrawX(1140);
        assertEquals(1140, line.getStartDrawX());
        assertEquals(at(day, 9, 30).getTimeInMillis(), line.getCurrentCalendar().getTimeInMillis());
        // 9:30 lies inside the 8:00–10:00 slice.
        assertEquals(1, line.getTimeSlice(line.getCurrentCalendar().getTime()).index);
        // The next slice after 9:30 is the 14:00–16:00 one.
        assertEquals(2, line.getNextTimeSlice().index);
        // Noon falls between slices, so no slice is found.
        assertNull(line.getTimeSlice(at(day, 12, 0).getTime()));

        // in a gap the next is the one after it; the time played wins over the middle line
        line.updateCurrentTime(at(day, 5, 0));
        // 5:00 lies between the 2:00 end and the 8:00 start, so slice 1 is next.
        assertEquals(1, line.getNextTimeSlice().index);
        line.updateCurrentTime(at(day, 15, 0));
        // 15:00 lies inside the last slice, and nothing comes after it.
        assertNull(line.getNextTimeSlice());

        // Changing the clone's begin time leaves the stored slice at 1:00, so the clone has its
        // own begin Calendar.
        TimeLineView.TimeSlice copy = line.getFirstTimeSlice().clone();
        copy.setBeginTime(at(day, 1, 30));
        assertEquals(1, line.getFirstTimeSlice().getBeginTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(0, line.getFirstTimeSlice().getBeginTime().get(Calendar.MINUTE));

        // After clearing, lookups that found slices before return null.
        line.clearAllTimeSlice();
        assertNull(line.getFirstTimeSlice());
        assertNull(line.getTimeSlice(at(day, 9, 30).getTime()));
    }

    @Test
    public void calendarReportsTheTappedDay() {
        CustomCalendarView calendar = new CustomCalendarView(context);
        List<Day> tapped = new ArrayList<>();
        calendar.setOnDayClickListener((parent, view, position, id, day) -> tapped.add(day));
        // Child 2 is the grid of day cells.
        GridView grid = (GridView) calendar.getChildAt(2);

        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Blank cells before day 1 in a Sunday-first week; for a month starting on a Wednesday it
        // is 4 − 1 = 3, so day 15 sits in cell 3 + 14 = 17.
        int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        if (blanks > 0) {
            // Tapping the last blank cell reports nothing, which the size check of 1 below
            // confirms.
            grid.performItemClick(null, blanks - 1, blanks - 1);
        }
        grid.performItemClick(null, blanks + 14, blanks + 14);
        assertEquals(1, tapped.size());
        assertEquals(first.get(Calendar.YEAR), tapped.get(0).getYear());
        assertEquals(first.get(Calendar.MONTH), tapped.get(0).getMonth());
        assertEquals(15, tapped.get(0).getDay());

        // "<" shows the month before
        ((ViewGroup) calendar.getChildAt(0)).getChildAt(0).performClick();
        first.add(Calendar.MONTH, -1);
        blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // Cell number blanks holds day 1 of the month now shown.
        grid.performItemClick(null, blanks, blanks);
        assertEquals(first.get(Calendar.MONTH), tapped.get(1).getMonth());
        assertEquals(1, tapped.get(1).getDay());
    }

    @Test
    public void waitDialogIconButtonAndCapturePop() throws Exception {
        // The dialog is built on a real activity rather than the application context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WaitDialog dialog = new WaitDialog(activity);
        dialog.setWaitText("Saving");
        dialog.show();
        // Robolectric's record of the latest dialog confirms that show really displayed it.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        dialog.cancel();
        assertFalse(dialog.isShowing());

        IconButton button = new IconButton(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@mipmap/refresh")
                .addAttribute(android.R.attr.text, "Shot")
                .build());
        // The src attribute goes to the first child as an image and the text attribute to the
        // second child as its label.
        assertEquals(R.mipmap.refresh, shown((ImageView) button.getChildAt(0)));
        assertEquals("Shot", ((TextView) button.getChildAt(1)).getText().toString());
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        // Laid out at 100×100 so that touches at (50, 50) land inside it.
        layout(button, 100, 100);
        // While disabled, a full tap must not reach the listener.
        button.setEnabled(false);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
        assertEquals(0, clicks[0]);
        button.setEnabled(true);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
        // The click runs from a posted message, so the main looper is drained before the count is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks[0]);

        // A real 8×8 PNG on disk, so the pop has a file to decode.
        File picture = File.createTempFile("capture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CapturePop pop = new CapturePop(context);
        layout(pop, 100, 100);
        // Starting hidden proves that show itself makes the pop visible.
        pop.setVisibility(View.GONE);
        pop.show(picture.getPath());
        assertEquals(View.VISIBLE, pop.getVisibility());
        assertTrue(pop.getDrawable() != null);
        // Running the main looper 3 s ahead hides the pop again, so it hides itself within three
        // seconds of being shown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, pop.getVisibility());
        picture.delete();
    }
}
