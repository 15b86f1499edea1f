/*
 * Exercises the handlers that Dart reaches through the flutter2native method channel. Each test
 * sets up MainActivity, calls a method by name through the Dart executor's invokeNative, and
 * checks the returned Answer or the side effects Robolectric records: dialogs, started intents,
 * content inserts, permission requests and posted events. setUp subscribes the test instance to
 * the default EventBus so that events posted by handlers land in the posted list. tearDown
 * unregisters it, destroys the activity and resets LanWorld and the analytics push. The server URL
 * points at the shared backend before the activity starts.
 */
package com.hikvision.logisticscloud.plugin;

import static com.hikvision.logisticscloud.TestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;

import com.hikvision.logisticscloud.event.ChangeOrganization;
import com.hikvision.logisticscloud.event.PauseEvent;
import com.hikvision.logisticscloud.http.bean.MonitorResult;
import com.hikvision.logisticscloud.ui.MainActivity;
import com.hikvision.logisticscloud.util.CrashHandler;
import com.hikvision.logisticscloud.util.SpFlutterUtils;
import com.hikvision.logisticscloud.widgets.WaitDialog;
import com.hikvision.sadp.LanWorld;
import com.hikvision.ym.analytics.AnonEventAnalyticsManager;
import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.storage.dao.AnonEventAnalyticsDao;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import server.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FlutterCallAndroidTest {
    /**
     * Every call() goes to this channel.
     */
    private static final String F2N = "com.hikvision.channel.flutter2native";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;
    /**
     * Holds the PauseEvent, ChangeOrganization and MonitorResult posts in delivery order. JUnit
     * makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<Object> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The URL is stored before the activity is built, so the activity's start-up already sees
        // the backend.
        SpFlutterUtils.putString("serverUrl", BackendServer.shared().getUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Registration comes after setup, so only events posted by the test's own calls are
        // collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.pause().stop().destroy();
        // LanWorld's devices and the scheduled analytics push are cleared so that one test's
        // devices or uploads do not reach the next.
        LanWorld.clear();
        AnonEventAnalyticsManager.getInstance().cancelEventPush();
    }

    @Subscribe
    public void onPause(PauseEvent event) {
        // These subscribers use EventBus's default posting thread mode, so delivery happens inside
        // post and posted fills in the order the calls were made.
        posted.add(event);
    }

    @Subscribe
    public void onOrganization(ChangeOrganization event) {
        posted.add(event);
    }

    @Subscribe
    public void onMonitor(MonitorResult event) {
        posted.add(event);
    }

    private DartExecutor.Answer call(String method, Object args) {
        // Returns the handler's Answer. A handler that replies from another thread may leave it
        // unanswered at first, which is what runUntilAnswered waits out.
        return dart.invokeNative(F2N, method, args);
    }

    @Test
    public void loadingDialogAndPreviewResponseDecryptedWithTheAnsweredKey() throws Exception {
        // showLoading shows a WaitDialog, and dismissLoading must hide that same dialog.
        call("showLoading", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WaitDialog && dialog.isShowing());
        call("dismissLoading", null);
        assertFalse(dialog.isShowing());

        // getVideoInfoRequestParam hands out the RSA modulus and exponent in Base64. The test
        // encrypts with them, and transPreviewResponse must give back the exact text.
        Map<?, ?> param = (Map<?, ?>) call("getVideoInfoRequestParam", null).getValue();
        // As the backend does: RSA/PKCS1 of the Base64 AES key, AES/ECB/PKCS5 of the text.
        Base64.Decoder dec = Base64.getDecoder();
        Base64.Encoder enc = Base64.getEncoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // BigInteger with signum 1 reads the bytes as a positive number, so a leading zero sign
        // byte in the modulus does no harm.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, dec.decode((String) param.get("modulusBase64"))),
                new BigInteger(1, dec.decode((String) param.get("exponentBase64"))))));
        // Sixteen bytes make an AES-128 key.
        byte[] aesKey = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        String text = "{\"cameraId\":\"ezviz-1\"}";
        DartExecutor.Answer plain = call("transPreviewResponse", map(
                "key", enc.encodeToString(rsa.doFinal(enc.encodeToString(aesKey).getBytes(StandardCharsets.UTF_8))),
                "para", enc.encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)))));
        // The answer's value is the decrypted text itself, compared as a string.
        assertEquals(text, plain.getValue());
    }

    @Test
    public void restoreMediaPutsAPictureAndAVideoIntoTheGallery() throws Exception {
        File dir = activity.getCacheDir();
        File picture = new File(dir, "shot.png");
        // An 8 by 8 PNG and a file that opens with an mp4 ftyp box header give the handler one
        // file of each kind.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        File video = new File(dir, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // isVideo chooses the collection: false inserts into Images and true into Video.
        assertEquals(DartExecutor.Answer.Kind.SUCCESS,
                call("restoreMedia2DICM", map("filePath", picture.getPath(), "isVideo", false)).getKind());
        assertEquals(DartExecutor.Answer.Kind.SUCCESS,
                call("restoreMedia2DICM", map("filePath", video.getPath(), "isVideo", true)).getKind());

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // Rows are keyed by collection URI. The display names drop the file extension, and the
        // video row carries the video/mp4 MIME type.
        Map<Uri, ContentValues> rows = new HashMap<>();
        for (ShadowContentResolver.InsertStatement insert : inserts) {
            rows.put(insert.getUri(), insert.getContentValues());
        }
        assertEquals("shot", rows.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        ContentValues videoRow = rows.get(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertEquals("clip", videoRow.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", videoRow.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The first broadcast is a media scanner request whose data is a row under the Video
        // collection URI.
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getDataString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void localDataStoredValuesAndIntents() {
        // Each row holds the dataType, the key, the value saved and the value read back. A double
        // comes back as a string rounded to four decimals, so 3.14159 reads as "3.1416".
        Object[][] saved = {{"DataType.bool", "b", true, true}, {"DataType.String", "session", "session-1", "session-1"},
                {"DataType.double", "d", 3.14159, "3.1416"}, {"DataType.int", "i", 42, 42}};
        for (Object[] s : saved) {
            assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("saveLocal", map("dataType", s[0], "key", s[1], "value", s[2])).getKind());
            assertEquals(s[3], call("getLocal", map("dataType", s[0], "key", s[1])).getValue());
        }
        // Keys never saved give the type's default: true for IS_FIRST_USE_KEY but false for other
        // booleans, empty for a string, "-1" for a double and 0 for an int.
        Object[][] defaults = {{"DataType.bool", "IS_FIRST_USE_KEY", true}, {"DataType.bool", "other", false},
                {"DataType.String", "none", ""}, {"DataType.double", "none", "-1"}, {"DataType.int", "none", 0}};
        for (Object[] d : defaults) {
            assertEquals(d[2], call("getLocal", map("dataType", d[0], "key", d[1])).getValue());
        }
        // A type outside the four, such as DataType.list, is refused: saveLocal answers an error
        // and getLocal an error whose code is -1.
        assertEquals(DartExecutor.Answer.Kind.ERROR, call("saveLocal", map("dataType", "DataType.list", "key", "l", "value", 1)).getKind());
        assertEquals("-1", call("getLocal", map("dataType", "DataType.list", "key", "l")).getCode());

        // Values saved under scheme and biomericsSession come back through the dedicated getters,
        // so those getters read the same store saveLocal writes.
        call("saveLocal", map("dataType", "DataType.String", "key", "scheme", "value", "tenant-a"));
        call("saveLocal", map("dataType", "DataType.String", "key", "biomericsSession", "value", "finger-1"));
        assertEquals(SpFlutterUtils.getString("serverUrl", null), call("getBaseURL", null).getValue());
        assertEquals("session-1", call("getSession", null).getValue());
        assertEquals("tenant-a", call("getScheme", null).getValue());
        assertEquals("finger-1", call("getFingerSession", null).getValue());

        // callTel answers the stored scheme and starts a dial intent whose data is a tel: URI of
        // the number given.
        assertEquals("tenant-a", call("callTel", map("tel", "10086")).getValue());
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // gotoWifi and navi2SystemAuth each start one settings screen; the second targets this
        // app's package details.
        call("gotoWifi", null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        call("navi2SystemAuth", null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void wifiInfoAndExitApp() throws Exception {
        // The WifiManager returns this connection info. The handlers report its SSID, and its
        // address as dotted text.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("depot-5");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("depot-5", call("getSSid", null).getValue());
        assertEquals("192.168.1.23", call("getPhoneIp", null).getValue());

        // exitApp kills the app's own process, which Robolectric records as killed.
        call("exitApp", null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void permissionsCheckedRequestedAndDenialOpensSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Only CAMERA is granted. A camera call answers true without a request. With justCheck, a
        // missing voice permission answers false, and a list answers false when any entry is
        // missing; neither check makes a request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(true, call("getPermission", map("permissions", Arrays.asList("PERMISSION_TYPE_CAMERA"),
                "justCheck", false, "autoLaunchSetting", true)).getValue());
        assertEquals(false, call("getPermission", map("permissions", Arrays.asList("PERMISSION_TYPE_VOICE"),
                "justCheck", true, "autoLaunchSetting", true)).getValue());
        assertEquals(false, call("getPermission", map("permissions", Arrays.asList("PERMISSION_TYPE_CAMERA", "PERMISSION_TYPE_VOICE"),
                "justCheck", true, "autoLaunchSetting", true)).getValue());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Without justCheck, a missing voice permission is requested: MODIFY_AUDIO_SETTINGS and
        // RECORD_AUDIO under request code 1001, while the call itself still answers false at once.
        assertEquals(false, call("getPermission", map("permissions", Arrays.asList("PERMISSION_TYPE_VOICE"),
                "justCheck", false, "autoLaunchSetting", true)).getValue());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The request also shows up as a started REQUEST_PERMISSIONS activity. It is taken off the
        // queue here so that the settings intent comes next.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // A denial, -1 for both, with autoLaunchSetting true shows a toast and opens this app's
        // details settings. The final null check shows that only one activity is started.
        activity.onRequestPermissionsResult(1001, asked, new int[]{-1, -1});
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void analyticsInitTapEventsAndUpload() throws Exception {
        // The analytics manager as the app starts (other tests in this JVM may have set it up).
        Field instance = AnonEventAnalyticsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static field drops any manager that earlier tests made. Before
        // initNativeConfig, onTapAnalysis then answers error code -10086.
        instance.set(null, null);
        assertEquals("-10086", call("onTapAnalysis", map("eventCode", "001")).getCode());

        // initNativeConfig installs CrashHandler as the default uncaught exception handler. The
        // previous handler is put back in finally so that later tests in the JVM keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("initNativeConfig", null).getKind());
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(AnonEventAnalyticsManager.getInstance().isHasInitSuccess());
        // After init, a tap with eventCode 001 is stored under code 13_2_001 with type click. The
        // row may be written later, so the loop polls the DAO every 10 ms, for at most 500 tries.
        assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("onTapAnalysis", map("eventCode", "001")).getKind());
        String stored = null;
        for (int i = 0; i < 500 && stored == null; i++) {
            Thread.sleep(10);
            List<EventInfo> rows = AnonEventAnalyticsDao.getInstance().findList(1000, 0);
            for (int r = 0; rows != null && r < rows.size(); r++) {
                if ("13_2_001".equals(rows.get(r).getEventCode())) {
                    stored = rows.get(r).getEventType();
                }
            }
        }
        assertEquals("click", stored);
        // eventUpload takes a plain integer as its argument.
        assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("eventUpload", 3).getKind());
    }

    @Test
    public void organizationStopPlayAndMonitorClickArePosted() {
        // Each of the three calls posts one event, read back by index in call order: the
        // organization's name and group, a PauseEvent carrying the given type, and a MonitorResult
        // built from the point map and the action.
        call("organizationPage", map("name", "North depot", "groupId", "g-7"));
        call("stopPlay", 0);
        HashMap<String, Object> point = map("assignFlag", 1, "cameraId", "ezviz-1", "channelNo", "1", "online", 1, "type", "ezviz");
        call("onMonitorClick", map("data", point, "action", 1));

        ChangeOrganization organization = (ChangeOrganization) posted.get(0);
        assertEquals("North depot", organization.name);
        assertEquals("g-7", organization.groupId);
        assertEquals(0, ((PauseEvent) posted.get(1)).type);
        MonitorResult monitor = (MonitorResult) posted.get(2);
        assertEquals("ezviz-1", monitor.getCameraId());
        assertEquals(1, monitor.action);
    }

    @Test
    public void setDevVerifyFindsTheDeviceAndSetsItsCode() throws Exception {
        // The device is found through the code E0001 in its serial. Because it needs a password
        // and passWord is empty, the answer sets hasDev and needPassWord to true and leaves the
        // code unchanged.
        LanWorld.addDevice("DS-2CD2T47-E0001", "OLDCODE", true, "pw-1");
        Map<?, ?> needsPassword = (Map<?, ?>) runUntilAnswered(call("setDevVerify",
                map("code", "E0001", "verifyCode", "NEW123", "passWord", ""))).getValue();
        assertEquals(true, needsPassword.get("hasDev"));
        assertEquals(true, needsPassword.get("needPassWord"));
        assertEquals("OLDCODE", LanWorld.getCode("DS-2CD2T47-E0001"));

        // With the device's password given, the new code is set and success is reported.
        Map<?, ?> done = (Map<?, ?>) runUntilAnswered(call("setDevVerify",
                map("code", "E0001", "verifyCode", "NEW123", "passWord", "pw-1"))).getValue();
        assertEquals(true, done.get("success"));
        assertEquals("NEW123", LanWorld.getCode("DS-2CD2T47-E0001"));

        // The verify code AB! is refused with success false and the asserted error text. The
        // answer comes only after at least 25 s of main-looper time.
        long start = SystemClock.uptimeMillis();
        Map<?, ?> badCode = (Map<?, ?>) runUntilAnswered(call("setDevVerify",
                map("code", "E0001", "verifyCode", "AB!", "passWord", "pw-1"))).getValue();
        assertTrue(SystemClock.uptimeMillis() - start >= 25_000);
        assertEquals(false, badCode.get("success"));
        assertEquals("验证码规则不对", badCode.get("error"));

        // With no devices left, the answer holds nothing but hasDev false.
        LanWorld.clear();
        Map<?, ?> none = (Map<?, ?>) runUntilAnswered(call("setDevVerify",
                map("code", "E0001", "verifyCode", "NEW123", "passWord", ""))).getValue();
        assertEquals(Collections.singletonMap("hasDev", false), none);
    }

    @Test
    public void setDevVerifyKeepsALaterSearchAndSetsOnlyTheFirstMatch() throws Exception {
        // A search for a code no device has is left running while the looper moves on 59.8 s
        // before a second search starts. The first answers hasDev false, while the second still
        // finds D20001 and sets its code, so the earlier search does not cut the later one short.
        DartExecutor.Answer lost = call("setDevVerify", map("code", "D99999", "verifyCode", "NEW123", "passWord", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59_800));
        Map<?, ?> found = (Map<?, ?>) runUntilAnswered(call("setDevVerify",
                map("code", "D20001", "verifyCode", "NEW123", "passWord", ""))).getValue();
        assertEquals(Collections.singletonMap("hasDev", false), lost.getValue());
        assertEquals(true, found.get("success"));
        assertEquals("NEW123", LanWorld.getCode("DS-2CD2347G2-LU20231115AACHD20001"));

        // Two devices match E0002 and neither needs a password. After the call reports success, a
        // short sleep and a looper idle let any further work run, and only the first device's code
        // has changed.
        LanWorld.addDevice("DS-A-E0002", "OLDAAA", false, null);
        LanWorld.addDevice("DS-B-E0002", "OLDBBB", false, null);
        assertEquals(true, ((Map<?, ?>) runUntilAnswered(call("setDevVerify",
                map("code", "E0002", "verifyCode", "NEW456", "passWord", ""))).getValue()).get("success"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NEW456", LanWorld.getCode("DS-A-E0002"));
        assertEquals("OLDBBB", LanWorld.getCode("DS-B-E0002"));
    }

    /** Runs the main looper's time forward while SADP answers on an io thread. */
    private static DartExecutor.Answer runUntilAnswered(DartExecutor.Answer answer) throws InterruptedException {
        // Advances the main looper in 100 ms steps, sleeping 1 ms of real time each step so the io
        // thread can run. It stops after 1000 steps, 100 s of looper time, and returns the Answer
        // even if it is still unanswered.
        for (int i = 0; i < 1000 && !answer.isAnswered(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(1);
        }
        return answer;
    }
}
