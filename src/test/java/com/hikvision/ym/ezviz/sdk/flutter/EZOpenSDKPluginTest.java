/*
 * Calls the SDK plugin's method channel as Dart would, through a FlutterEngine's DartExecutor
 * under Robolectric. It checks device info, cloud and device record searches, video level and PTZ
 * control, and how refusals come back. attach registers the plugin and calls initLib with the app
 * key and token the backend accepts, and every test depends on that. Query results come back as
 * maps whose body holds the data. Some refusals instead set isError with an errorCode in the body,
 * while failed commands answer with an error message.
 */
package com.hikvision.ym.ezviz.sdk.flutter;

import static com.hikvision.logisticscloud.TestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class EZOpenSDKPluginTest {
    /**
     * This must match the channel name the plugin registers, or calls are never answered.
     */
    private static final String CHANNEL = "hik:ym:flutter:ezviz@EZOpenSDK";
    private DartExecutor dart;

    @Before
    public void attach() throws Exception {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new EZVIZSdkFlutterPlugin());
        dart = engine.getDartExecutor();
        // If initLib does not succeed, every test fails here rather than on a later, less clear
        // call.
        assertEquals(DartExecutor.Answer.Kind.SUCCESS,
                call("initLib", "appKey", "app-logistics", "accessToken", "token-logistics").getKind());
    }

    /** Calls as Dart would and runs the main looper until the plugin answers. */
    static DartExecutor.Answer answer(DartExecutor dart, String channel, String method, Map<String, Object> args)
            throws InterruptedException {
        DartExecutor.Answer answer = dart.invokeNative(channel, method, args);
        // Polls at most 500 times, 10 ms apart, which is about five seconds, idling the main
        // looper so the plugin's posted reply can run.
        for (int i = 0; i < 500 && !answer.isAnswered(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(method + " answered", answer.isAnswered());
        return answer;
    }

    private DartExecutor.Answer call(String method, Object... pairs) throws InterruptedException {
        // The pairs alternate key and value.
        return answer(dart, CHANNEL, method, map(pairs));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> body(String method, Object... pairs) throws InterruptedException {
        return (Map<String, Object>) call(method, pairs).getValue();
    }

    /**
     * Converts an ISO time with offset into epoch milliseconds as a decimal string, the form the
     * plugin takes for times.
     */
    static String millis(String time) {
        return String.valueOf(OffsetDateTime.parse(time).toInstant().toEpochMilli());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersDeviceInfoAndRecordSearchesFromTheCloud() throws Exception {
        assertEquals("stand-in 1.0", call("getVersion").getValue());
        Map<String, Object> info = (Map<String, Object>) body("getDeviceInfo", "deviceSerial", "D10001").get("body");
        assertEquals(true, info.get("isEncrypt"));
        assertEquals(1, info.get("talkCapability"));
        assertEquals(true, info.get("isSupportPTZ"));
        Map<String, Object> camera = ((List<Map<String, Object>>) info.get("cameraInfoList")).get(0);
        assertEquals(2, camera.get("videoLevel"));
        assertEquals(2, ((List<?>) camera.get("videoQualityInfos")).size());

        // The window 08:10 to 09:00 returns the one cloud file starting at 08:00, so a file that
        // overlaps the window start is included. Its startTime comes back as a Long in epoch
        // milliseconds.
        Map<String, Object> cloud = body("searchRecordFileFromCloud", "deviceSerial", "D10001", "cameraNo", 1,
                "startTime", millis("2024-05-01T08:10:00+08:00"), "endTime", millis("2024-05-01T09:00:00+08:00"));
        List<Map<String, Object>> files = (List<Map<String, Object>>) cloud.get("body");
        assertEquals(1, files.size());
        assertEquals("c-0800", files.get(0).get("fileId"));
        assertEquals(Long.parseLong(millis("2024-05-01T08:00:00+08:00")), files.get(0).get("startTime"));

        // The device search from 08:30 to 12:01 finds two recordings.
        Map<String, Object> device = body("searchRecordFileFromDevice", "deviceSerial", "D10001", "cameraNo", 1,
                "startTime", millis("2024-05-01T08:30:00+08:00"), "endTime", millis("2024-05-01T12:01:00+08:00"));
        assertEquals(2, ((List<?>) device.get("body")).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refusalsComeBackAsErrorBodies() throws Exception {
        Map<String, Object> unknown = body("getDeviceInfo", "deviceSerial", "NOPE");
        assertEquals(true, unknown.get("isError"));
        assertEquals(404, ((Map<String, Object>) unknown.get("body")).get("errorCode"));

        // Device recordings need the device online; D10002 is offline.
        Map<String, Object> offline = body("searchRecordFileFromDevice", "deviceSerial", "D10002", "cameraNo", 1,
                "startTime", millis("2024-05-01T09:00:00+08:00"), "endTime", millis("2024-05-01T10:00:00+08:00"));
        assertEquals(410, ((Map<String, Object>) offline.get("body")).get("errorCode"));

        // initLib is called again with a stale token. Its own answer is not checked; the next call
        // is refused with 401 in the body.
        call("initLib", "appKey", "app-logistics", "accessToken", "stale");
        Map<String, Object> token = body("getDeviceInfo", "deviceSerial", "D10001");
        assertEquals(401, ((Map<String, Object>) token.get("body")).get("errorCode"));

        // An app key the backend does not know makes initLib fail, and the failure is reported
        // through the answer's message.
        DartExecutor.Answer badApp = call("initLib", "appKey", "other-app", "accessToken", "token-logistics");
        assertEquals("initLib failed", badApp.getMessage());

        assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("release").getKind());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void setsVideoLevelsAndPtzTheDeviceOffers() throws Exception {
        // Level 3 is refused; the camera currently reports level 2.
        assertEquals("setVideoLevel failed",
                call("setVideoLevel", "deviceSerial", "D10001", "cameraNo", 1, "videoLevel", 3).getMessage());
        try {
            assertEquals(DartExecutor.Answer.Kind.SUCCESS,
                    call("setVideoLevel", "deviceSerial", "D10001", "cameraNo", 1, "videoLevel", 1).getKind());
            Map<String, Object> info = (Map<String, Object>) body("getDeviceInfo", "deviceSerial", "D10001").get("body");
            assertEquals(1, ((List<Map<String, Object>>) info.get("cameraInfoList")).get(0).get("videoLevel"));
        } finally {
            // The level is set back to 2 even if an assertion fails, because the other tests
            // expect videoLevel 2.
            call("setVideoLevel", "deviceSerial", "D10001", "cameraNo", 1, "videoLevel", 2);
        }

        // Command 4 is zoom in, action 0 start: D10001 zooms, 7:D20001 only pans and tilts.
        assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("controlPTZ", "deviceSerial", "D10001", "cameraNo", 1,
                "command", 4, "action", 0, "speed", 1).getKind());
        assertEquals("controlPTZ failed", call("controlPTZ", "deviceSerial", "7:D20001", "cameraNo", 1,
                "command", 4, "action", 0, "speed", 1).getMessage());
        Map<String, Object> offline = body("controlPTZ", "deviceSerial", "D10002", "cameraNo", 1,
                "command", 0, "action", 0, "speed", 1);
        // Unlike getDeviceInfo, a refused controlPTZ puts errorCode at the top level of the
        // answer, not under body.
        assertEquals(410, offline.get("errorCode"));
    }
}
