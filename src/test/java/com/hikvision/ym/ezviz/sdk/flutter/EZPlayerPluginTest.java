/*
 * Calls the plugin's player channel. initPlayer returns a texture id, every later call carries
 * that id, and the player's state changes come back as maps on an event channel named after it.
 * The tests cover live play with capture, recording and talk, and failures from a wrong verify
 * code or a device without talk. They also cover calls made before anyone listens or after
 * release, and playback of cloud and device files with pause, seek, rate change and the end of the
 * file. The sink fills events and the event method drains it; each match is removed, so waiting
 * for the same name again needs a new event.
 */
package com.hikvision.ym.ezviz.sdk.flutter;

import static com.hikvision.logisticscloud.TestApp.map;
import static com.hikvision.ym.ezviz.sdk.flutter.EZOpenSDKPluginTest.millis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

@RunWith(RobolectricTestRunner.class)
public class EZPlayerPluginTest {
    private static final String CHANNEL = "hik:ym:flutter:ezviz@EZPlayer";
    private DartExecutor dart;
    /**
     * The sink may add from another thread while event iterates, so the list is synchronized, and
     * event also holds its lock while iterating.
     */
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    private int textureId;

    @Before
    public void attach() throws Exception {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new EZVIZSdkFlutterPlugin());
        dart = engine.getDartExecutor();
        // initLib on the SDK channel runs first, with the key and token the backend accepts,
        // before any player call.
        EZOpenSDKPluginTest.answer(dart, "hik:ym:flutter:ezviz@EZOpenSDK", "initLib",
                map("appKey", "app-logistics", "accessToken", "token-logistics"));
    }

    /** initPlayer, then listen on the player's event channel as Dart does. */
    @SuppressWarnings("unchecked")
    private void player(String serial, String verifyCode) throws Exception {
        // The id comes back as a Long and is narrowed to int, since it forms part of the event
        // channel name.
        textureId = ((Long) call("initPlayer", "deviceSerial", serial, "channelNo", 1, "verifyCode", verifyCode)
                .getValue()).intValue();
        dart.listen("hik.ym.flutter:player@" + textureId, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add((Map<String, Object>) event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void endOfStream() {
            }
        });
        // This is read without waiting: listening delivers the initialized event before listen
        // returns.
        assertEquals("initialized", events.get(0).get("event"));
    }

    private DartExecutor.Answer call(String method, Object... pairs) throws InterruptedException {
        // textureId is put in front of the caller's pairs, so each player call names its texture.
        Object[] all = new Object[pairs.length + 2];
        all[0] = "textureId";
        all[1] = textureId;
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        return EZOpenSDKPluginTest.answer(dart, CHANNEL, method, map(all));
    }

    /** Runs the main looper until an event of that name arrives. */
    private Map<String, Object> event(String name) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, idling the looper before each look.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (Map<String, Object> event : events) {
                    if (name.equals(event.get("event"))) {
                        // Removing inside the loop is safe because the method returns straight
                        // away.
                        events.remove(event);
                        return event;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + events);
    }

    private static byte[] head(String path, int length) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            byte[] bytes = new byte[length];
            // A single read must fill the whole buffer; a short read fails the test.
            assertEquals(length, in.read(bytes));
            return bytes;
        }
    }

    @Test
    public void livePlayCapturesRecordsAndTalks() throws Exception {
        player("D10001", "ABCDEF");
        assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("startRealPlay").getKind());
        event("onPlaySuccess");
        Map<String, Object> size = event("onSizeChanged");
        assertEquals(1280, size.get("width"));
        assertEquals(720, size.get("height"));
        // During live play, the OSD time tracks the wall clock within five seconds.
        assertTrue(Math.abs(System.currentTimeMillis() - (Long) call("getOSDTime").getValue()) < 5000);

        String picture = (String) call("capture").getValue();
        // The captured picture must begin with the JPEG start-of-image marker.
        byte[] jpeg = head(picture, 2);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("startRecord").getKind());
        // The short pause gives the recording time to write data before it stops.
        Thread.sleep(50);
        String video = (String) call("stopRecord").getValue();
        assertTrue(new File(video).length() > 0);
        // The recording begins with a 15-byte text header that names the device serial.
        assertEquals("EZRECORD D10001", new String(head(video, 15), "UTF-8"));

        assertEquals(true, call("startVoiceTalk").getValue());
        event("onTalkSuccess");
        // This method's parameters are nested inside an argument map.
        assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("setHalfDuplexTalkStatus", "argument", map("isTalking", true)).getKind());
        assertEquals(true, call("stopVoiceTalk").getValue());
        event("onTalkStop");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aWrongVerifyCodeOrATalklessDeviceFails() throws Exception {
        player("D10001", "WRONG");
        call("startRealPlay");
        assertEquals(412, ((Map<String, Object>) event("onPlayError").get("error")).get("errorCode"));

        // A second initPlayer gives a new texture id and event channel; events left from the first
        // player stay in the list but do not match the names awaited.
        player("D10002", null);
        call("startVoiceTalk");
        assertEquals(410, ((Map<String, Object>) event("onTalkFailed").get("error")).get("errorCode"));
    }

    @Test
    public void everyCallIsAnsweredAndARestartKeepsItsPlayer() throws Exception {
        // Until Dart listens, the texture has no player: talk and capture calls fail.
        textureId = ((Long) call("initPlayer", "deviceSerial", "D10001", "channelNo", 1).getValue()).intValue();
        // The texture exists, but no player is attached until Dart listens, so these calls answer
        // with an error.
        assertEquals(DartExecutor.Answer.Kind.ERROR, call("startVoiceTalk").getKind());
        assertEquals(DartExecutor.Answer.Kind.ERROR, call("capture").getKind());

        player("D10001", "ABCDEF");
        // Three start and stop cycles on the same texture must each reach onPlaySuccess, showing
        // that restarting reuses the player.
        for (int i = 0; i < 3; i++) {
            call("startRealPlay");
            event("onPlaySuccess");
            call("stopRealPlay");
        }
        call("startRealPlay");
        event("onPlaySuccess");
        // Waits so the OSD time has moved past zero.
        Thread.sleep(100);
        assertTrue((Long) call("getOSDTime").getValue() > 0);

        // A stopped player has nothing to capture; a released one is gone.
        call("stopRealPlay");
        assertEquals(DartExecutor.Answer.Kind.ERROR, call("capture").getKind());
        assertEquals(DartExecutor.Answer.Kind.SUCCESS, call("release").getKind());
        assertEquals(DartExecutor.Answer.Kind.ERROR, call("stopVoiceTalk").getKind());
    }

    /**
     * Builds the playback record startPlayback expects: file type 1 is used for cloud files here
     * and 0 for device files, times are epoch-millisecond strings, and the remaining fields are
     * fixed.
     */
    private Map<String, Object> file(int fileType, String fileId, String start, String stop) {
        return map("fileType", fileType, "fileId", fileId, "startTime", millis(start), "stopTime", millis(stop),
                "checksum", "a1b2", "downloadPath", "record/" + fileId, "videoType", 1, "storageVersion", 2);
    }

    @Test
    public void playsBackSeeksAndFinishes() throws Exception {
        player("D10001", "ABCDEF");
        String stop = "2024-05-01T08:30:00+08:00";
        call("startPlayback", "argument", file(1, "c-0800", "2024-05-01T08:00:00+08:00", stop));
        // Playback codes have no name in the plugin and reach Dart as onUnknown: 205 is success.
        assertEquals(205, ((Map<?, ?>) event("onUnknown").get("body")).get("code"));

        call("pausePlayback");
        call("seekPlayback", "argument", map("offsetTime", millis("2024-05-01T08:10:00+08:00")));
        // When seeking while paused, the OSD time lands exactly on the seek target.
        assertEquals(Long.parseLong(millis("2024-05-01T08:10:00+08:00")), call("getOSDTime").getValue());

        // Rate 9 is 32x: two seconds before the end it finishes (201) within a tenth of a second.
        assertEquals(true, call("setPlaybackRate", "argument", map("rate", 9, "mode", 0)).getValue());
        // The offset is the stop time minus 2000 ms, sent as an epoch-millisecond string.
        call("seekPlayback", "argument", map("offsetTime", String.valueOf(Long.parseLong(millis(stop)) - 2000)));
        call("resumePlayback");
        assertEquals(201, ((Map<?, ?>) event("onUnknown").get("body")).get("code"));
        // Once playback finishes, the OSD time reads exactly the file's stop time.
        assertEquals(Long.parseLong(millis(stop)), call("getOSDTime").getValue());

        // A cloud file the camera does not have fails (206); device files of an offline device
        // cannot be reached (208).
        call("startPlayback", "argument", file(1, "c-none", "2024-05-01T08:00:00+08:00", stop));
        assertEquals(206, ((Map<?, ?>) event("onUnknown").get("body")).get("code"));
        player("D10002", null);
        call("startPlayback", "argument", file(0, "", "2024-05-01T09:00:00+08:00", "2024-05-01T10:00:00+08:00"));
        assertEquals(208, ((Map<?, ?>) event("onUnknown").get("body")).get("code"));
    }
}
