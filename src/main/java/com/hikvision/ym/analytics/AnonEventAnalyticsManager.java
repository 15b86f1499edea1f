/*
 * Holds the process-wide state for anonymous event reporting in a lazily created singleton. When
 * init runs in the app's main process, it stores the application context and client code, builds
 * an OkHttp client with a gzip interceptor, and generates EnvInfo. It then opens the DAO, queues a
 * status-reset task and starts the push service. The getters expose that state, and start, stop
 * and setDeviceId depend on what init has left behind. A separate code whitelist, kept as a list
 * plus a lookup map, can be switched on and off at any time.
 */
package com.hikvision.ym.analytics;

import android.content.Context;

import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.config.AnonEventConfig;
import com.hikvision.ym.analytics.consumer.AnonEventPushService;
import com.hikvision.ym.analytics.cst.EventApiCst;
import com.hikvision.ym.analytics.data.EnvInfo;
import com.hikvision.ym.analytics.exception.EventException;
import com.hikvision.ym.analytics.interceptor.GzipRequestInterceptor;
import com.hikvision.ym.analytics.storage.dao.AnonEventAnalyticsDao;
import com.hikvision.ym.analytics.task.AnonEventStatusResetTask;
import com.hikvision.ym.analytics.thread.EventPoolExecutor;
import com.hikvision.ym.toolkit.app.ProcessUtils;
import com.hikvision.ym.toolkit.app.logger.YMLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import okhttp3.OkHttpClient;

/**
 * <li>开放接口Manager</>
 */
public final   class AnonEventAnalyticsManager {

    /**
     * Null until init passes its process check; it holds the application context, not the context
     * passed in.
     */
    private Context mApplicationContext;
    private volatile String                  mClientCode;
    private EventCallback                    mInitCallback;

    private OkHttpClient mOkHttpClient;
    private EnvInfo mEnvInfo;

    /**
     * Stays true only when the whole try block in init finishes without an exception; while it is
     * false, start and stop only log and return.
     */
    private volatile boolean hasInitSuccess = false;

    /**
     * Volatile so that a thread which skips the lock in getInstance never sees a partly
     * constructed instance.
     */
    private static volatile AnonEventAnalyticsManager mInstance;

    /**
     * Defaults to true. start sets it to true and stop sets it to false, while
     * setEventTrackerEnable changes it without touching the push service.
     */
    private volatile boolean eventTrackerEnable = true;

    /**
     * Set only through setEventConfig, since init leaves it untouched, so it is null until a
     * caller sets it.
     */
    private AnonEventConfig mEventConfig ;


