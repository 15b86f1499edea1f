/*
 * Drives the video HTTP calls against the shared backend server: PlayTask's preview chain, the
 * heartbeat and teardown of a connection, the server's refusals, playback queries and PTZ cookies.
 * Before each test, the stored server URL, session and scheme point the app at that server. The
 * play() and startPlayback() helpers are shared. The client token that play leaves on
 * GlobalApplication is what later calls and server.connection() look up. PlayTask reports through
 * a callback, so play hands its first event over through a blocking queue.
 */
package com.hikvision.logisticscloud.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.google.gson.Gson;
import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.bean.MonitoringPoint;
import com.hikvision.logisticscloud.http.bean.QueryVrmBean;
import com.hikvision.logisticscloud.http.bean.RequestException;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.RSAUtils;
import com.hikvision.logisticscloud.util.SpFlutterUtils;
import com.hikvision.logisticscloud.util.TimerUtil;
import com.hikvision.logisticscloud.video.HeartLiveTool;
import com.hikvision.logisticscloud.video.live.PlayTask;
import com.hikvision.logisticscloud.video.ptzview.PtzApi;
import com.hikvision.logisticscloud.video.ptzview.PtzControlBean;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.backend.BackendData;
import server.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {
    /**
     * These bound the one day that playback is asked for; every returned record must overlap it.
     */
    private static final String DAY_START = "2024-05-01 00:00:00";
    private static final String DAY_END = "2024-05-01 23:59:59";
    private BackendServer server;

    @Before
    public void pointAppAtBackend() throws Exception {
        server = BackendServer.shared();
        // The preferences are written before each test, which undoes tests that change them, such
        // as the session swap and the PTZ server URL.
        SpFlutterUtils.putString("serverUrl", server.getUrl());
        SpFlutterUtils.putString("session", "session-1");
        SpFlutterUtils.putString("scheme", "https");
    }

    @Test
    public void playTaskGivesEachPointTheVideoInfoTheServerHolds() throws Exception {
        // Each point the server holds is played in turn. Code 10015 is what a successful play
        // answers here, and its result, turned back into JSON, must equal the server's stored
        // video info. The server must then list the client's connection in the preview state.
        for (BackendData.Point point : server.getData().points) {
            Object[] event = play(point.cameraId);
            assertEquals(10015, event[0]);
            assertEquals(point.videoInfo, new Gson().toJsonTree(event[1]));
            String clientToken = GlobalApplication.getInstance().getClientToken();
            assertEquals("preview", server.connection(clientToken).state);
        }
    }

    @Test
    public void heartbeatKeepsTheConnectionAndDestroyEndsIt() throws Exception {
        assertEquals(10015, play("808-1")[0]);
        String clientToken = GlobalApplication.getInstance().getClientToken();
        // The lifeTime is stored before startKeepLive is called. The loop polls every 50 ms until
        // the server has counted two heartbeats or 10 s pass, and the assert then tells a timeout
        // from success.
        SpFlutterUtils.putLong("lifeTime", 3);
        HeartLiveTool.getInstance().startKeepLive();
        BackendServer.Connection connection = server.connection(clientToken);
        long deadline = System.currentTimeMillis() + 10000;
        while (connection.heartbeats < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(connection.heartbeats >= 2);

        HeartLiveTool.getInstance().destroyConnection();
        // Both waits share one deadline, so teardown gets only what the heartbeat wait left of the
        // ten seconds. A null connection means the server has dropped it.
        while (server.connection(clientToken) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertNull(server.connection(clientToken));
    }

    @Test
    public void refusalsReachTheCallerWithTheServersMessage() throws Exception {
        // An unknown session makes play answer code 10014 with the server's message as its result.
        // The session is restored before the unknown-camera case so that only the camera is wrong
        // there.
        SpFlutterUtils.putString("session", "session-9");
        Object[] event = play("808-1");
        assertEquals(10014, event[0]);
        assertEquals("session not exist", event[1]);
        SpFlutterUtils.putString("session", "session-1");
        assertEquals("camera not exist", play("no-such-camera")[1]);

        // establishConnection reports a refusal as false, while destroyConnection throws
        // RequestException carrying the server's message. fail() catches a call that returns
        // normally.
        assertFalse(VideoService.establishConnection("https", "no-such-token", "808-1"));
        try {
            VideoService.destroyConnection("no-such-client-token");
            fail();
        } catch (RequestException e) {
            assertEquals("connection not exist", e.getMessage());
        }
    }

    @Test
    public void playbackGivesTheRecordsOfTheAskedDayOnly() throws Exception {
        // Playback needs the client token that play leaves behind, so a play comes first.
        play("808-1");
        List<QueryVrmBean.BackPlayItem> items = startPlayback().getQueryVrm().getHatcResult();
        // The point yields two records overlapping the asked day. Plain string comparison works
        // because the format is fixed width and ordered from year down to second. Each start time
        // must also survive TimerUtil parsing and re-formatting unchanged.
        assertEquals(2, items.size());
        for (QueryVrmBean.BackPlayItem item : items) {
            assertTrue(item.getStartTime().compareTo(DAY_END) < 0 && item.getEndTime().compareTo(DAY_START) > 0);
            assertEquals(item.getStartTime(),
                    TimerUtil.getTimeByDate(TimerUtil.getCalendarByStrDate(item.getStartTime()).getTime()));
        }
        // The second record's times go into the URL form-encoded, with a space as + and a colon as
        // %3A.
        QueryVrmBean.BackPlayItem item = items.get(1);
        assertEquals("rtsp://127.0.0.1/808-1/playback?begin=2024-05-01+06%3A00%3A00&end=2024-05-01+06%3A20%3A00",
                VideoService.getNPCPlayBackUrl(GlobalApplication.getInstance().getClientToken(),
                        item.getStartTime(), item.getEndTime(), item.getFileSize()));

        // The other point answers with an XML VRM result instead. It must contain exactly one
        // BeginTime, which getCalendarByStrDate2 parses to the same instant as 14:00:00 on the
        // asked day and which getCalendarByStrDate rejects with null.
        play("ehome-1");
        Matcher begin = Pattern.compile("<BeginTime>([^<]*)</BeginTime>")
                .matcher(startPlayback().getQueryVrm().getVrmResult());
        assertTrue(begin.find());
        String vrmTime = begin.group(1);
        assertFalse(begin.find());
        assertEquals(TimerUtil.getCalendarByStrDate("2024-05-01 14:00:00").getTimeInMillis(),
                TimerUtil.getCalendarByStrDate2(vrmTime).getTimeInMillis());
        assertNull(TimerUtil.getCalendarByStrDate(vrmTime));
    }

    @Test
    public void ptzCallsSendBackTheSessionCookieTheServerSet() throws Exception {
        List<String> cookies = new ArrayList<>();
        // An HTTP server on a free port records each request's Cookie header, a missing one as the
        // string "null", and every response sets a JSESSIONID cookie.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s-1; Path=/");
            byte[] body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            SpFlutterUtils.putString("serverUrl", "http://127.0.0.1:" + web.getAddress().getPort());
            // clearInstance makes RetrofitFactory build a new client for the new URL. The cookies
            // list then shows that the first PTZ call sends none and the second sends back the
            // cookie set by the first.
            RetrofitFactory.clearInstance();
            PtzApi api = RetrofitFactory.getInstance().create(PtzApi.class);
            api.startPtz(new PtzControlBean()).execute();
            api.stopPtz(new PtzControlBean()).execute();
            assertEquals(Arrays.asList("null", "JSESSIONID=s-1"), cookies);
        } finally {
            // The backend URL and a fresh factory are restored even when an assert fails, so later
            // tests reach the backend again.
            web.stop(0);
            SpFlutterUtils.putString("serverUrl", server.getUrl());
            RetrofitFactory.clearInstance();
        }
    }

    /** PlayTask's chain for the point; answers its first event as {code, result}. */
    private Object[] play(String cameraId) throws InterruptedException {
        // Only the camera id is set on the point.
        MonitoringPoint point = new MonitoringPoint();
        point.setCameraId(cameraId);
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        new PlayTask(1, point, (timeId, code, result) -> events.add(new Object[]{code, result}))
                .startWorkForPlay();
        // poll gives null if no event arrives within 20 s, which makes a caller's event[0] throw.
        return events.poll(20, TimeUnit.SECONDS);
    }

    private VideoInfo startPlayback() throws Exception {
        // A fresh 2048-bit pair is made per call. The public modulus and exponent go as Base64 of
        // their two's-complement bytes, and the private key is handed to startPlayback along with
        // the token and the day bounds.
        KeyPair keys = RSAUtils.generateRSAKeyPair(2048);
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        return VideoService.startPlayback(GlobalApplication.getInstance().getClientToken(),
                Base64.encodeToString(publicKey.getModulus().toByteArray(), Base64.NO_WRAP),
                Base64.encodeToString(publicKey.getPublicExponent().toByteArray(), Base64.NO_WRAP),
                DAY_START, DAY_END, keys.getPrivate());
    }
}
