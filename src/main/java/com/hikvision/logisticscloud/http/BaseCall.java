/*
 * Retrofit callback base that turns each outcome into one call of onSuccess, onError or OnCancel,
 * except HTTP 401, which is broadcast instead. onSuccess runs only for HTTP 200 with a body whose
 * code is the string "0". onError receives "-1" for local failures, the server's code for business
 * errors, or the HTTP status as text.
 */
package com.hikvision.logisticscloud.http;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.event.GlobalErrorBean;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCall<T extends BaseResObj> implements Callback<T> {
    public static final int RESULT_CODE_SESSION_NOT_EXIST = 10010;
    public static final int RESULT_CODE_NO_PERMISSION = 10015;
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (null == response) {
            onError(call, "返回数据为null", "-1");
            return;
        }
        if (response.code() == 200) {
            T body = response.body();
            if (null == body) {
                onError(call, "返回数据为空", "-1");
            } else {
                final String code = body.getCode();
                // A null code counts as failure and reaches onError as null; code "1001" with msg
                // "x" gives onError(call, "x", "1001").
                if (code == null || !body.getCode().equals("0")) {
                    onError(call, body.getMsg(), code);
                } else {
                    onSuccess(call, response, body);
                }
            }
        } else if (401 == response.code()) {
            // On 401 neither onError nor onSuccess runs; handling rests on whoever subscribes to
            // GlobalErrorBean on the default EventBus.
            GlobalErrorBean bean = new GlobalErrorBean();
            bean.setError(RESULT_CODE_SESSION_NOT_EXIST);
            EventBus.getDefault().post(bean);

        } else if (404 == response.code()) {
            //未找到连接
            onError(call, call.request().url() + "  没有响应", "" + response.code());
        } else {
            // Every other status, including 2xx codes other than 200, lands here: a 500 gives
            // onError(call, "返回错误", "500").
            onError(call, "返回错误", "" + response.code());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (null != call) {
            if (call.isCanceled()) {
                //取消
                OnCancel();
                return;
            }
        }
        // GlobalApplication must already exist, because its resources supply this localized
        // message.
        onError(call, GlobalApplication.getInstance().getString(R.string.network_anomaly), "-1");
    }

    /**
     * 取消时
     */
    public void OnCancel() {
    }

    /**
     * 请求错误
     *
     * @param call
     * @param msg
     * @param errorCode
     */
    public abstract void onError(Call<T> call, String msg, String errorCode);

    /**
     * 请求成功
     *
     * @param call
     * @param response
     * @param body
     */
    public abstract void onSuccess(Call<T> call, Response<T> response, T body);
}
