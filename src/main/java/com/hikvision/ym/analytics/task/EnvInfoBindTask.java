/*
 * Uploads the device's environment info together with a client code so the server binds them,
 * authorised by the business token held by EventAnalyticsManager. execBind checks connectivity and
 * a non-empty token, then posts the request asynchronously through the manager's OkHttp client. A
 * 401 clears the stored token; otherwise the body is parsed as BaseResponse and code 0 counts as
 * success. InstantEventTask runs this task when an upload returns code 101 and resends the event
 * once the bind succeeds.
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
import com.hikvision.ym.analytics.data.EnvInfo;
import com.hikvision.ym.analytics.data.req.EnvInfoBindReq;
import com.hikvision.ym.analytics.data.res.BaseResponse;
import com.hikvision.ym.analytics.exception.EventException;
import com.hikvision.ym.toolkit.app.NetWorkUtils;
import com.hikvision.ym.toolkit.app.logger.YMLogger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * desc ：信息绑定，上传环境信息。
 */
public class EnvInfoBindTask {

    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private EnvInfo mEnvInfo;
    private String mClientCode;
    private Gson mGson;
    /**
     * Main-looper Handler, so every outcome that follows the request reaches callback on the UI
     * thread.
     */
    private Handler mHandler;

    public EnvInfoBindTask(String clientCode, EnvInfo envInfo) {
        this.mClientCode = clientCode;
        this.mEnvInfo = envInfo;
        this.mGson = new Gson();
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Unlike the event tasks' exec, failed preconditions go to callback instead of being thrown.
     * They are delivered synchronously on the calling thread, not through mHandler.
     */
    public void execBind(EventCallback callback) {
        if (!NetWorkUtils.isConnect()) {
            if (callback != null) {
                callback.onFailure(new EventException(EventErrorCode.UNABLE_TO_CONNECT_TO_THE_NETWORK));
            }
            return;
        }
        // TextUtils.isEmpty rejects both null and empty tokens, so no request is sent without a
        // token value.
        String businessToken = EventAnalyticsManager.getInstance().getBusinessToken();
        if (TextUtils.isEmpty(businessToken)) {
            if (callback != null) {
                callback.onFailure(new EventException(EventErrorCode.BUSINESSTOKEN_IS_NULL));
            }
            return;
        }

        EnvInfoBindReq req = new EnvInfoBindReq();
        req.setClientCode(mClientCode);
        EnvInfoBindReq.EnvReqBody environmentalInfo = new EnvInfoBindReq.EnvReqBody();
        environmentalInfo.setOsVersion(mEnvInfo.osVersion);
        environmentalInfo.setBrand(mEnvInfo.brand);
        environmentalInfo.setModel(mEnvInfo.model);
        environmentalInfo.setAppVersion(mEnvInfo.appVersion);
        environmentalInfo.setDeviceId(mEnvInfo.deviceId);
        req.setEnvironmentalInfo(environmentalInfo);
        RequestBody requestBody = RequestBody.create(JSON, mGson.toJson(req));
        // The Authorization header is TOKEN_TYPE, a space, then the token; e.g. token "abc" yields
        // TOKEN_TYPE + " abc".
        Request request = new Request.Builder()
                .url(EventApiCst.getRequestUrl(EventApiCst.ENV_INFO_BIND))
                .addHeader(HttpHeader.AUTHORIZATION, HttpHeader.TOKEN_TYPE + " " + businessToken)
                .post(requestBody)
                .build();
        EventAnalyticsManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport errors are logged at error level as well as reported with code -1.
                YMLogger.eTag("EnvInfoBindTask", "error:" + e.getMessage());
                onHandleFailure(-1, e.getMessage(), callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 401 clears the stored token, so callers see BUSINESSTOKEN_IS_NULL until a new
                // token is set. The body is not read, only closed, in this case.
                if (response.code() == 401) {
                    YMLogger.dTag("EnvInfoBindTask", "request reslutCode is 401");
                    response.close();
                    EventAnalyticsManager.getInstance().setBusinessToken(null);
                    onHandleFailure(EventErrorCode.BUSINESSTOKEN_IS_NULL.getCode(),
                            EventErrorCode.BUSINESSTOKEN_IS_NULL.getMsg(), callback);
                    return;
                }
                try {
                    // string() reads the whole body and closes the response, so this path needs no
                    // separate close.
                    String result = response.body().string();
                    YMLogger.dTag("EnvInfoBindTask", "bind result->" + result);
                    BaseResponse model = mGson.fromJson(result, BaseResponse.class);
                    Integer code = model.getCode();
                    if (code != null && code == 0) {
                        onHandleSuccess(callback);
                    } else {
                        // Same fallback order as the event uploads, ending in "bind failed", and
                        // the server's code is replaced by -1.
                        String message = model.getMessage() != null ? model.getMessage() : model.getErrDesc() != null ? model.getErrDesc() : "bind failed";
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
     * Shared by every failure path after the request is enqueued. It wraps code and msg in a new
     * EventException posted to the main thread.
     */
    private void onHandleFailure(final int code, final String msg, final EventCallback callback) {
        if (callback != null) {
            mHandler.post(() -> callback.onFailure(new EventException(code, msg)));
        }
    }
}
