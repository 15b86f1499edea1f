/*
 * Runs the analytics library end to end under Robolectric against a local AnalyticsServer. Events
 * are recorded into the anonymous or named table, and the push services upload them over each
 * manager's OkHttp client. The tests then read the tables and the server's received list to see
 * the outcome. The managers, DAOs and push services are singletons that outlive a single test, so
 * tearDown stops pushes and clears the anonymous config before stopping the server. Recording and
 * uploading run asynchronously, so await polls until a row appears, and settle waits for in-flight
 * HTTP calls and then drains the main looper, where replies post their callbacks.
 */
package com.hikvision.ym.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Build;
import android.os.Looper;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.util.CrashHandler;
import com.hikvision.logisticscloud.util.SpFlutterUtils;
import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.config.AnonEventConfig;
import com.hikvision.ym.analytics.consumer.AnonEventPushService;
import com.hikvision.ym.analytics.consumer.EventPushService;
import com.hikvision.ym.analytics.cst.EventApiCst;
import com.hikvision.ym.analytics.cst.EventErrorCode;
import com.hikvision.ym.analytics.cst.EventType;
import com.hikvision.ym.analytics.exception.EventException;
import com.hikvision.ym.analytics.producer.ClickEventAnalytics;
import com.hikvision.ym.analytics.producer.HAnonEventAnalytics;
import com.hikvision.ym.analytics.server.AnalyticsServer;
import com.hikvision.ym.analytics.storage.ColumnHelper;
import com.hikvision.ym.analytics.storage.DataOpenHelper;
import com.hikvision.ym.analytics.storage.dao.AnonEventAnalyticsDao;
import com.hikvision.ym.analytics.storage.dao.EventAnalyticsDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * These table names pick which DAO's database helper status queries, and they are also spliced
     * into the query text.
     */
    private static final String ANON = ColumnHelper.AnonEventInfoColumn.TABLE_NAME;
    private static final String NAMED = ColumnHelper.EventInfoColumn.TABLE_NAME;

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh server
     * with no client or token registrations carried over.
     */
    private final AnalyticsServer server = new AnalyticsServer();
    private GlobalApplication app;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = (GlobalApplication) RuntimeEnvironment.getApplication();
        // The base URL that start returns is what the tests pass to the managers' init calls.
        url = server.start();
    }

    @After
    public void tearDown() {
        // Pushes are cancelled before the server stops so that uploads begun in this test do not
        // leak into the next one.
        AnonEventAnalyticsManager.getInstance().cancelEventPush();
        EventAnalyticsManager.getInstance().cancelEventPush();
        // Without this reset, an upload limit set through setEventConfig would stay on the
        // singleton manager into later tests.
        AnonEventAnalyticsManager.getInstance().setEventConfig(null);
        server.stop();
    }

    @Test
    public void initConfigInstallsCrashHandlerAndAnonymousAnalytics() {
        // initConfig replaces the process-wide default handler, so the previous one is saved here
        // and restored in finally to keep CrashHandler out of later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // initConfig takes the analytics base URL from this preference key, as the BASE_URL
        // assertion below checks.
        SpFlutterUtils.putString("analyticsUrl", url);
        try {
            app.initConfig();
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        AnonEventAnalyticsManager manager = AnonEventAnalyticsManager.getInstance();
        assertTrue(manager.isHasInitSuccess());
        assertEquals(url, EventApiCst.BASE_URL);
        assertEquals("YOUR_CLIENT_CODE", manager.getClientCode());
        // initConfig installs its own config, whose upload limit is 20 rows per batch.
        assertEquals(20, manager.getEventConfig().getUploadLimit());
    }

    @Test
    public void anonymousEventsAreStoredUploadedAndKeptOnRefusal() throws Exception {
        AnonEventAnalyticsManager.getInstance().init(app, "anon-stored", url);
        assertTrue(HAnonEventAnalytics.getInstance().onEvent(app, "stored_a", EventType.CLICK,
                Collections.singletonMap("camera", "c7")));
        // onEvent stores the row asynchronously, so the test waits until the row exists with
        // status 0, meaning pending.
        await(() -> status(ANON, "stored_a") == 0);

        // The server does not know the client yet: its refusal puts the row back to pending.
        AnonEventPushService.getInstance().pushEvent();
        settle();
        assertEquals(0, status(ANON, "stored_a"));
        assertNull(received("stored_a"));

        server.addAnonClient("anon-stored");
        AnonEventPushService.getInstance().pushEvent();
        settle();
        // Status -1 means the row is gone: an accepted upload deletes it.
        assertEquals(-1, status(ANON, "stored_a"));
        AnalyticsServer.Received event = received("stored_a");
        // Anonymous uploads arrive on the anonymous path. The event map carries the type under ety
        // and extra fields under biz, and the env info includes the device model.
        assertEquals("anonymous", event.path);
        assertEquals("anon-stored", event.clientCode);
        assertEquals("click", event.event.get("ety"));
        assertEquals("c7", ((Map<?, ?>) event.event.get("biz")).get("camera"));
        assertEquals(Build.MODEL, event.envInfo.get("model"));

        // An instant event is sent at once and reports through the callback instead of waiting for
        // a push.
        Result result = new Result();
        HAnonEventAnalytics.getInstance().onInstantEvent(app, "stored_i", EventType.CLICK, null, result);
        settle();
        assertTrue(result.done);
        assertNull(result.error);
        assertEquals("anon-stored", received("stored_i").clientCode);
    }

    @Test
    public void namedEventsBindSendTheTokenRebindAndDropARefusedToken() throws Exception {
        // The token is registered before init so that init's bind request is accepted.
        server.addToken("named-bound", "tok-bound");
        Result init = new Result();
        EventAnalyticsManager manager = EventAnalyticsManager.getInstance();
        manager.init(app, "named-bound", url, "tok-bound", init);
        settle();
        assertTrue(init.done);
        assertNull(init.error);
        // Binding sends the device env info, which the server keeps per client.
        assertEquals(Build.MODEL, server.boundEnv("named-bound").get("model"));

        assertTrue(ClickEventAnalytics.getInstance().onEvent(app, "bound_a"));
        await(() -> status(NAMED, "bound_a") == 0);
        EventPushService.getInstance().pushEvent();
        settle();
        assertEquals(-1, status(NAMED, "bound_a"));
        // Named events are uploaded on the pickInfo path, not the anonymous one.
        assertEquals("pickInfo", received("bound_a").path);

        // The server lost the binding: code 101 keeps the row and binds again.
        server.unbind("named-bound");
        ClickEventAnalytics.getInstance().onEvent(app, "bound_b");
        await(() -> status(NAMED, "bound_b") == 0);
        EventPushService.getInstance().pushEvent();
        settle();
        // After code 101 the push binds again, but the refused row stays pending. It is only sent,
        // and so deleted, on the next push.
        assertNotNull(server.boundEnv("named-bound"));
        assertEquals(0, status(NAMED, "bound_b"));
        assertNull(received("bound_b"));
        EventPushService.getInstance().pushEvent();
        settle();
        assertEquals(-1, status(NAMED, "bound_b"));

        // An instant event meeting 101 binds and sends again.
        server.unbind("named-bound");
        Result instant = new Result();
        ClickEventAnalytics.getInstance().onInstantEvent(app, "bound_i", instant);
        settle();
        assertTrue(instant.done);
        assertNull(instant.error);
        assertEquals("named-bound", received("bound_i").clientCode);

        // A token the server never issued: 401 clears it and the row waits.
        manager.setBusinessToken("revoked");
        ClickEventAnalytics.getInstance().onEvent(app, "bound_c");
        await(() -> status(NAMED, "bound_c") == 0);
        EventPushService.getInstance().pushEvent();
        settle();
        assertNull(manager.getBusinessToken());
        assertEquals(0, status(NAMED, "bound_c"));
        Result refused = new Result();
        ClickEventAnalytics.getInstance().onInstantEvent(app, "bound_j", refused);
        // refused.error is read without settle: with the token cleared, the failure is reported
        // synchronously, before any request is made.
        assertEquals(EventErrorCode.BUSINESSTOKEN_IS_NULL.getCode(), refused.error.getCode());
    }

    @Test
    public void anErrorPageReplyPutsTheBatchesBackToPending() throws Exception {
        // addToken returns the server, so registrations can be chained.
        server.addToken("named-error", "tok-error").addAnonClient("anon-error");
        Result init = new Result();
        EventAnalyticsManager.getInstance().init(app, "named-error", url, "tok-error", init);
        settle();
        assertNull(init.error);
        // A base URL the server does not serve: it answers an HTML 404 page, for both managers.
        AnonEventAnalyticsManager.getInstance().init(app, "anon-error", url + "/gone");
        assertTrue(ClickEventAnalytics.getInstance().onEvent(app, "error_named"));
        assertTrue(HAnonEventAnalytics.getInstance().onEvent(app, "error_anon", EventType.CLICK));
        await(() -> status(NAMED, "error_named") == 0 && status(ANON, "error_anon") == 0);
        EventPushService.getInstance().pushEvent();
        AnonEventPushService.getInstance().pushEvent();
        settle();
        assertEquals(0, status(NAMED, "error_named"));
        assertEquals(0, status(ANON, "error_anon"));

        // Re-initialising with the served URL lets both pending rows, still at status 0 after the
        // refused attempt, upload on the next push.
        AnonEventAnalyticsManager.getInstance().init(app, "anon-error", url);
        EventPushService.getInstance().pushEvent();
        AnonEventPushService.getInstance().pushEvent();
        settle();
        assertEquals(-1, status(NAMED, "error_named"));
        assertEquals(-1, status(ANON, "error_anon"));
    }

    @Test
    public void whiteListSwitchesConfigAndDeviceIdGateEvents() throws Exception {
        server.addAnonClient("anon-white");
        HAnonEventAnalytics anon = HAnonEventAnalytics.getInstance();
        AnonEventAnalyticsManager manager = AnonEventAnalyticsManager.getInstance();
        manager.init(app, "anon-white", url);

        // While the whitelist is on, onEvent accepts only the listed codes and returns false for
        // any other code.
        manager.openWhiteListLimit(Arrays.asList("white_in"));
        assertFalse(anon.onEvent(app, "white_out", EventType.CLICK));
        assertTrue(anon.onEvent(app, "white_in", EventType.CLICK));
        manager.closeWhiteListLimit();
        // stop disables the anonymous tracker. onEvent then returns false, and an instant event
        // fails synchronously with ANON_EVENT_TRACKER_NOT_ENABLE.
        manager.stop();
        assertFalse(anon.onEvent(app, "white_out", EventType.CLICK));
        Result stopped = new Result();
        anon.onInstantEvent(app, "white_i", EventType.CLICK, null, stopped);
        assertEquals(EventErrorCode.ANON_EVENT_TRACKER_NOT_ENABLE.getCode(), stopped.error.getCode());
        manager.start();
        assertTrue(anon.onEvent(app, "white_late", EventType.ONLINE));
        await(() -> status(ANON, "white_in") == 0 && status(ANON, "white_late") == 0);
        // white_out was never stored, either under the whitelist or while stopped, so no row
        // exists.
        assertEquals(-1, status(ANON, "white_out"));

        // One row a batch, with the device id set after init; the other row waits.
        AnonEventConfig config = new AnonEventConfig();
        config.setUploadLimit(1);
        manager.setEventConfig(config);
        manager.setDeviceId("dev-white");
        AnonEventPushService.getInstance().pushEvent();
        settle();
        // With an upload limit of 1, one push sends exactly one of the two pending rows.
        assertEquals(1, server.received().size());
        assertEquals("dev-white", server.received().get(0).envInfo.get("deviceId"));
        // One row is deleted (-1) and the other still pending (0), so the statuses sum to -1
        // whichever row was sent.
        assertEquals(-1, status(ANON, "white_in") + status(ANON, "white_late"));

        // A named init the server refuses leaves the named calls shut.
        Result init = new Result();
        EventAnalyticsManager named = EventAnalyticsManager.getInstance();
        // The token "wrong" is not registered on the server, so init fails with
        // BUSINESSTOKEN_IS_NULL and the manager stays uninitialised.
        named.init(app, "named-white", url, "wrong", init);
        settle();
        assertEquals(EventErrorCode.BUSINESSTOKEN_IS_NULL.getCode(), init.error.getCode());
        assertFalse(named.isHasInitSuccess());
        assertFalse(ClickEventAnalytics.getInstance().onEvent(app, "white_n"));
        Result uninit = new Result();
        ClickEventAnalytics.getInstance().onInstantEvent(app, "white_n", uninit);
        assertEquals(EventErrorCode.UNINITIALIZED_SUCCESSFULLY.getCode(), uninit.error.getCode());
        // setDeviceId returns false while the named manager has not initialised successfully.
        assertFalse(named.setDeviceId("dev-white"));
    }

    /**
     * Records a callback's outcome. Both paths set done, so a test can check done and then error.
     * The fields are volatile so a write made on another thread is seen by the test thread.
     */
    private static final class Result implements EventCallback {
        volatile boolean done;
        volatile EventException error;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onFailure(EventException exception) {
            error = exception;
            done = true;
        }
    }

    /**
     * Returns the first upload whose event code (lc) matches, or null; tests use null to assert
     * that nothing was sent.
     */
    private AnalyticsServer.Received received(String code) {
        for (AnalyticsServer.Received r : server.received()) {
            if (code.equals(r.event.get("lc"))) {
                return r;
            }
        }
        return null;
    }

    /** The status of the row with this event code, or -1 when there is none. */
    private static int status(String table, String code) {
        // Each table is read through the helper of the DAO that owns it.
        DataOpenHelper db = table.equals(ANON) ? AnonEventAnalyticsDao.getInstance().getDataOpenHelper()
                : EventAnalyticsDao.getInstance().getDataOpenHelper();
        try (Cursor cursor = db.rawQuery("select _status from " + table + " where _event_code = ?",
                new String[]{code})) {
            // Only the first matching row is read, so a duplicate event code would report just one
            // status.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /** Waits until no upload is in flight and the main looper has run what the replies posted. */
    private static void settle() throws InterruptedException {
        // A single 10-second deadline covers both loops.
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            // Waits until neither manager's dispatcher has a running or queued call.
            while (calls(AnonEventAnalyticsManager.getInstance().getOkHttpClient())
                    + calls(EventAnalyticsManager.getInstance().getOkHttpClient()) > 0) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                Thread.sleep(5);
            }
            // Idling the looper runs reply callbacks, and these can start new calls, such as a
            // rebind followed by a re-send. The outer loop therefore repeats until nothing is in
            // flight after idling.
            shadowOf(Looper.getMainLooper()).idle();
        } while (calls(AnonEventAnalyticsManager.getInstance().getOkHttpClient())
                + calls(EventAnalyticsManager.getInstance().getOkHttpClient()) > 0);
    }

    private static int calls(OkHttpClient client) {
        // A null client, before its manager has been initialised, counts as no calls.
        return client == null ? 0 : client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The looper is idled on every round so that work posted to the main thread can make
        // progress while the test waits.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
