/*
 * Sends one anonymous event straight to the server instead of storing it. exec checks network
 * connectivity and whether the anonymous manager has initialised, and throws EventException if
 * either check fails. pushEvent then builds a request from the manager's client code and
 * environment info plus the event's fields, and posts it asynchronously through the manager's
 * OkHttp client. The reply is parsed as BaseResponse, where code 0 counts as success and anything
 * else becomes a failure with code -1. Results reach the callback on the main thread, and a null
 * callback drops them.
 */
package com.hikvision.ym.analytics.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.hikvision.ym.analytics.AnonEventAnalyticsManager;
import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.cst.EventApiCst;
import com.hikvision.ym.analytics.cst.EventErrorCode;
import com.hikvision.ym.analytics.data.EnvInfo;
import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.data.req.AnonEventInfoReq;
import com.hikvision.ym.analytics.data.req.EnvInfoBindReq;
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

public class AnonInstantEventTask {

    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private EventInfo mEventInfo;
    private Gson mGson;
    /**
     * The Handler is bound to the main looper, so callback methods run on the UI thread although
     * OkHttp reports on its own threads.
     */
    private Handler mHandler;

    public AnonInstantEventTask(EventInfo eventInfo) {
        this.mEventInfo = eventInfo;
        this.mGson = new Gson();
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Precondition failures are thrown synchronously to the caller, not passed to callback. Only
     * outcomes after the request is enqueued reach callback.
     */
    public void exec(EventCallback callback) {
        if (!NetWorkUtils.isConnect()) {
            throw new EventException(EventErrorCode.UNABLE_TO_CONNECT_TO_THE_NETWORK);
        }
        if (!AnonEventAnalyticsManager.getInstance().isHasInitSuccess()) {
            throw new EventException(EventErrorCode.ANON_UNINITIALIZED_SUCCESSFULLY);
        }
        pushEvent(mEventInfo, callback);
    }

    /**
     * Can be called directly, which skips exec's checks. It returns before the server answers and
     * sends a data list holding only info.
     */
    public void pushEvent(final EventInfo info, final EventCallback callback) {
        // 组装数据
        AnonEventInfoReq param = new AnonEventInfoReq();
        param.setClientCode(AnonEventAnalyticsManager.getInstance().getClientCode());
        EnvInfoBindReq.EnvReqBody environmentalInfo = new EnvInfoBindReq.EnvReqBody();
        EnvInfo envInfo = AnonEventAnalyticsManager.getInstance().getEnvInfo();
        environmentalInfo.setAppVersion(envInfo.appVersion);
        environmentalInfo.setBrand(envInfo.brand);
        environmentalInfo.setDeviceId(envInfo.deviceId);
        environmentalInfo.setModel(envInfo.model);
        environmentalInfo.setOsVersion(envInfo.osVersion);
        param.setEnvInfo(environmentalInfo);
        List<EventInfoReq.EventBody> eventInfoReqs = new ArrayList<>();
        EventInfoReq.EventBody eventInfoReq = new EventInfoReq.EventBody();
        eventInfoReq.setLc(info.getEventCode());
        eventInfoReq.setEty(info.getEventType());
        eventInfoReq.setEt(info.getEventTime());
        // rt is the clock when the request is built, while et is copied from the event.
        eventInfoReq.setRt(System.currentTimeMillis());
        // biz is held as a JSON string and sent as a parsed Map so it nests as an object in the
        // request. Malformed JSON makes Gson throw here, on the caller's thread, before anything
        // is sent.
        if (!TextUtils.isEmpty(info.getEventBiz())) {
            eventInfoReq.setBiz(mGson.fromJson(info.getEventBiz(), Map.class));
        }
        eventInfoReqs.add(eventInfoReq);
        param.setDataList(eventInfoReqs);
        RequestBody requestBody = RequestBody.create(JSON, mGson.toJson(param));
        Request request = new Request.Builder()
                .url(EventApiCst.getRequestUrl(EventApiCst.PICK_ANONYMOUS_INFO_REPORT))
                .post(requestBody)
                .build();
        AnonEventAnalyticsManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport errors land here, and the IOException message becomes the failure
                // message.
                onHandleFailure(-1, e.getMessage(), callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result = response.body().string();
                    YMLogger.dTag("AnonInstantEventTask", "upload result->" + result);
                    BaseResponse model = mGson.fromJson(result, BaseResponse.class);
                    Integer code = model.getCode();
                    // A null code, such as from a reply with no code field, counts as failure.
                    if (code != null && code == 0) {
                        onHandleSuccess(callback);
                    } else {
                        // The message falls back from message to errDesc to a fixed text; e.g.
                        // {code:5, errDesc:"x"} reports "x" with code -1, and the server's own
                        // code is not passed on.
                        String message = model.getMessage() != null ? model.getMessage() : model.getErrDesc() != null ? model.getErrDesc() : "AnonEvent upload failed";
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
     * Each failure path ends here, wrapping code and msg in a new EventException delivered on the
     * main thread.
     */
    private void onHandleFailure(final int code, final String msg, final EventCallback callback) {
        if (callback != null) {
            mHandler.post(() -> callback.onFailure(new EventException(code, msg)));
        }
    }
}
