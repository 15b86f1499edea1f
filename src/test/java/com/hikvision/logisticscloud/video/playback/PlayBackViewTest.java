/*
 * Sets up a playback view and a date view stacked in one activity and drives them through
 * onMonitorClick, the date picker, the time bar and the buttons, then waits for the results to
 * show on the UI. start pins the default time zone, answers every permission request with yes and
 * speeds the stream world up with a time factor of 0.01. tap and pause keep at least 520 ms
 * between user actions, idle matches each 20 ms of wall time with 20 ms on the main looper, and
 * waitFor polls for up to 15 s. end stops play, takes both views off the bus, ends the activity
 * and restores the time zone and the ezviz video level.
 */
package com.hikvision.logisticscloud.video.playback;

import static com.hikvision.logisticscloud.TestApp.icon;
import static com.hikvision.logisticscloud.TestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.TestApp;
import com.hikvision.logisticscloud.http.bean.MonitoringPoint;
import com.hikvision.logisticscloud.ui.MainActivity;
import com.hikvision.logisticscloud.util.SpFlutterUtils;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.hikvision.logisticscloud.widgets.Day;
import com.hikvision.logisticscloud.widgets.TimeLineView;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.widget.TimeBarHorizontalScrollView;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.hik.np.StreamWorld;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.backend.BackendServer;

