package com.hikvision.logisticscloud.http.builder;

import com.hikvision.logisticscloud.http.request.OkHttpRequest;
import com.hikvision.logisticscloud.http.request.PostStringRequest;

import okhttp3.MediaType;

/**
 * Builds a POST whose body is the given text of the given media type.
 */
public class PostStringBuilder extends OkHttpRequestBuilder {
    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public OkHttpRequest build() {
        return new PostStringRequest(url, content, mediaType);
    }
}
