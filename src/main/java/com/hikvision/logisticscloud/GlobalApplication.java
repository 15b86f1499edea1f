/*
 * Application object for the Flutter host that stores itself in a static field on creation, so
 * other code can reach app-wide settings through getInstance. onCreate only installs an event bus
 * that does nothing; analytics, crash handling and anonymous event upload start only when
 * initConfig is called. Most getters and setters wrap SpFlutterUtils string, int and long
 * preferences, so those values survive restarts. Screen width and height live only in memory
 * fields.
 */
package com.hikvision.logisticscloud;

import com.hikvision.logisticscloud.analysis.EventAnalytics;
import com.hikvision.logisticscloud.util.CrashHandler;
import com.hikvision.logisticscloud.util.SpFlutterUtils;
import com.hikvision.ym.analytics.AnonEventAnalyticsManager;
import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.config.AnonEventConfig;
import com.hikvision.ym.analytics.exception.EventException;
import com.hikvision.ym.toolkit.app.logger.LogConfig;
import com.hikvision.ym.toolkit.app.logger.LogLevel;
import com.hikvision.ym.toolkit.app.logger.YMLogger;
import com.hikvision.ym_flutter_eventbus.manager.EventBusManager;
import com.hikvision.ym_flutter_eventbus.proxy.IEventBus;

import io.flutter.app.FlutterApplication;

public class GlobalApplication extends FlutterApplication {
    // 应用级别的 Context
    private static GlobalApplication instance;
    /**
     * Screen size is kept only in these two fields, so both read 0 until set and are lost when the
     * process ends.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Passed as the client code to AnonEventAnalyticsManager.init in initAnalytics.
     */
    private static final String CLIENT_CODE = "YOUR_CLIENT_CODE";

    /**
     * Returns null until onCreate has run, and BaseCall.onFailure and RetrofitFactory.getInstance
     * dereference it, so the application must be created first.
     */
    public static GlobalApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initEventbus();
    }

    // Initializes event analytics, the crash handler and anonymous analytics
    public void initConfig() {
        EventAnalytics.getInstance().init();
        CrashHandler.getInstance().init(this);
        initAnalytics();
    }

    // Registers a native event bus whose operations are all no-ops
    private void initEventbus() {
        EventBusManager.getInstance().setNativeEventBus(new IEventBus() {
            @Override
            public void register(Object obj) {
            }

            @Override
            public void post(String type, Object obj) {
            }

            @Override
            public void unregister(Object obj) {
            }

            @Override
            public void removeStickyEvent(Class type) {
            }

            @Override
            public void postSticky(String type, Object obj) {
            }
        });
    }

    private void initAnalytics() {
        // The logger is configured before AnonEventAnalyticsManager.init because the init
        // callbacks below report through YMLogger.d.
        YMLogger.init(new LogConfig()
                .logLevel(LogLevel.DEBUG)
                .tag("AnalyticsAppLog")
                .sortLog(true)
                .methodCount(0)
        );

        // Picks the pb endpoint only when the server URL contains "pb.freightline"; with the
        // current getServerUrl it picks the second URL. A stored "analyticsUrl" preference wins.
        String anonUrl = SpFlutterUtils.getString("analyticsUrl", getServerUrl().contains("pb.freightline") ? "https://pbpick.parcelhub.example/v1" : "https://pick.parcelhub.example/v1");
        // Both callbacks only log, so a failed init does not stop the event config below from
        // being applied.
        AnonEventAnalyticsManager.getInstance().init(this, CLIENT_CODE, anonUrl, new EventCallback() {
            @Override
            public void onSuccess() {
                YMLogger.d("AnonEventAnalyticsManager init success");
            }

            @Override
            public void onFailure(EventException exception) {
                YMLogger.d("AnonEventAnalyticsManager init failed: " + exception.getMessage());
            }
        });

        // The upload config is built and applied only after init has been called.
        AnonEventConfig config = new AnonEventConfig();
        config.setUploadLimit(20); // Set the upload limit to 20
        config.setUploadPollingTime(2 * 60 * 1000);
        AnonEventAnalyticsManager.getInstance().setEventConfig(config);
    }

    /**
     * Each preference getter reads SpFlutterUtils on every call and returns its default, here an
     * empty string, when the key is absent.
     */
    public String getScheme() {
        return SpFlutterUtils.getString("scheme", "");
    }

    public String getSession() {
        return SpFlutterUtils.getString("session", "");
    }


    public String getToken() {
        return SpFlutterUtils.getString("token", "");
    }

    public void setToken(String token) {
        SpFlutterUtils.putString("token", token);
    }


    /**
     * "ClientToken" is a separate key from "token", so setToken and setClientToken never overwrite
     * each other.
     */
    public void setClientToken(String clientToken) {
        SpFlutterUtils.putString("ClientToken", clientToken);
    }

    public String getClientToken() {
        return SpFlutterUtils.getString("ClientToken", "");
    }

    /**
     * Alias of getSession: both read the "session" key.
     */
    public String getSessionId() {
        return getSession();
    }


    /**
     * Defaults to 30 when no "lifeTime" value is stored.
     */
    public long getLifeTime() {
        return SpFlutterUtils.getLong("lifeTime", 30);
    }


    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }


    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }


    public int getScreenWidth() {
        return this.screenWidth;
    }


    public int getScreenHeight() {
        return this.screenHeight;
    }


    /**
     * Defaults to 0, and setVideoLevel writes the same "videolevel" key.
     */
    public int getVideoLevel() {
        return (int) SpFlutterUtils.getInt("videolevel", 0);
    }


    public void setVideoLevel(int videoLevel) {
        SpFlutterUtils.putInt("videolevel", videoLevel);
    }


    public void setUpdateVersionCode(int versionCode) {

    }


    public void setUpdateVersionName(String versionName) {

    }


    public void setUpdateInfo(String updateInfo) {

    }


    public void setUpdateAddress(String updateAddress) {

    }


    /**
     * RetrofitFactory.getInstance reads this once to build its cached Retrofit, so a changed
     * "serverUrl" preference reaches it only after RetrofitFactory.clearInstance.
     */
    public String getServerUrl() {
        return SpFlutterUtils.getString("serverUrl", "https://svr.freightline.example");
    }
}