/**
 * Playback as Dart drives it: the playback view (type 1) and the date view are created, a point is
 * clicked with action 1, the user picks a day in the date picker, drags the time bar and taps.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayBackViewTest {
    /**
     * Channel on which Dart calls native methods.
     */
    private static final String F2N = "com.hikvision.channel.flutter2native";

    /**
     * Default time zone before start, restored by end.
     */
    private TimeZone zone;
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    private PlatformView date;
    private PlayBackView view;
    /**
     * Portrait and landscape time lines; both receive the record slices of the day.
     */
    private TimeLineView line, landLine;
    /**
     * Wall-clock time of the last user action, for the 520 ms gap kept by pause.
     */
    private long lastTap;

    @Before
    public void start() throws Exception {
        // Set first, so the first action of a test waits out the gap.
        lastTap = System.currentTimeMillis();
        // The records of the stand-ins are in China's time; the views never unregister from the
        // bus, so views of earlier tests would answer this test's clicks: a fresh bus.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        TestApp.freshEventBus();
        // The backend url is stored before the activity is built.
        SpFlutterUtils.putString("serverUrl", BackendServer.shared().getUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.invokeNative(F2N, "saveLocal", map("dataType", "DataType.String", "key", "session", "value", "session-1"));
        dart.setDartHandler("com.hikvision.channel.permission", new DartExecutor.DartHandler() {
            @Override
            public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
                reply.reply(true);
            }
        });
        PlatformViewRegistry registry = activity.getFlutterEngine().getPlatformViewsController().getRegistry();
        // Type 1 makes the video factory return a PlayBackView.
        view = (PlayBackView) registry.getFactory("video_platform_view").create(activity, 1, map("type", 1)).getView();
        date = registry.getFactory("date_view").create(activity, 2, null);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT width; height 0 with weight 1 gives the playback view whatever height
        // the date view leaves.
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(date.getView());
        activity.setContentView(root);
        line = view.findViewById(R.id.playback_time_line_bar);
        landLine = view.findViewById(R.id.land_playback_time_line_bar);
        // Going by the 0.05 = 20x noted in a later test, 0.01 runs records at 100x.
        StreamWorld.setTimeFactor(0.01);
    }

    @After
    public void end() {
        // Play is stopped before the views leave the bus and the activity goes away.
        view.stopPlay();
        EventBus.getDefault().unregister(view);
        EventBus.getDefault().unregister(date);
        controller.pause().stop().destroy();
        // Undoes the time factor and any stream changes of the test.
        StreamWorld.clear();
        TimeZone.setDefault(zone);
        try {
            // playing set the ezviz camera to level 1; later tests expect ez_cloud.json's 2
            EZOpenSDK.getInstance().setVideoLevel("D10001", 1, 2);
        } catch (BaseException e) {
            // no ezviz point played yet: the SDK has no app key
        }
    }

    @Test
    public void eachRecordSourcePlaysTheDayPickedInTheDatePicker() throws Exception {
        // Each row holds a camera id, a point type, the begin of the first record on 2024-05-01
        // and a time that must lie inside a record slice.
        String[][] points = {
                {"ysgb-1", "ys.gb28181", "2024-05-01 07:00:00", "2024-05-01 07:30:00"},
                {"808-1", "808_lRkRhoAS", "2024-05-01 00:00:02", "2024-05-01 06:10:00"},
                {"ehome-1", "ehome", "2024-05-01 14:00:00", "2024-05-01 14:30:00"},
                {"gb-1", "GB28181", "2024-05-01 18:00:00", "2024-05-01 18:10:00"}};
        for (String[] point : points) {
            click(point[0], point[1]);
            // Opening the picker sends changeBackViewSize true to Dart, and picking a day sends
            // false.
            tap(R.id.ll_play_back_choose_data_time);
            assertEquals(Boolean.TRUE, lastToDart("changeBackViewSize"));
            // The records switch stays hidden for these non-ezviz points.
            assertEquals(View.INVISIBLE, date.getView().findViewById(R.id.ll_cloud_local).getVisibility());
            pickDay(2024, Calendar.MAY, 1);
            assertEquals(Boolean.FALSE, lastToDart("changeBackViewSize"));
            waitFor(this::isPlaying, point[0] + " plays");
            // sound is on once a point plays, and its icon says so: the first tap turns it off
            assertEquals(R.mipmap.sound_open, icon(view, R.id.realplay_sound_btn));
            tap(R.id.realplay_sound_btn);
            assertEquals(R.mipmap.sound_close, icon(view, R.id.realplay_sound_btn));
            // time() reads these strings in the zone set in start, so they compare with the record
            // times.
            assertEquals(time(point[2]), line.getFirstTimeSlice().getBeginTime());
            assertEquals(time(point[2]), landLine.getFirstTimeSlice().getBeginTime());
            assertNotNull(point[0], landLine.getTimeSlice(time(point[3]).getTime()));
            // The backend holds the current client token's connection in playback state.
            assertEquals("playback", BackendServer.shared().connection(clientToken()).state);
        }
    }

    @Test
    public void ezvizPointSwitchesRecordSourcesAndPlaysFromTheTimeBar() throws Exception {
        click("ezviz-1", "ezviz");
        tap(R.id.ll_play_back_choose_data_time);
        // For an ezviz point the records switch is shown.
        assertEquals(View.VISIBLE, date.getView().findViewById(R.id.ll_cloud_local).getVisibility());
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // The first of next month lies in the future: refused with a toast, and the picker stays
        // open because the last changeBackViewSize is still true.
        pickDay(next.get(Calendar.YEAR), next.get(Calendar.MONTH), 1);
        assertEquals("选择的时间不能大于当前日期", ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.TRUE, lastToDart("changeBackViewSize"));

        pickDay(2024, Calendar.MAY, 1);
        // The title shows the picked day as year/month/day without zero padding.
        assertEquals("2024/5/1", text(R.id.play_back_choose_data_time_tv));
        waitFor(this::isPlaying, "device records play");
        tap(R.id.realplay_sound_btn);
        assertEquals(R.mipmap.sound_close, icon(view, R.id.realplay_sound_btn));
        TimeBarHorizontalScrollView bar = view.findViewById(R.id.playback_time_bar);
        // The bar's scroll x maps 2 px to a minute from midnight, so 960 is 08:00, where play
        // starts.
        assertEquals(960, bar.getScrollX());
        assertNotNull(line.getTimeSlice(time("2024-05-01 12:02:00").getTime()));

        // tv_cloud switches to cloud records; the time line then holds a 10:05 slice, and the
        // landscape line no longer has the device record at 12:02.
        date.getView().findViewById(R.id.tv_cloud).performClick();
        waitFor(() -> isPlaying() && line.getTimeSlice(time("2024-05-01 10:05:00").getTime()) != null, "cloud records play");
        assertNull(landLine.getTimeSlice(time("2024-05-01 12:02:00").getTime()));

        // onto a gap (09:00), then to 08:29:30, 30 s before the first cloud record ends
        drag(bar, 1080);
        waitFor(() -> "没有找到有录像的文件".equals(centerMessage()), "gap refused");
        // 1019 px is 509.5 min, 08:29:30, and play starts from there.
        drag(bar, 1019);
        assertEquals(time("2024-05-01 08:29:30"), line.getCurrentCalendar());
        waitFor(this::isPlaying, "played from the time bar");

        tap(R.id.play_speed_multiplier_btn);
        assertEquals(View.VISIBLE, view.findViewById(R.id.land_speed_pop).getVisibility());
        view.findViewById(R.id.speed_8).performClick();
        // The label is read from the button's second child.
        assertEquals("8X", label(R.id.play_speed_multiplier_btn));
        // 30 s at 8x: the next record follows well before the first one would have ended
        waitFor(() -> bar.getScrollX() == 1200 && isPlaying(), "next record follows");

        // Back to device records.
        date.getView().findViewById(R.id.tv_local).performClick();
        waitFor(() -> isPlaying() && line.getTimeSlice(time("2024-05-01 12:02:00").getTime()) != null, "device records again");

        tap(R.id.ll_play_back_choose_data_time);
        // May 3 has no record, which is shown as tip_no_record.
        pickDay(2024, Calendar.MAY, 3);
        waitFor(() -> controller.get().getString(R.string.tip_no_record).equals(centerMessage()), "no record");
    }

    @Test
    public void controlsOfAPlayingPoint() throws Exception {
        clickAndPickMayDay("808-1", "808_lRkRhoAS", 2);
        waitFor(this::isPlaying, "808 plays");

        // The folder is listed before and after the capture, and exactly one new picture must
        // appear.
        List<String> pictures = files(UtilSDCard.getAppImgPath());
        tap(R.id.play_back_screen_shot_btn);
        List<String> newPictures = files(UtilSDCard.getAppImgPath());
        newPictures.removeAll(pictures);
        assertEquals(1, newPictures.size());
        assertEquals(View.VISIBLE, view.findViewById(R.id.pop_capture).getVisibility());

        List<String> records = files(UtilSDCard.getAppRecordPath());
        // Record start shows the record layout; the stop shows the saved message, and a new
        // non-empty mp4 must appear in the record folder.
        tap(R.id.play_back_record_btn);
        assertEquals(View.VISIBLE, view.findViewById(R.id.live_default_display_linLay_record_ly).getVisibility());
        tap(R.id.play_back_record_btn);
        assertEquals("录屏成功,保存在相册中", text(R.id.tv_loading_message));
        waitFor(() -> files(UtilSDCard.getAppRecordPath()).stream().anyMatch(name -> !records.contains(name)
                && name.endsWith(".mp4") && new File(UtilSDCard.getAppRecordPath(), name).length() > 0), "record written");

        // 1/8X and then 8X from the pop-up; choosing a speed closes it.
        tap(R.id.play_speed_multiplier_btn);
        view.findViewById(R.id.speed_1_8).performClick();
        assertEquals("1/8X", label(R.id.play_speed_multiplier_btn));
        view.findViewById(R.id.speed_8).performClick();
        assertEquals("8X", label(R.id.play_speed_multiplier_btn));
        assertEquals(View.GONE, view.findViewById(R.id.land_speed_pop).getVisibility());
        idle(200);

        // Full screen requests landscape, tells Dart to hide its bars and shows the landscape time
        // bar; rotate then delivers the turn.
        tap(R.id.realplay_fullscreen_button);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        assertEquals(Boolean.FALSE, lastToDart("showTopAndBottom"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.land_playback_time_bar).getVisibility());
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        tap(R.id.realplay_fullscreen_button);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        assertEquals(Boolean.TRUE, lastToDart("showTopAndBottom"));
        assertEquals(View.GONE, view.findViewById(R.id.land_playback_time_bar).getVisibility());
        rotate(Configuration.ORIENTATION_PORTRAIT);

        // The play button stops: the time line loses its slices and the big play button shows; a
        // second tap plays again.
        tap(R.id.play_play_btn);
        assertNull(line.getFirstTimeSlice());
        assertEquals(View.VISIBLE, view.findViewById(R.id.live_default_display_linLay_play_btn).getVisibility());
        tap(R.id.play_play_btn);
        waitFor(this::isPlaying, "plays again");
        // No toast was shown at any step.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void npcPlaybackTimeFollowsTheVideoOntoTheNextRecord() throws Exception {
        // May 3 first, which has no record.
        clickAndPickMayDay("808-1", "808_lRkRhoAS", 3);
        waitFor(() -> controller.get().getString(R.string.tip_no_record).equals(centerMessage()), "no record");

        tap(R.id.ll_play_back_choose_data_time);
        pickDay(2024, Calendar.MAY, 1);
        waitFor(this::isPlaying, "808 plays");
        // 60 s before the first record ends: 3 s of video at 20x, with the OSD time read every 2 s
        StreamWorld.setTimeFactor(0.05);
        // 58 px is 29 min, 00:29:00.
        drag(view.findViewById(R.id.playback_time_bar), 58);
        assertEquals(time("2024-05-01 00:29:00"), line.getCurrentCalendar());
        // Playing carries the current time to 06:00 or later, where the next record begins.
        waitFor(() -> !line.getCurrentCalendar().before(time("2024-05-01 06:00:00")) && isPlaying(), "next record follows");
    }

    @Test
    public void npcPlaybackStoppedWhileItsAddressIsFetchedStaysStopped() throws Exception {
        clickAndPickMayDay("808-1", "808_lRkRhoAS", 2);
        // the 06:00 record is shown and handed to the control; its address arrives meanwhile
        TimeBarHorizontalScrollView bar = view.findViewById(R.id.playback_time_bar);
        // 720 px is 360 min, 06:00.
        waitFor(() -> bar.getScrollX() == 720, "record shown");
        Thread.sleep(1000);
        tap(R.id.play_play_btn);
        idle(1500);
        // The stop holds: after 1.5 s the big play button is still shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.live_default_display_linLay_play_btn).getVisibility());

        // played anew, the user stops while the record's address is still asked for: the backend
        // answers only while the test waits on it, and the record is shown while it does not
        BackendServer backend = BackendServer.shared();
        tap(R.id.play_play_btn);
        // wait(20) releases the backend's monitor for up to 20 ms at a time while idleFor moves
        // the UI on; the stop tap runs with the monitor held, so the address answer can only come
        // after it.
        synchronized (backend) {
            while (bar.getScrollX() != 720) {
                backend.wait(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            tap(R.id.play_play_btn);
        }
        idle(1500);
        // The late address must not start play again.
        assertEquals(View.VISIBLE, view.findViewById(R.id.live_default_display_linLay_play_btn).getVisibility());
    }

    @Test
    public void nationalPointWhosePlayerCannotBeMadeDoesNotCrash() throws Exception {
        clickAndPickMayDay("ysgb-1", "ys.gb28181", 1);
        waitFor(this::isPlaying, "ysgb-1 plays");
        // Dart's ezviz plugin releases the SDK, which then makes no players; the user drags to 07:10
        dart.invokeNative("hik:ym:flutter:ezviz@EZOpenSDK", "release", null);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught throwables of any thread are collected instead of ending the run; the earlier
        // handler is put back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // 860 px is 430 min, 07:10.
            drag(view.findViewById(R.id.playback_time_bar), 860);
            idle(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void onlyTheCurrentLoadsFailureCounts() throws Exception {
        clickAndPickMayDay("808-1", "808_lRkRhoAS", 2);
        waitFor(this::isPlaying, "808 plays");
        // the backend no longer knows the session: the load of a time bar drag fails and says so
        session("session-9");
        // 740 px is 370 min, 06:10.
        drag(view.findViewById(R.id.playback_time_bar), 740);
        waitFor(() -> "session not exist".equals(centerMessage()), "drag load fails");
        // The centre icon turns to refresh after the failed load.
        assertEquals(R.mipmap.refresh, icon(view, R.id.iv_center_play));

        // play fails again; its answer is read only after the user stopped and played anew
        View play = view.findViewById(R.id.play_play_btn);
        play.performClick();
        // Plain sleeps of 520 ms pass the 500 ms filter but leave the looper still, so the first
        // play's failed answer is handled only at the idle below, after the stop and the new play.
        Thread.sleep(520);
        play.performClick();
        session("session-1");
        Thread.sleep(520);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the new load is under way, so a tap stops it
        Thread.sleep(520);
        play.performClick();
        // The last click stopped the new load, so the big play button shows.
        assertEquals(View.VISIBLE, view.findViewById(R.id.live_default_display_linLay_play_btn).getVisibility());
    }

    private void session(String session) {
        // Saves the session through saveLocal, as Dart does; requests made with an unknown session
        // fail with "session not exist".
        dart.invokeNative(F2N, "saveLocal", map("dataType", "DataType.String", "key", "session", "value", session));
    }

    private void rotate(int orientation) {
        // A copy of the current configuration with only the orientation changed, delivered to the
        // activity.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
    }

    private static List<String> files(String dir) {
        String[] names = new File(dir).list();
        // A missing folder lists as null and is read as empty; the list is a mutable copy because
        // callers use removeAll on it.
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    private String label(int id) {
        return ((TextView) ((ViewGroup) view.findViewById(id)).getChildAt(1)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger moves the bar to x and lets go. */
    private void drag(TimeBarHorizontalScrollView bar, int x) throws InterruptedException {
        // All events share one timestamp; the scroll between move and up stands for the finger's
        // travel, and idle lets the view handle the release.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 10, 0));
        bar.scrollTo(x, 0);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10, 0));
        idle(200);
    }

    private static String clientToken() {
        return SpFlutterUtils.getString("ClientToken", "");
    }

    private boolean isPlaying() {
        // Playing means both the no-info layout and the big play button are gone.
        return view.findViewById(R.id.live_default_display_linLay_no_info).getVisibility() == View.GONE
                && view.findViewById(R.id.live_default_display_linLay_play_btn).getVisibility() == View.GONE;
    }

    private String centerMessage() {
        return ((TextView) view.findViewById(R.id.tv_center_message)).getText().toString();
    }

    private static Calendar time(String text) {
        Calendar calendar = Calendar.getInstance();
        // Example: "2024-05-01 07:30:00" splits on -, space and : into 2024, 05, 01, 07, 30, 00;
        // the month becomes 4 for Calendar's 0-based May, and clear zeroes the milliseconds so
        // equals compares exact times in the default zone.
        String[] f = text.split("[- :]");
        calendar.clear();
        calendar.set(Integer.parseInt(f[0]), Integer.parseInt(f[1]) - 1, Integer.parseInt(f[2]),
                Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
        return calendar;
    }

    /** Dart's onMonitorClick with action 1; the view then holds the point and its playback info. */
    private void click(String cameraId, String type) throws Exception {
        // Point clicks keep the same gap as taps; action 1 sends the point to playback.
        pause();
        Map<String, Object> data = map("assignFlag", 1, "online", 1, "cameraId", cameraId, "channelNo", "1",
                "name", cameraId, "type", type);
        dart.invokeNative(F2N, "onMonitorClick", map("data", data, "action", 1));
        View surface = view.findViewById(R.id.live_small_realplay_sv);
        // The surface's tags hold the point and its video info once loaded; the camera id check
        // keeps a previous point's tags from passing.
        waitFor(() -> surface.getTag(R.id.tag_point) != null && surface.getTag(R.id.tag_videoinfo) != null
                && cameraId.equals(((MonitoringPoint) surface.getTag(R.id.tag_point)).getCameraId()),
                cameraId + " loaded");
    }

    /** Dart's onMonitorClick on the point, then the user picks a day of May 2024 in the date view. */
    private void clickAndPickMayDay(String cameraId, String type, int day) throws Exception {
        click(cameraId, type);
        tap(R.id.ll_play_back_choose_data_time);
        pickDay(2024, Calendar.MAY, day);
    }

    /** A day of the date view's calendar, reached with its month arrows. */
    private void pickDay(int year, int month, int day) {
        ViewGroup calendar = date.getView().findViewById(R.id.playback_time_calendar);
        ViewGroup header = (ViewGroup) calendar.getChildAt(0);
        // The header's middle child shows the month as year-month, with months counted from 1.
        String[] shown = ((TextView) header.getChildAt(1)).getText().toString().split("-");
        // Months to move: with 2024-07 shown and May wanted, 0 * 12 + 4 + 1 - 7 = -2 gives two
        // clicks on child 0; a positive count clicks child 2.
        int move = (year - Integer.parseInt(shown[0])) * 12 + month + 1 - Integer.parseInt(shown[1]);
        for (; move != 0; move -= Integer.signum(move)) {
            header.getChildAt(move < 0 ? 0 : 2).performClick();
        }
        GridView grid = (GridView) calendar.getChildAt(2);
        // Grid cells without a Day are null and skipped; the first cell with the day number is
        // clicked through the adapter's view for that position.
        for (int i = 0; i < grid.getCount(); i++) {
            Day d = (Day) grid.getItemAtPosition(i);
            if (d != null && d.getDay() == day) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        fail("no day " + day);
    }

    private Object lastToDart(String method) {
        List<DartExecutor.Outgoing> all = dart.getOutgoing();
        // Walks back from the newest call, so the first match is the last one sent; null if none
        // was sent.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (method.equals(all.get(i).method)) {
                return all.get(i).arguments;
            }
        }
        return null;
    }

    /** Point clicks and buttons are ignored within 500 ms of the one before (of any test). */
    private void tap(int id) throws InterruptedException {
        pause();
        // performClick is true only when a listener ran.
        assertTrue(view.findViewById(id).performClick());
        idle(20);
    }

    private void pause() throws InterruptedException {
        // 520 ms stays clear of the 500 ms filter; with the last action 300 ms ago this waits 220
        // ms, and a gap already past waits nothing.
        long wait = lastTap + 520 - System.currentTimeMillis();
        if (wait > 0) {
            idle(wait);
        }
        lastTap = System.currentTimeMillis();
    }

    private void idle(long millis) throws InterruptedException {
        // Rounds up to 20 ms steps: idle(230) runs 12 steps, 240 ms; each step sleeps so worker
        // threads progress, then moves the looper clock 20 ms.
        for (long passed = 0; passed < millis; passed += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // The failure names what was awaited together with the current centre message.
                fail("timed out: " + what + "; message " + centerMessage());
            }
            idle(20);
        }
    }
}
