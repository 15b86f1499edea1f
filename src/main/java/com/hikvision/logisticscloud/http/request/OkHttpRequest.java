/*
 * Wraps one synchronous HTTP call on the shared client. The constructor puts url, tag and headers
 * on a builder. execute() then asks the subclass for a body, lets it add a method to the same
 * builder, and runs the call on the caller's thread.
 */
package com.hikvision.logisticscloud.http.request;

import com.hikvision.logisticscloud.http.OkHttpUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request: the subclass makes its body and method; execute() sends it synchronously.
 */
public abstract class OkHttpRequest {
    /**
     * Subclasses finish this same builder in buildRequest.
     */
    protected Request.Builder builder = new Request.Builder();

    protected OkHttpRequest(String url, Object tag, Map<String, String> params,
                            Map<String, String> headers, int id) {
        builder.url(url).tag(tag);
        // Null headers means no headers are added.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    protected abstract RequestBody buildRequestBody();

    protected abstract Request buildRequest(RequestBody requestBody);

    /**
     * Blocks until the response arrives; the caller must close the Response.
     */
    public Response execute() throws IOException {
        return OkHttpUtils.getOkHttpClient().newCall(buildRequest(buildRequestBody())).execute();
    }
}
