package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.hikvision.logisticscloud.ui.MainActivity;
import com.hikvision.logisticscloud.util.SpFlutterUtils;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.hikvision.ym.analytics.server.AnalyticsServer;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import server.backend.BackendServer;

/**
 * Starts the app under Robolectric as a user starts it, with the backend and analytics servers on
 * 127.0.0.1, and plays the Dart side from the actions file named by the system property
 * "actions" (one action a line, see README). Prints every answer and everything native code sends
 * to Dart. Plays the phone too: storage is mounted, permission requests are answered, requested
 * orientations turn the screen, and toasts and started activities are printed. main runs
 * JUnitCore on this class (named so that surefire does not take it for a test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final long STEP_MILLIS = 10;
    /** How many words each action has; its last word is the rest of the line (JSON). */
    private static final Map<String, Integer> WORDS = new HashMap<>();

    static {
        WORDS.put("call", 4);
        WORDS.put("send", 3);
        WORDS.put("listen", 3);
        WORDS.put("answer", 4);
        WORDS.put("view", 4);
        WORDS.put("tap", 4);
        WORDS.put("drag", 5);
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Players and PTZ views leave threads running: end the process here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;
    private final Map<Integer, View> views = new HashMap<>();
    /** channel -> method (or "*") -> what Dart answers */
    private final Map<String, Map<String, Object>> answers = new ConcurrentHashMap<>();
    private final Map<String, DartExecutor.Answer> waiting = new LinkedHashMap<>();
    private DartExecutor.Outgoing lastShown;
    /** What the user answers the app's permission requests. */
    private boolean allow = true;
    private int turnedTo = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("actions")));
        // Before anything loads VideoService, which reads the backend URL once.
        SpFlutterUtils.putString("serverUrl", BackendServer.shared().getUrl());
        SpFlutterUtils.putString("analyticsUrl",
                new AnalyticsServer().addAnonClient("YOUR_CLIENT_CODE").start());
        // A phone's storage: mounted, 4 GB free, and the app's root (relative "sdcard") there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        new File(UtilSDCard.getAppPath()).getParentFile().mkdirs();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        System.out.println("started " + activity.getClass().getSimpleName() + ", backend "
                + SpFlutterUtils.getString("serverUrl", "") + ", analytics "
                + SpFlutterUtils.getString("analyticsUrl", ""));
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String verb = line.split("\\s+", 2)[0];
            act(line.split("\\s+", WORDS.getOrDefault(verb, 2)), line);
            pass(0);
        }
        for (Map.Entry<String, DartExecutor.Answer> entry : waiting.entrySet()) {
            System.out.println("< " + entry.getKey() + ": no answer");
        }
    }

    private void act(String[] word, String line) throws Exception {
        switch (word[0]) {
            case "call":
                answered(line, dart.invokeNative(word[1], word[2], json(word, 3)));
                break;
            case "send":
                answered(line, dart.sendNative(word[1], json(word, 2)));
                break;
            case "listen":
                String channel = word[1];
                answered(line, dart.listen(channel, json(word, 2), new EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {
                        System.out.println("event " + channel + ": " + event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println("event " + channel + ": error " + errorCode + " " + errorMessage);
                    }

                    @Override
                    public void endOfStream() {
                        System.out.println("event " + channel + ": end");
                    }
                }));
                break;
            case "answer":
                answers.computeIfAbsent(word[1], c -> new ConcurrentHashMap<>()).put(word[2], json(word, 3));
                dart.setDartHandler(word[1], dartSide(answers.get(word[1])));
                break;
            case "view":
                PlatformViewFactory factory = activity.getFlutterEngine().getPlatformViewsController()
                        .getRegistry().getFactory(word[1]);
                int id = Integer.parseInt(word[2]);
                View view = factory.create(activity, id, json(word, 3)).getView();
                if (view.getParent() == null) {
                    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
                }
                views.put(id, view);
                showNew();
                System.out.println("< " + view.getClass().getSimpleName());
                break;
            case "tap":
                View target = find(word[1], word[2]);
                boolean tapped = target != null;
                // with UNTIL: again until a view shows that text (the month title), at most 1000 times
                for (int times = 0; tapped && (times == 0 || word.length > 3 && times < 1000
                        && withText(views.get(Integer.parseInt(word[1])), word[3]) == null); times++) {
                    tapped = target.getParent() instanceof AdapterView
                            ? tapItem((AdapterView<?>) target.getParent(), target) : target.performClick();
                    showNew();
                }
                System.out.println(target == null ? "< no such view" : "< tapped " + tapped);
                break;
            case "drag":
                View dragged = find(word[1], word[2]);
                if (dragged != null) {
                    drag(views.get(Integer.parseInt(word[1])), dragged,
                            Float.parseFloat(word[3]), Float.parseFloat(word[4]));
                }
                System.out.println(dragged == null ? "< no such view" : "< dragged");
                break;
            case "permissions":
                allow = word[1].equals("allow");
                break;
            case "wait":
                pass(Long.parseLong(word[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
    }

    /** The view with id name inside platform view id or, when no id has that name, a shown view with that text. */
    private View find(String id, String name) {
        View root = views.get(Integer.parseInt(id));
        // getIdentifier takes a number for an id itself: a number is a text (a calendar day).
        int res = name.matches("\\d+") ? 0
                : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return res != 0 ? root.findViewById(res) : withText(root, name);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap on a list's or grid's item (a calendar day) is an item click. */
    private static boolean tapItem(AdapterView<?> list, View item) {
        int position = list.getPositionForView(item);
        return list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    /**
     * A finger on the view's centre moves by dx, dy in ten steps, rests and lifts: real MotionEvents
     * sent to the platform view root, which hands them down as a phone's window does.
     */
    private void drag(View root, View view, float dx, float dy) throws InterruptedException {
        int[] at = new int[2];
        int[] from = new int[2];
        view.getLocationInWindow(at);
        root.getLocationInWindow(from);
        float x = at[0] - from[0] + view.getWidth() / 2f;
        float y = at[1] - from[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            pass(30);
            touch(root, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        pass(500);
        touch(root, down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The phone's part after each step: prints new toasts and started activities, answers the
     * system's permission dialog as the user chose and turns the screen to a newly requested
     * orientation.
     */
    private void phone() {
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) { // a toast's text is its shadow's field
            System.out.println("toast " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
        }
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                answerPermissions(started);
            } else {
                System.out.println("started " + (started.getAction() != null ? started.getAction()
                        : started.getComponent()) + (started.getData() != null ? " " + started.getData() : ""));
            }
        }
        int requested = activity.getRequestedOrientation();
        if (requested != turnedTo) {
            turnedTo = requested;
            String turn = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "land"
                    : requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "port" : null;
            if (turn != null) {
                RuntimeEnvironment.setQualifiers("+" + turn);
                controller.configurationChange();
                System.out.println("screen turned " + (turn.equals("land") ? "landscape" : "portrait"));
            }
        }
    }

    /** The user's answer in the permission dialog, delivered to the activity as the system does. */
    private void answerPermissions(Intent dialog) {
        String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(asked);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(asked);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        System.out.println("permissions " + Arrays.toString(asked) + (allow ? " allowed" : " denied"));
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Dart's part on a channel: answers a call by its method (or "*") and a message by "*". */
    private static DartExecutor.DartHandler dartSide(Map<String, Object> byMethod) {
        return new DartExecutor.DartHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                String key = byMethod.containsKey(call.method) ? call.method : "*";
                if (byMethod.containsKey(key)) {
                    result.success(byMethod.get(key));
                } else {
                    result.notImplemented();
                }
            }

            @Override
            public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
                reply.reply(byMethod.get("*"));
            }
        };
    }

    /** Prints the answer after what native code sent to Dart while making it. */
    private void answered(String line, DartExecutor.Answer answer) {
        showNew();
        if (answer.isAnswered()) {
            System.out.println("< " + answer);
        } else {
            waiting.put(line, answer);
        }
    }

    /** Lets millis pass on the main looper and the worker threads, printing what comes. */
    private void pass(long millis) throws InterruptedException {
        long passed = 0;
        do {
            long step = Math.min(STEP_MILLIS, millis - passed);
            if (step > 0) {
                Thread.sleep(step);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            passed += step;
            showNew();
        } while (passed < millis);
    }

    private void showNew() {
        phone();
        List<DartExecutor.Outgoing> all = dart.getOutgoing();
        int from = 0;
        for (int i = all.size() - 1; i >= 0 && lastShown != null; i--) {
            if (all.get(i) == lastShown) {
                from = i + 1;
                break;
            }
        }
        for (DartExecutor.Outgoing out : all.subList(from, all.size())) {
            Map<String, Object> byMethod = answers.get(out.channel);
            String key = byMethod == null ? null
                    : out.method != null && byMethod.containsKey(out.method) ? out.method : "*";
            System.out.println("to Dart " + out + (key != null && byMethod.containsKey(key)
                    ? ", Dart answers " + byMethod.get(key) : ""));
            lastShown = out;
        }
        for (Iterator<Map.Entry<String, DartExecutor.Answer>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DartExecutor.Answer> entry = it.next();
            if (entry.getValue().isAnswered()) {
                System.out.println("< " + entry.getKey() + ": " + entry.getValue());
                it.remove();
            }
        }
    }

    /** The JSON from word[index] on, as the standard codec delivers it (HashMap, ArrayList...). */
    private static Object json(String[] word, int index) throws JSONException {
        return word.length > index ? plain(new JSONTokener(word[index]).nextValue()) : null;
    }

    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
