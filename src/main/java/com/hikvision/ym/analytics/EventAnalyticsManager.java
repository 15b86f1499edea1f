/*
 * Holds the process-wide state for event reporting that uses a client code and a business token.
 * When init runs in the app's main process, it stores both values, builds an OkHttp client and
 * EnvInfo, and passes the client code and EnvInfo to EnvInfoBindTask. Only when that bind reports
 * success does it open the DAO, queue a status-reset task, mark initialization successful and
 * start the push service. Until that success flag is set, setDeviceId and setBusinessToken return
 * false and start and stop only log and return. The code whitelist is kept as a list plus a lookup
 * map and can be switched on and off at any time.
 */
package com.hikvision.ym.analytics;

import android.content.Context;

import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.config.EventConfig;
import com.hikvision.ym.analytics.consumer.EventPushService;
import com.hikvision.ym.analytics.cst.EventApiCst;
import com.hikvision.ym.analytics.data.EnvInfo;
import com.hikvision.ym.analytics.exception.EventException;
import com.hikvision.ym.analytics.interceptor.GzipRequestInterceptor;
import com.hikvision.ym.analytics.storage.dao.EventAnalyticsDao;
import com.hikvision.ym.analytics.task.EnvInfoBindTask;
import com.hikvision.ym.analytics.task.EventStatusResetTask;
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
 * 开放接口Manager
 */
public final  class EventAnalyticsManager {


    private Context   mApplicationContext;
    private volatile String    mClientCode;
    /**
     * Volatile so a token replaced through setBusinessToken is seen by threads calling
     * getBusinessToken.
     */
    private volatile String    mBusinessToken;
    private EventCallback mInitCallback;

    private OkHttpClient mOkHttpClient;
    private EnvInfo mEnvInfo;

    /**
     * Written only inside the bind callback: true on success, false on failure. It stays at its
     * previous value while the bind is pending.
     */
    private  volatile boolean hasInitSuccess = false;

    private static volatile EventAnalyticsManager  mInstance;

    private volatile boolean eventTrackerEnable = true;

    private EventConfig  mEventConfig;

    /**
     * 是否开通开启白名单
     */
    private volatile boolean whiteListEnable =false;
    /**
     * code白名单
     */
    private List<String>     mCodeWhiteList = new ArrayList<>();
    private Map<String,String> mCodeWhiteMap = new HashMap<>();


