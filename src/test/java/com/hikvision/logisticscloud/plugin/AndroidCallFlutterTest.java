/*
 * Checks what the native side sends to Dart. With MainActivity set up, the video, permission and
 * scan helpers each put a message on the engine's Dart executor, and the test reads these back in
 * send order from getOutgoing. A handler on the permission channel answers the permission queries,
 * so the callbacks' results can be checked too.
 */
package com.hikvision.logisticscloud.plugin;

import static org.junit.Assert.assertEquals;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.ui.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidCallFlutterTest {

    @Test
    public void videoPermissionAndScanCallsReachDart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // The client token is set first because showPtz copies it into its arguments under
        // ClientToken.
        GlobalApplication.getInstance().setClientToken("client-1");
        // Dart grants the album (3) and refuses the rest.
        dart.setDartHandler("com.hikvision.channel.permission", new DartExecutor.DartHandler() {
            @Override
            public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
                // The message is compared by equals against the boxed constant, so only an integer
                // equal to PERMISSION_PICTURE gets true.
                reply.reply(Integer.valueOf(AndroidCallFlutterVideo.PERMISSION_PICTURE).equals(message));
            }
        });

        AndroidCallFlutterVideo video = AndroidCallFlutterVideo.getInstance();
        video.showTopAndBottom(false);
        video.showPtz(true, "ezviz-1", "2");
        video.changeBackViewSize(true);
        List<Boolean> answers = new ArrayList<>();
        video.checkPermission(AndroidCallFlutterVideo.PERMISSION_PICTURE, answers::add);
        video.checkPermission(AndroidCallFlutterVideo.PERMISSION_VOICE, answers::add);
        AndroidCallFlutterForScan.getInstance().onScanSuccess("D10001", "ABCDEF", "raw text");

        // Entries follow send order: 0 to 2 are the three video calls, 3 is the picture check and
        // 5 is the scan, which leaves 4 for the voice check.
        List<DartExecutor.Outgoing> sent = dart.getOutgoing();
        assertEquals("com.hikvision.channel.video invoke showTopAndBottom: false", sent.get(0).toString());
        Map<String, Object> ptz = new HashMap<>();
        ptz.put("isShow", true);
        ptz.put("cameraId", "ezviz-1");
        ptz.put("channelNo", "2");
        ptz.put("ClientToken", "client-1");
        assertEquals("showPtz", sent.get(1).method);
        assertEquals(ptz, sent.get(1).arguments);
        // isPtzShow follows the last showPtz call.
        assertEquals(true, video.isPtzShow());
        assertEquals("com.hikvision.channel.videoBackPlay invoke changeBackViewSize: true", sent.get(2).toString());
        assertEquals("com.hikvision.channel.permission message: 3", sent.get(3).toString());
        // Both callbacks have run by the time of this assert, with their answers in call order.
        assertEquals(List.of(true, false), answers);
        Map<String, String> scan = new HashMap<>();
        scan.put("devcode", "D10001");
        scan.put("verifyCode", "ABCDEF");
        // The scan arguments hold only the device code and the verify code; the raw text passed to
        // onScanSuccess is not sent.
        assertEquals("com.hikvision.channel.android_scan", sent.get(5).channel);
        assertEquals("onScanSuccess", sent.get(5).method);
        assertEquals(scan, sent.get(5).arguments);
        // The activity is taken through pause, stop and destroy so that it does not stay alive
        // into later tests.
        controller.pause().stop().destroy();
    }
}
