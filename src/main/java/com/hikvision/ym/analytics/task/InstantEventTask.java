/*
 * Sends one event straight to the server, with the business token as authorisation. exec throws
 * EventException when the network is down, the manager has not initialised or the token is null,
 * then pushEvent posts a one-event request asynchronously. A 401 clears the token and fails. Code
 * 101 on the first attempt runs EnvInfoBindTask, and if that bind succeeds it calls pushEvent
 * again with the same event and callback. Code 0 succeeds, and every result reaches the callback
 * on the main thread.
 */
package com.hikvision.ym.analytics.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.hikvision.ym.analytics.EventAnalyticsManager;
import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.config.ConfigCst.HttpHeader;
import com.hikvision.ym.analytics.cst.EventApiCst;
import com.hikvision.ym.analytics.cst.EventErrorCode;
import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.data.req.EventInfoReq;
import com.hikvision.ym.analytics.data.res.BaseResponse;
import com.hikvision.ym.analytics.exception.EventException;
import com.hikvision.ym.toolkit.app.NetWorkUtils;
import com.hikvision.ym.toolkit.app.logger.YMLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class InstantEventTask {

    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private EventInfo mEventInfo;
    private Gson mGson;
    private Handler mHandler;
    /**
     * Counts rebinds for this instance and is only ever incremented, so the 101 rebind path runs
     * at most once per task. It is read and written inside OkHttp callbacks, which may run on
     * different threads.
     */
    private volatile int retryCount = 0;

    public InstantEventTask(EventInfo eventInfo) {
        this.mEventInfo = eventInfo;
        this.mGson = new Gson();
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Precondition failures are thrown to the caller instead of reaching callback.
     */
    public void exec(EventCallback callback) {
        if (!NetWorkUtils.isConnect()) {
            throw new EventException(EventErrorCode.UNABLE_TO_CONNECT_TO_THE_NETWORK);
        }
        if (!EventAnalyticsManager.getInstance().isHasInitSuccess()) {
            throw new EventException(EventErrorCode.UNINITIALIZED_SUCCESSFULLY);
        }
        // Only null is rejected here; an empty token passes and pushEvent sends it as an empty
        // value.
        if (EventAnalyticsManager.getInstance().getBusinessToken() == null) {
            throw new EventException(EventErrorCode.BUSINESSTOKEN_IS_NULL);
        }
        pushEvent(mEventInfo, callback);
    }

    /**
     * Also re-entered from the rebind callback on the main thread. Each call builds a fresh
     * request, so rt is restamped on the resend.
     */
    public void pushEvent(final EventInfo info, final EventCallback callback) {
        // 组装数据
        EventInfoReq param = new EventInfoReq();
        List<EventInfoReq.EventBody> eventInfoReqs = new ArrayList<>();
        EventInfoReq.EventBody eventInfoReq = new EventInfoReq.EventBody();
        eventInfoReq.setLc(info.getEventCode());
        eventInfoReq.setEty(info.getEventType());
        eventInfoReq.setEt(info.getEventTime());
        eventInfoReq.setRt(System.currentTimeMillis());
        // biz is sent as a parsed Map so it nests as a JSON object. Malformed JSON makes Gson
        // throw here, on the caller's thread, before anything is sent.
        if (!TextUtils.isEmpty(info.getEventBiz())) {
            eventInfoReq.setBiz(mGson.fromJson(info.getEventBiz(), Map.class));
        }
        eventInfoReqs.add(eventInfoReq);
        param.setDataList(eventInfoReqs);
        String businessToken = EventAnalyticsManager.getInstance().getBusinessToken();
        // Null or empty becomes "", so the header is then TOKEN_TYPE followed by a single space.
        businessToken = TextUtils.isEmpty(businessToken) ? "" : businessToken;
        String jsonContent = mGson.toJson(param);
        RequestBody requestBody = RequestBody.create(JSON, jsonContent);
        Request request = new Request.Builder()
                .url(EventApiCst.getRequestUrl(EventApiCst.PICK_INFO_REPORT))
                .addHeader(HttpHeader.AUTHORIZATION, HttpHeader.TOKEN_TYPE + " " + businessToken)
                .post(requestBody)
                .build();
        // Logs the full request JSON, including any biz data.
        YMLogger.dTag("InstantEventTask", "request jsonContent->" + jsonContent);
        EventAnalyticsManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport errors are reported with code -1 and the IOException message.
                onHandleFailure(-1, e.getMessage(), callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 401 clears the token, so the next exec throws BUSINESSTOKEN_IS_NULL until a
                // new one is set. The body is not read, only closed, in this case.
                if (response.code() == 401) {
                    YMLogger.dTag("InstantEventTask", "request reslutCode is 401");
                    response.close();
                    EventAnalyticsManager.getInstance().setBusinessToken(null);
                    onHandleFailure(EventErrorCode.BUSINESSTOKEN_IS_NULL.getCode(),
                            EventErrorCode.BUSINESSTOKEN_IS_NULL.getMsg(), callback);
                    return;
                }
                try {
                    String result = response.body().string();
                    YMLogger.dTag("InstantEventTask", "upload result->" + result);
                    BaseResponse model = mGson.fromJson(result, BaseResponse.class);
                    Integer code = model.getCode();
                    // For example, the first 101 triggers the bind, and if the resent event also
                    // gets 101, retryCount is 1 and the final else reports failure with the
                    // server's message.
                    if (code != null && code == 101 && retryCount == 0) {
                        YMLogger.dTag("InstantEventTask", "EnvInfo rebind");
                        // The bind uses the manager's current client code and environment info. A
                        // successful bind resends via pushEvent, while any bind failure is
                        // reported as code -1 with a fixed message, discarding the bind's own
                        // error.
                        new EnvInfoBindTask(EventAnalyticsManager.getInstance().getClientCode(),
                                EventAnalyticsManager.getInstance().getEnvInfo())
                                .execBind(new EventCallback() {
                                    @Override
                                    public void onSuccess() {
                                        pushEvent(info, callback);
                                    }

                                    @Override
                                    public void onFailure(EventException e) {
                                        onHandleFailure(-1, "Event upload failed, nee bind EnvInfo", callback);
                                    }
                                });
                        // Incremented on this thread after execBind returns, whatever the bind
                        // later reports.
                        retryCount++;
                    } else if (code != null && code == 0) {
                        onHandleSuccess(callback);
                    } else {
                        // The message falls back from message to errDesc to "Event upload failed",
                        // and the server's code is replaced by -1.
                        String message = model.getMessage() != null ? model.getMessage() : model.getErrDesc() != null ? model.getErrDesc() : "Event upload failed";
                        onHandleFailure(-1, message, callback);
                    }
                } catch (Exception e) {
                    // This also catches a body that fails to read and a null model from an empty
                    // body, and reports them with code -1.
                    onHandleFailure(-1, e.getMessage(), callback);
                }

            }
        });
    }

    private void onHandleSuccess(final EventCallback callback) {
        if (callback != null) {
            mHandler.post(() -> callback.onSuccess());
        }
    }

    /**
     * Each failure path ends here and posts a new EventException to the main thread; a null
     * callback drops it.
     */
    private void onHandleFailure(final int code, final String msg, final EventCallback callback) {
        if (callback != null) {
            mHandler.post(() -> callback.onFailure(new EventException(code, msg)));
        }
    }
}
