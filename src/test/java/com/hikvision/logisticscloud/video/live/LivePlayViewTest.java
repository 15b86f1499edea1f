/*
 * Drives a LivePlayView the way Dart and a user would, then checks the view, the files written,
 * the calls sent to Dart and what the backend and analytics servers saw. setUp starts the servers,
 * stores their urls and a session through the flutter2native channel, grants storage and audio
 * permissions, mounts external storage, answers permission requests from Dart with yes and puts a
 * type 0 video view into the activity. Tests pick a point with choose, wait for that point type's
 * control singleton to reach LIVE_PLAY and tap buttons at least 550 ms apart. pass and until let
 * real time go by while running the main looper, because plays, captures and backend answers
 * arrive over time.
 */
package com.hikvision.logisticscloud.video.live;

import static com.hikvision.logisticscloud.TestApp.icon;
import static com.hikvision.logisticscloud.TestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.TestApp;
import com.hikvision.logisticscloud.ui.MainActivity;
import com.hikvision.logisticscloud.util.SpFlutterUtils;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.hikvision.logisticscloud.video.live.control.BaseControl;
import com.hikvision.logisticscloud.video.live.control.EZLiveControl;
import com.hikvision.logisticscloud.video.live.control.EZNationalControl;
import com.hikvision.logisticscloud.video.live.control.NPCLiveControl;
import com.hikvision.logisticscloud.video.ptzview.HorizontalPTZView;
import com.hikvision.ym.analytics.AnonEventAnalyticsManager;
import com.hikvision.ym.analytics.server.AnalyticsServer;
import com.hikvision.ym.analytics.storage.dao.AnonEventAnalyticsDao;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.hik.np.StreamWorld;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import server.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePlayViewTest {
    /**
     * Channel on which Dart calls native methods; invokeNative hands the call to the activity's
     * handler and returns its reply.
     */
    private static final String F2N = "com.hikvision.channel.flutter2native";

    /**
     * A local analytics server per test; setUp stores its url and tearDown stops it after the
     * event push is cancelled.
     */
    private final AnalyticsServer analytics = new AnalyticsServer();
    private BackendServer backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;
    private LivePlayView view;
    /**
     * The default uncaught exception handler in place before the activity is built, put back by
     * tearDown.
     */
    private Thread.UncaughtExceptionHandler crashHandler;
    /**
     * Wall-clock time of the last tap or point click; tap and choose wait until 550 ms after it,
     * past the view's 500 ms tap filter.
     */
    private long lastTap;
    /**
     * Start time of the test; streamEvent reads only analytics rows at or after it, so rows of
     * earlier tests do not count.
     */
    private long started;

    @Before
    public void setUp() throws Exception {
        // A new default bus, so views that earlier tests left registered do not answer this test's
        // events.
        TestApp.freshEventBus();
        backend = BackendServer.shared();
        SpFlutterUtils.putString("serverUrl", backend.getUrl());
        SpFlutterUtils.putString("analyticsUrl", analytics.start());
        SpFlutterUtils.putLong("lifeTime", 3); // a heartbeat every second
        // Both permissions are granted up front; pauseStopsThePlayWithoutStoragePermission takes
        // the storage one away again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All 1 << 20 = 1,048,576 blocks of external storage are reported as free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.invokeNative(F2N, "initNativeConfig", null);
        dart.invokeNative(F2N, "saveLocal", map("dataType", "DataType.String", "key", "session", "value", "session-1"));
        // Every permission Dart is asked about is granted at once, with no dialog and no pause of
        // the activity; recordAllowedAfterThePauseStoppedThePlayFails swaps in a handler that
        // holds the answer back.
        dart.setDartHandler("com.hikvision.channel.permission", new DartExecutor.DartHandler() {
            @Override
            public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
                reply.reply(true);
            }
        });
        // Type 0 makes the factory return a LivePlayView; as the content view it is attached to
        // the window and laid out, which the touch checks and the PTZ sender count rely on.
        view = (LivePlayView) activity.getFlutterEngine().getPlatformViewsController().getRegistry()
                .getFactory("video_platform_view").create(activity, 1, map("type", 0)).getView();
        activity.setContentView(view);
        // Both clocks start now, so even the first tap of a test waits 550 ms.
        lastTap = System.currentTimeMillis();
        started = lastTap;
    }

    @After
    public void tearDown() {
        controller.pause(); // PauseEvent(-1): a playing view stops
        // Lets 300 ms pass so the stop started by the pause runs before the singletons below are
        // reset.
        pass(300);
        // The view is never disposed in these tests, so it is taken off the bus by hand.
        EventBus.getDefault().unregister(view);
        // The singleton outlives the test; its stream type goes back to 0 after a test that
        // switched quality.
        EZLiveControl.getInstance().setStreamType(0);
        AnonEventAnalyticsManager.getInstance().cancelEventPush();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Resets the stream world, undoing streams that a test removed or added.
        StreamWorld.clear();
        analytics.stop();
    }

    /**
     * Lets millis of wall-clock time pass in 10 ms steps, each advancing the main looper's clock
     * 10 ms and running what falls due, then sleeping 10 ms so worker threads move on; zero or
     * negative millis returns at once.
     */
    private void pass(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt becomes an unchecked exception, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Polls the condition for up to 10 s of wall-clock time with 10 ms passes between checks; once
     * the deadline is over the assertion fails with "waiting for " plus what.
     */
    private void until(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            pass(10);
        }
    }

    /** Taps a button of the view like a user: the view drops taps less than 500 ms apart. */
    private void tap(int id) {
        // Example: with the last tap 200 ms ago this passes the remaining 350 ms; a tap more than
        // 550 ms ago gives a negative value and no wait.
        pass(lastTap + 550 - System.currentTimeMillis());
        // performClick returns true only if a click listener ran, so a button without one fails
        // here.
        assertTrue(view.findViewById(id).performClick());
        lastTap = System.currentTimeMillis();
        // Lets the work posted by the click run before the caller checks.
        pass(10);
    }

    private void choose(String cameraId, String type, int assignFlag) {
        // Point clicks are filtered like taps, so the same 550 ms gap is kept; action 0 asks for
        // live play, and assignFlag 0 is refused as unassigned.
        pass(lastTap + 550 - System.currentTimeMillis());
        Map<String, Object> data = map("assignFlag", assignFlag, "online", 1, "cameraId", cameraId,
                "channelNo", "1", "name", cameraId, "type", type);
        dart.invokeNative(F2N, "onMonitorClick", map("data", data, "action", 0));
        lastTap = System.currentTimeMillis();
    }

    private int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    /**
     * Walks the recorded outgoing calls in order, so later calls with the method overwrite earlier
     * ones; null if none was sent.
     */
    private Object toDart(String method) {
        Object last = null;
        for (DartExecutor.Outgoing call : dart.getOutgoing()) {
            if (method.equals(call.method)) {
                last = call.arguments;
            }
        }
        return last;
    }

    private static BitmapFactory.Options size(File picture) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile reads only the header and fills outWidth and
        // outHeight without building a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), options);
        return options;
    }

    /** The last picture captured by the user (named by the time; live_* are the list thumbnails). */
    private static File lastPicture() {
        File last = null;
        for (File file : new File(UtilSDCard.getAppImgPath()).listFiles((d, name) -> !name.startsWith("live_"))) {
            // Names sort by time, so the name that compares greatest is the newest picture.
            if (last == null || file.getName().compareTo(last.getName()) > 0) {
                last = file;
            }
        }
        return last;
    }

    private void rotate(String qualifier) {
        // Adds the qualifier, such as +land, to the current configuration and delivers it to the
        // activity as after a screen turn.
        RuntimeEnvironment.setQualifiers(qualifier);
        controller.configurationChange();
    }

    @Test
    public void ezvizPointPlaysWithEveryControl() throws Exception {
        choose("ezviz-1", "ezviz", 1);
        EZLiveControl control = EZLiveControl.getInstance();
        // LIVE_PLAY and the other states are read through the instance.
        until("playing", () -> control.getLiveState() == control.LIVE_PLAY);
        assertEquals(View.GONE, visibility(R.id.live_default_display_linLay_no_info));
        // The token under which the backend tracks this play; heartbeats counted on it show the
        // keep-alive runs.
        String token = SpFlutterUtils.getString("ClientToken", "");
        until("heartbeat", () -> backend.connection(token).heartbeats > 0);
        // The play is logged in the analytics store; the row's type must be "stream", and its biz
        // text must carry the fun_type and device_type values checked below.
        until("stream event", () -> streamEvent() != null);
        assertTrue(streamEvent(), streamEvent().matches("stream \\{.*\"fun_type\":\"10\".*"));
        assertTrue(streamEvent(), streamEvent().contains("\"device_type\":\"0\""));

        // Sound starts on, and the button's icon follows each toggle.
        assertTrue(control.isSoundOpen());
        assertEquals(R.mipmap.sound_open, icon(view, R.id.realplay_sound_btn));
        tap(R.id.realplay_sound_btn);
        assertFalse(control.isSoundOpen());
        assertEquals(R.mipmap.sound_close, icon(view, R.id.realplay_sound_btn));

        tap(R.id.realplay_screen_shot_btn);
        // The capture pop-up shows once the picture is saved; the picture is 960 px wide here,
        // against 1280 for the HD thumbnail further down.
        until("capture", () -> visibility(R.id.pop_capture) == View.VISIBLE);
        File picture = lastPicture();
        assertEquals(960, size(picture).outWidth);
        // The picture is also inserted into the media store's external images and announced by a
        // broadcast whose uri ends with the file name.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(picture.getName(), scan.getData().getLastPathSegment());

        // Recording shows its layout, runs 200 ms and stops; the first 16 bytes of the record
        // file, read as UTF-8, must start with the expected header.
        tap(R.id.realplay_record_btn);
        assertEquals(View.VISIBLE, visibility(R.id.live_default_display_linLay_record_ly));
        pass(200);
        tap(R.id.realplay_record_btn);
        assertEquals("录屏成功,保存在相册中", ((TextView) view.findViewById(R.id.tv_loading_message)).getText().toString());
        byte[] record = Files.readAllBytes(Paths.get(control.getRecordFilePath()));
        assertTrue(new String(record, 0, 16, StandardCharsets.UTF_8).startsWith("EZRECORD D10001"));

        // D10001 talks in full duplex (capability 1)
        tap(R.id.realplay_voice);
        until("talking", () -> visibility(R.id.lay_talk) == View.VISIBLE);
        // A second tap ends the talk and hides the talk layout.
        tap(R.id.realplay_voice);
        until("talk ended", () -> visibility(R.id.lay_talk) == View.GONE);

        // In portrait the PTZ panel is left to Dart: each tap sends showPtz with isShow toggled
        // and the camera id.
        tap(R.id.realplay_yuntai);
        assertEquals(true, ((Map<?, ?>) toDart("showPtz")).get("isShow"));
        assertEquals("ezviz-1", ((Map<?, ?>) toDart("showPtz")).get("cameraId"));
        tap(R.id.realplay_yuntai);
        assertEquals(false, ((Map<?, ?>) toDart("showPtz")).get("isShow"));

        tap(R.id.realplay_quality_btn);
        assertEquals(View.VISIBLE, visibility(R.id.pop));
        // HD is chosen from the quality pop-up; playing resumes, and the refreshed list thumbnail
        // live_ezviz-1.jpg is 1280 px wide.
        assertTrue(view.findViewById(R.id.tv_hq).performClick());
        until("playing HD", () -> control.getLiveState() == control.LIVE_PLAY);
        assertEquals(1280, size(new File(UtilSDCard.getAppImgPath(), "live_ezviz-1.jpg")).outWidth);

        // Full screen requests landscape, tells Dart to hide its top and bottom bars and shows the
        // landscape controls; the configuration itself only turns with rotate.
        tap(R.id.realplay_fullscreen_button);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(false, toDart("showTopAndBottom"));
        assertEquals(View.VISIBLE, visibility(R.id.land_control));
        rotate("+land");
        until("playing full screen", () -> control.getLiveState() == control.LIVE_PLAY);
        // In landscape the PTZ panel is the view's own, and it hides the play controls while open.
        tap(R.id.img_yuntai);
        View ptz = view.findViewById(R.id.horizontal_ptzview);
        assertEquals(View.VISIBLE, ptz.getVisibility());
        assertEquals(View.GONE, visibility(R.id.play_control));
        // speed_more raises the speed, which the backend then reports as FAST.
        assertTrue(ptz.findViewById(R.id.speed_more).performClick());
        pass(100);
        View wheel = ptz.findViewById(R.id.ptzView);
        View centre = wheel.findViewById(R.id.touchIv);
        // Centre of the knob in the wheel's coordinates; a move 40 px above it reads as UP.
        float x = centre.getLeft() + centre.getWidth() / 2f;
        float y = centre.getTop() + centre.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        until("moving up", () -> "UP".equals(backend.ptzMove("ezviz-1")));
        assertEquals("FAST", backend.ptzSpeed("ezviz-1"));
        // Lifting the finger sends a stop, after which the backend holds no move for the camera.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y - 40, 0));
        until("stopped", () -> backend.ptzMove("ezviz-1") == null);
        pass(300);
        // jujiao_more drives focus NEAR and jujiao_lower drives it FAR.
        assertTrue(ptz.findViewById(R.id.jujiao_more).performClick());
        until("focus near", () -> "NEAR".equals(backend.ptzMove("ezviz-1")));
        assertTrue(ptz.findViewById(R.id.jujiao_lower).performClick());
        until("focus far", () -> "FAR".equals(backend.ptzMove("ezviz-1")));
        // exitPTZ hides the panel and brings the play controls back.
        assertTrue(ptz.findViewById(R.id.exitPTZ).performClick());
        assertEquals(View.GONE, ptz.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.play_control));

        // The second tap returns to portrait and shows Dart's bars again.
        tap(R.id.realplay_fullscreen_button);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(true, toDart("showTopAndBottom"));
        assertEquals(View.GONE, visibility(R.id.land_control));
        rotate("+port");
        until("playing again", () -> control.getLiveState() == control.LIVE_PLAY);

        // Token of the current play, kept to see its backend connection end.
        String last = SpFlutterUtils.getString("ClientToken", "");
        // The play button stops: the state goes back to LIVE_INIT, the big play button shows and
        // the backend drops the token's connection.
        tap(R.id.play_play_btn);
        assertEquals(control.LIVE_INIT, control.getLiveState());
        assertEquals(View.VISIBLE, visibility(R.id.live_default_display_linLay_play_btn));
        until("connection destroyed", () -> backend.connection(last) == null);
        // The big play button starts the same point again.
        tap(R.id.live_default_display_linLay_play_btn);
        until("playing after the play button", () -> control.getLiveState() == control.LIVE_PLAY);
    }

    @Test
    public void unassignedPointIsRefusedAndNationalPointPlays() {
        // With assignFlag 0 the point is refused with a toast, the control stays in LIVE_INIT and
        // ClientToken stays empty; the same point with assignFlag 1 then plays.
        choose("ysgb-1", "ys.gb28181", 0);
        pass(300);
        assertEquals(activity.getString(R.string.camera_not_assign), ShadowToast.getTextOfLatestToast());
        EZNationalControl control = EZNationalControl.getInstance();
        assertEquals(control.LIVE_INIT, control.getLiveState());
        assertEquals("", SpFlutterUtils.getString("ClientToken", ""));
        choose("ysgb-1", "ys.gb28181", 1);
        until("playing", () -> control.getLiveState() == control.LIVE_PLAY);
    }

    @Test
    public void pauseStopsThePlayWithoutStoragePermission() {
        // The storage permission is taken away before the play; pausing the activity must still
        // stop it and close the backend connection.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose("ysgb-1", "ys.gb28181", 1);
        EZNationalControl control = EZNationalControl.getInstance();
        until("playing", () -> control.getLiveState() == control.LIVE_PLAY);
        String token = SpFlutterUtils.getString("ClientToken", "");
        controller.pause();
        assertEquals(control.LIVE_INIT, control.getLiveState());
        until("connection destroyed", () -> backend.connection(token) == null);
    }

    @Test
    public void recordAllowedAfterThePauseStoppedThePlayFails() {
        // Runs once for an ezviz point and once for a national point, each with its own control
        // singleton.
        BaseControl[] controls = {EZLiveControl.getInstance(), EZNationalControl.getInstance()};
        String[][] points = {{"ezviz-1", "ezviz"}, {"ysgb-1", "ys.gb28181"}};
        for (int i = 0; i < points.length; i++) {
            BaseControl control = controls[i];
            choose(points[i][0], points[i][1], 1);
            until(points[i][0] + " playing", () -> control.getLiveState() == control.LIVE_PLAY);
            // Dart asks the user; the permission dialog pauses the activity before the answer
            List<BasicMessageChannel.Reply<Object>> asked = new ArrayList<>();
            // This handler keeps the reply instead of answering, so the grant can come after the
            // pause.
            dart.setDartHandler("com.hikvision.channel.permission", new DartExecutor.DartHandler() {
                @Override
                public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
                    asked.add(reply);
                }
            });
            tap(R.id.realplay_record_btn);
            // The pause stops the play while the permission question is still open.
            controller.pause();
            // The late grant must not start recording: a failure toast shows and the record layout
            // stays hidden.
            asked.get(0).reply(true);
            assertEquals("开启录屏失败", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, visibility(R.id.live_default_display_linLay_record_ly));
            // Resumed so the next point plays in a running activity.
            controller.resume();
        }
    }

    @Test
    public void horizontalPtzStopsWhatItStartsAndItsSenderLeavesWithTheView() {
        choose("ysgb-1", "ys.gb28181", 1);
        EZNationalControl control = EZNationalControl.getInstance();
        until("playing", () -> control.getLiveState() == control.LIVE_PLAY);
        // Full screen plus the rotation brings up the landscape controls with their PTZ button.
        tap(R.id.realplay_fullscreen_button);
        rotate("+land");
        until("playing full screen", () -> control.getLiveState() == control.LIVE_PLAY);
        tap(R.id.img_yuntai);
        View ptz = view.findViewById(R.id.horizontal_ptzview);
        // the focus runs while the finger is on its button
        View near = ptz.findViewById(R.id.jujiao_more);
        // A down on the focus button starts NEAR and the up stops it; no click is involved.
        near.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        until("focus near", () -> "NEAR".equals(backend.ptzMove("ysgb-1")));
        near.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        until("focus stopped", () -> backend.ptzMove("ysgb-1") == null);
        // a quick flick up at a new speed: the finger lifts before the start is sent
        assertTrue(ptz.findViewById(R.id.speed_more).performClick());
        fingerOnWheel(ptz, MotionEvent.ACTION_DOWN, 0);
        fingerOnWheel(ptz, MotionEvent.ACTION_MOVE, -40);
        fingerOnWheel(ptz, MotionEvent.ACTION_UP, -40);
        // The start still reaches the backend with the FAST speed, and a stop follows it.
        until("flick sent", () -> "FAST".equals(backend.ptzSpeed("ysgb-1")));
        until("flick stopped", () -> backend.ptzMove("ysgb-1") == null);
        // the panel's command sender ends when the view leaves the window and starts when it is back
        int senders = ptzSenders();
        // Replacing the content detaches the view from the window.
        activity.setContentView(new View(activity));
        until("sender ended", () -> ptzSenders() == senders - 1);
        activity.setContentView(view);
        until("sender back", () -> ptzSenders() == senders);
    }

    /** A finger on the PTZ wheel, dy pixels below its centre. */
    private static void fingerOnWheel(View ptz, int action, float dy) {
        View wheel = ptz.findViewById(R.id.ptzView);
        View knob = wheel.findViewById(R.id.touchIv);
        // dy is added to the knob centre's y, so -40 puts the finger 40 px above it.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, knob.getLeft() + knob.getWidth() / 2f,
                knob.getTop() + knob.getHeight() / 2f + dy, 0));
    }

    private static int ptzSenders() {
        int senders = 0;
        // Threads are counted, not frames: the break moves to the next thread after its first
        // frame of a class nested in HorizontalPTZView, whose names start with the outer name and
        // a $.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(HorizontalPTZView.class.getName() + "$")) {
                    senders++;
                    break;
                }
            }
        }
        return senders;
    }

    @Test
    public void npcPointRetriesPlaysCapturesAndRecordsMp4() throws Exception {
        // the sub stream's server is down at first: the player fails to open
        StreamWorld.removeStream("rtsp://127.0.0.1/808-1/sub");
        choose("808-1", "808_lRkRhoAS", 1);
        TextView message = view.findViewById(R.id.tv_center_message);
        // The open failure is shown as the centre message, with the no-info layout visible.
        until("failure shown", () -> "开启播放库失败".equals(message.getText().toString()));
        assertEquals(View.VISIBLE, visibility(R.id.live_default_display_linLay_no_info));

        // The stream comes back with 704 by 576 frames, which is why the capture below is 704 px
        // wide.
        StreamWorld.addStream("rtsp://127.0.0.1/808-1/sub", 100000, 40, 704, 576, false, false);
        // Tapping the no-info layout retries the play.
        tap(R.id.live_default_display_linLay_no_info);
        NPCLiveControl control = NPCLiveControl.getInstance();
        until("playing", () -> control.getLiveState() == control.LIVE_PLAY && visibility(R.id.live_default_display_linLay_no_info) == View.GONE);
        assertTrue(control.isSoundOpen());
        tap(R.id.realplay_sound_btn);
        assertFalse(control.isSoundOpen());

        tap(R.id.realplay_screen_shot_btn);
        until("capture", () -> visibility(R.id.pop_capture) == View.VISIBLE);
        File picture = lastPicture();
        assertEquals(704, size(picture).outWidth);

        tap(R.id.realplay_record_btn);
        pass(300);
        tap(R.id.realplay_record_btn);
        File mp4 = new File(control.getRecordFilePath());
        // The record is written to a temp_ file beside the mp4 first; once that file is gone, the
        // mp4 is complete.
        until("mp4", () -> !new File(mp4.getParent(), "temp_" + mp4.getName()).exists());
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String boxes = new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.ISO_8859_1);
        // ftyp at offset 4 follows the 4-byte box size, and mdat's type at 24 means the ftyp box
        // is 20 bytes long and mdat starts at 20.
        assertTrue(boxes.startsWith("ftyp", 4));
        assertTrue(boxes.startsWith("mdat", 24));
        // The 4 bytes 00 00 01 BA must occur after the mdat type, inside its data.
        assertTrue(boxes.indexOf("\0\0\1\u00ba") > 24);

        String token = SpFlutterUtils.getString("ClientToken", "");
        // Dart's stopPlay with argument 0 must return the control to LIVE_INIT and close the
        // token's connection.
        dart.invokeNative(F2N, "stopPlay", 0);
        pass(10);
        assertEquals(control.LIVE_INIT, control.getLiveState());
        until("connection destroyed", () -> backend.connection(token) == null);
    }

    @Test
    public void npcCaptureWritesTheJpegWithoutPadding() throws Exception {
        choose("808-1", "808_lRkRhoAS", 1);
        NPCLiveControl control = NPCLiveControl.getInstance();
        until("playing", () -> control.getLiveState() == control.LIVE_PLAY);
        tap(R.id.realplay_screen_shot_btn);
        until("capture", () -> visibility(R.id.pop_capture) == View.VISIBLE);
        // software decoding: the file ends with the JPEG's end-of-image marker FF D9
        byte[] jpeg = Files.readAllBytes(lastPicture().toPath());
        // & 0xFF turns the signed byte into 0..255 so it can equal 0xFF.
        assertEquals(0xFF, jpeg[jpeg.length - 2] & 0xFF);
        assertEquals(0xD9, jpeg[jpeg.length - 1] & 0xFF);
    }

    private String streamEvent() {
        // Only rows of event code 13_2_030 logged since the test started count; the first one
        // gives type and biz joined by a space, or null if none yet, and try-with-resources closes
        // the cursor.
        try (Cursor cursor = AnonEventAnalyticsDao.getInstance().getDataOpenHelper().rawQuery(
                "select _event_type, _event_biz from tbl_anon_event_analytics_info where _event_code = ? and _event_time >= ?",
                new String[]{"13_2_030", String.valueOf(started)})) {
            return cursor.moveToFirst() ? cursor.getString(0) + " " + cursor.getString(1) : null;
        }
    }
}