    /**
     * 是否开通开启白名单
     */
    private volatile boolean whiteListEnable  = false;
    /**
     * code白名单
     */
    private List<String>     mCodeWhiteList   = new ArrayList<>();
    /**
     * Mirrors mCodeWhiteList as keys so isWhiteListContain is a hash lookup rather than a list
     * scan; a code given twice becomes one key here but stays repeated in the list.
     */
    private Map<String,String> mCodeWhiteMap  = new HashMap<>();


    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static AnonEventAnalyticsManager getInstance() {
        if (null == mInstance) {
            synchronized (AnonEventAnalyticsManager.class) {
                if (null == mInstance) {
                    mInstance = new AnonEventAnalyticsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 匿名上报初始化接口
     *
     * @param context
     * @param clientCode 匿名上报clientcode
     */
    public void init(Context context, String clientCode) {
        // Passes null for both baseUrl and callback, so the current EventApiCst.BASE_URL is kept
        // and the outcome shows only through isHasInitSuccess.
        init(context, clientCode, null, null);
    }

    /**
     * 匿名上报初始化接口
     *
     * @param context
     * @param clientCode 匿名上报clientcode
     * @param baseUrl    匿名上报服务地址
     */
    public void init(Context context, String clientCode, String baseUrl) {
        // Passes no callback, so the outcome shows only through isHasInitSuccess.
        init(context, clientCode, baseUrl, null);
    }

    /**
     * 匿名上报初始化接口
     *
     * @param context
     * @param clientCode 匿名上报clientcode
     * @param callback
     */
    public void init(Context context, String clientCode, EventCallback callback) {
        // Passes a null baseUrl, so the address already in EventApiCst.BASE_URL stays in use.
        init(context, clientCode, null, callback);
    }

    /**
     * 匿名上报初始化接口
     *
     * @param context
     * @param clientCode 匿名上报clientcode
     * @param baseUrl    匿名上报服务地址
     * @param callback   初始化回调方法
     */
    public void init(Context context, String clientCode, String baseUrl, EventCallback callback) {
        String processName = ProcessUtils.getProcessName(android.os.Process.myPid());
        // Init proceeds only when the current process name equals the package name, which is the
        // app's default main process. In any other process it returns here with no state changed
        // and the callback never called.
        if (processName == null || !processName.equals(context.getPackageName())) {
            YMLogger.eTag("EventAnalyticsManager", "初始化进程为:" + processName + ",不在主进程中!");
            return;
        }
        this.mApplicationContext = context.getApplicationContext();
        this.mClientCode = clientCode;
        this.mInitCallback = callback;
        // EventApiCst.BASE_URL is a static field that EventAnalyticsManager also writes, so the
        // last manager initialized with a non-null baseUrl sets the address.
        if (baseUrl != null) {
            setRequestBaseUrl(baseUrl);
        }
        // A new client is built on every init call and replaces the one getOkHttpClient returned
        // before.
        mOkHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new GzipRequestInterceptor())
                .build();
        // Uses the context as passed, not the application context stored above.
        mEnvInfo = EnvInfo.generate(context);
        //初始化DB以及重置事件的上报状态
        try {
            AnonEventAnalyticsDao.getInstance().init(mApplicationContext);
            // Wraps the reset task in a FutureTask with a null result and hands it to
            // EventPoolExecutor; init does not wait on that future.
            EventPoolExecutor.getInstance().execute(new FutureTask<Object>(new AnonEventStatusResetTask(), null));
            hasInitSuccess = true;
            // Called only after hasInitSuccess is set, because start's guard would otherwise log
            // and return without starting the push service.
            start();
            if (null != mInitCallback) {
                mInitCallback.onSuccess();
            }
        } catch (Exception e) {
            // Reached by an exception from the DAO init, the task hand-off, start or the success
            // callback. The failure is reported with code -1 and the exception's message, which
            // may be null.
            hasInitSuccess = false;
            if (null != mInitCallback) {
                mInitCallback.onFailure(new EventException(-1, e.getMessage()));
            }
        }
    }

    public Context getContext() {
        return mApplicationContext;
    }

    public boolean setDeviceId(String deviceId) {
        // Writes into the EnvInfo generated by init, with no init check, so it needs init to have
        // run first; mEnvInfo is null before that. The method always returns true.
        mEnvInfo.deviceId = deviceId;
        return true;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public String getClientCode() {
        return mClientCode;
    }

    public EnvInfo getEnvInfo() {
        return mEnvInfo;
    }

    /**
     * 是否初始化成功
     * @return
     */
    public boolean isHasInitSuccess() {
        return hasInitSuccess;
    }

    /**
     * 事件跟踪（埋点）是否打开
     * @return
     */
    public boolean isEventTrackerEnable() {
        return eventTrackerEnable;
    }

    /**
     * 设置事件跟踪（埋点）是否打开
     * @param eventTrackerEnable
     */
    public void setEventTrackerEnable(boolean eventTrackerEnable) {
        this.eventTrackerEnable = eventTrackerEnable;
    }

    /**
     * 设置请求url地址
     *
     * @param baseUrl
     * @return
     */
    private boolean setRequestBaseUrl(String baseUrl) {
        // Changes the address for every user of EventApiCst, not just this manager.
        EventApiCst.BASE_URL = baseUrl;
        return true;
    }

    public AnonEventConfig getEventConfig() {
        return mEventConfig;
    }

    public void setEventConfig(AnonEventConfig mEventConfig) {
        this.mEventConfig = mEventConfig;
    }


    public void cancelEventPush() {
        // Stops the service without the init guard used by stop and without clearing
        // eventTrackerEnable.
        AnonEventPushService.getInstance().stopService();
        YMLogger.dTag("EventAnalyticsManager", " ----Event sdk is cancelEventPush---");
    }

    public void start(){
        // Besides starting the service, this re-enables tracking, so it undoes an earlier stop or
        // setEventTrackerEnable(false).
        if (!isHasInitSuccess()){
            YMLogger.eTag("AnonEventAnalyticsManager", "AnonEventAnalytics is uninitialized successfully, please init");
            return;
        }
        this.eventTrackerEnable = true;
        AnonEventPushService.getInstance().startService();
    }

    public void stop(){
        if (!isHasInitSuccess()){
            YMLogger.eTag("AnonEventAnalyticsManager", "AnonEventAnalytics is uninitialized successfully, please init");
            return;
        }
        this.eventTrackerEnable = false;
        AnonEventPushService.getInstance().stopService();
    }

    /**
     * 设定上报Code白名单
     * @param codeList
     */
    public void openWhiteListLimit(List<String> codeList){
        // Both collections are cleared first so that the new list replaces the old one instead of
        // merging with it. A null codeList would throw from addAll after the clear, leaving the
        // whitelist empty and its flag unchanged.
        mCodeWhiteList.clear();
        mCodeWhiteMap.clear();
        mCodeWhiteList.addAll(codeList);
        for (String whiteCode:mCodeWhiteList) {
            mCodeWhiteMap.put(whiteCode,whiteCode);
        }
        // The flag is raised only after the map is filled.
        this.whiteListEnable =true;
        YMLogger.eTag("EventAnalyticsManager", "EventAnalytics open CodeWhiteListLimit successfully");
    }

    /**
     * 取消Code白名单设置
     */
    public void closeWhiteListLimit(){
        // The flag drops before the collections are emptied.
        this.whiteListEnable =  false;
        mCodeWhiteList.clear();
        mCodeWhiteMap.clear();
        YMLogger.eTag("EventAnalyticsManager", "EventAnalytics close CodeWhiteListLimit successfully");
    }

    /**
     * 是否开启Code白名单设置
     * @return
     */
    public boolean isWhiteListEnable() {
        return whiteListEnable;
    }

    public List<String> getCodeWhiteList() {
        // Returns the live internal list, not a copy; editing it does not update mCodeWhiteMap, so
        // the two would no longer agree.
        return mCodeWhiteList;
    }

    public boolean  isWhiteListContain(String code){
        // Checks only the map and ignores whiteListEnable. After closeWhiteListLimit the map is
        // empty, so every code gives false.
        return mCodeWhiteMap.containsKey(code);
    }
}
