/*
 * A POST whose body is fixed text of the given media type. It passes no tag or headers to the
 * base, so the request holds only url, method and body.
 */
package com.hikvision.logisticscloud.http.request;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostStringRequest extends OkHttpRequest {
    private String content;
    private MediaType mediaType;

    public PostStringRequest(String url, String content, MediaType mediaType) {
        super(url, null, null, null, 0);
        this.content = content;
        this.mediaType = mediaType;
    }

    @Override
    protected RequestBody buildRequestBody() {
        // A null mediaType sends the body without a Content-Type header.
        return RequestBody.create(mediaType, content);
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return builder.post(requestBody).build();
    }
}