    /**
     * The outer check skips the lock once the instance exists; the inner check, together with the
     * volatile field, stops two racing threads from each creating one.
     */
    public static EventAnalyticsManager getInstance(){
        if (null==mInstance){
            synchronized (EventAnalyticsManager.class){
                if (null==mInstance){
                        mInstance = new EventAnalyticsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 上报初始化接口
     *
     * @param context
     * @param clientCode 上报clientcode
     * @param businessToken 上报businessToken
     */
    public void init(Context context, String clientCode,String businessToken){
        // Passes null for baseUrl and callback, so the current EventApiCst.BASE_URL is kept and
        // the outcome shows only through isHasInitSuccess.
        init(context,clientCode,null,businessToken,null);
    }


    /**
     * 上报初始化接口
     *
     * @param context
     * @param clientCode 上报clientcode
     * @param baseUrl   上报服务地址
     * @param businessToken 上报businessToken
     */
    public void init(Context context, String clientCode,String baseUrl, String businessToken){
        // Here the third string is the base URL and the fourth the token, whereas in the
        // three-argument overload the third string is the token.
        init(context,clientCode,baseUrl,businessToken,null  );
    }

    /**
     * 上报初始化接口
     *
     * @param context
     * @param clientCode 上报clientcode
     * @param businessToken 上报businessToken
     * @param callback 初始化回调方法
     */
    public void init(Context context, String clientCode,String businessToken,  EventCallback callback){
        // Passes a null baseUrl, so the address already in EventApiCst.BASE_URL stays in use.
        init(context,clientCode,null,businessToken,callback);
    }



    /**
     * 上报初始化接口
     *
     * @param context
     * @param clientCode 上报clientcode
     * @param baseUrl    上报服务地址
     * @param businessToken 上报businessToken
     * @param callback   初始化回调方法
     */
    public void init(final Context context, String clientCode,String baseUrl,String businessToken,EventCallback callback){
        String processName = ProcessUtils.getProcessName(android.os.Process.myPid());
        // Init proceeds only when the current process name equals the package name. Otherwise it
        // returns with no state changed and the callback never called.
        if (processName ==null  || !processName.equals(context.getPackageName())){
            YMLogger.eTag("EventAnalyticsManager","初始化进程为:"+processName+",不在主进程中!");
            return;
        }
        this.mApplicationContext =context.getApplicationContext();
        this.mClientCode  = clientCode;
        this.mInitCallback = callback;
        if (baseUrl!=null){
            // EventApiCst.BASE_URL is a static field that AnonEventAnalyticsManager also writes,
            // so the last manager initialized with a non-null baseUrl sets the address.
            setRequestBaseUrl(baseUrl);
        }
        // Stored before the bind starts, so getBusinessToken returns it even if the bind later
        // fails.
        this.mBusinessToken = businessToken;

        mOkHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new GzipRequestInterceptor())
                .build();
        // Generated before the bind, so getEnvInfo returns it even while the bind is pending or
        // after it fails.
        mEnvInfo = EnvInfo.generate(context);

        // A final copy is required because the anonymous callback below captures it.
        final Context applicationContext = context.getApplicationContext();
        EnvInfoBindTask  task = new EnvInfoBindTask(mClientCode,mEnvInfo);
        // The DB setup, reset task and push-service start wait until this bind reports success;
        // when the callback runs is decided by EnvInfoBindTask.
        task.execBind(new EventCallback(){

            @Override
            public void onSuccess() {
                //绑定成功后，初始化DB以及重置事件的上报状态
                EventAnalyticsDao.getInstance().init(applicationContext);
                // Wraps the reset task in a FutureTask with a null result and hands it to
                // EventPoolExecutor, without waiting on that future.
                EventPoolExecutor.getInstance().execute(new FutureTask<Object>(new EventStatusResetTask(),null));

                    hasInitSuccess = true;
                    // Called only after hasInitSuccess is set, because start's guard would
                    // otherwise log and return without starting the push service.
                    start();
                    if (null != mInitCallback) {
                        mInitCallback.onSuccess();
                    }

            }
            @Override
            public void onFailure(EventException e) {

                // A failed bind leaves the DAO uninitialized and the push service unstarted. It
                // passes the bind's own EventException through unchanged.
                hasInitSuccess = false;
                    if (null != mInitCallback) {
                        mInitCallback.onFailure(e);
                    }

            }
        });

    }


    public Context getContext(){
        return mApplicationContext;
    }

    public boolean setDeviceId(String deviceId){
        // Until init has succeeded, this returns false and leaves EnvInfo untouched.
        if (hasInitSuccess){
            mEnvInfo.deviceId = deviceId;
            return true;
        }
        return false;
    }

    public OkHttpClient getOkHttpClient(){
        return mOkHttpClient;
    }

    public String getClientCode(){
        return mClientCode;
    }

    public String getBusinessToken(){
        return mBusinessToken;
    }

    public synchronized  boolean setBusinessToken(String businessToken){
        // Before init succeeds, this returns false and keeps the token given to init.
        if (isHasInitSuccess()){
            this.mBusinessToken =businessToken;
            return true;
        }
        return false;
    }

    public EnvInfo getEnvInfo(){
        return  mEnvInfo;
    }


    /**
     * 是否初始化成功
     * @return
     */
    public  boolean isHasInitSuccess(){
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
     * @param baseUrl
     * @return
     */
    private boolean setRequestBaseUrl(String baseUrl){
        // Changes the address for every user of EventApiCst, not just this manager.
        EventApiCst.BASE_URL =baseUrl;
        return  true;
    }

    public EventConfig getEventConfig() {
        return mEventConfig;
    }

    public void setEventConfig(EventConfig mEventConfig) {
        this.mEventConfig = mEventConfig;
    }


    public void cancelEventPush(){
        // Stops the service without the init guard used by stop and without clearing
        // eventTrackerEnable.
        EventPushService.getInstance().stopService();
        YMLogger.dTag("EventAnalyticsManager", " ----Event sdk is cancelEventPush---");
    }

    public void start(){
        // Besides starting the service, this re-enables tracking, so it undoes an earlier stop or
        // setEventTrackerEnable(false).
        if (!isHasInitSuccess()){
            YMLogger.eTag("EventAnalyticsManager", "EventAnalytics is uninitialized successfully, please init");
            return;
        }
        this.eventTrackerEnable = true;
        EventPushService.getInstance().startService();
    }

    public void stop(){
        if (!isHasInitSuccess()){
            YMLogger.eTag("EventAnalyticsManager", "EventAnalytics is uninitialized successfully, please init");
            return;
        }
        this.eventTrackerEnable = false;
        EventPushService.getInstance().stopService();
    }

    /**
     * 设定上报Code白名单
     * @param codeList
     */
    public void openWhiteListLimit(List<String> codeList){
        // Clearing first makes a new list replace the old one. A null codeList would throw from
        // addAll after the clear, leaving the whitelist empty and its flag unchanged.
        mCodeWhiteList.clear();
        mCodeWhiteMap.clear();
        mCodeWhiteList.addAll(codeList);
        for (String whiteCode:mCodeWhiteList) {
            mCodeWhiteMap.put(whiteCode,whiteCode);
        }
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
        // Returns the live internal list, not a copy; editing it does not update mCodeWhiteMap.
        return mCodeWhiteList;
    }

    public boolean  isWhiteListContain(String code){
        // Checks only the map and ignores whiteListEnable, so after closeWhiteListLimit every code
        // gives false.
        return mCodeWhiteMap.containsKey(code);
    }
}
