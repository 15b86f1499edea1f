package com.hikvision.logisticscloud.http;

import com.hikvision.logisticscloud.http.builder.PostStringBuilder;

import okhttp3.OkHttpClient;

/**
 * Starts the request builders; every request they build runs on the one shared client.
 */
public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static OkHttpClient getOkHttpClient() {
        return client;
    }
}
