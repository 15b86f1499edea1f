/*
 * Builds Retrofit instances over one shared OkHttp client with 15-second timeouts, BASIC logging
 * and a cookie jar backed by one static CookieManager, so cookies carry across instances.
 * getInstance caches a Retrofit for the stored server URL until clearInstance drops it.
 * getInstance(String) builds a fresh Retrofit on every call for any base URL, reusing whichever
 * client exists.
 */
package com.hikvision.logisticscloud.http;

import android.util.Log;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.util.LogUtils;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {
    private static Retrofit ourInstance;

    private static OkHttpClient client;
    /**
     * Each log line goes both to LogUtils under "lmly" and to android Log; BASIC records request
     * and response lines without headers or bodies.
     */
    private static HttpLoggingInterceptor loggingInterceptor =
            new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    LogUtils.d("lmly", message);
                    Log.i("=====log======", message);
                }
            }).setLevel(HttpLoggingInterceptor.Level.BASIC);


    private static CookieManager cookieManager = new CookieManager();

    private RetrofitFactory() {
    }

    public static Retrofit getInstance() {
        if (ourInstance == null) {
            // The cookie policy is set only on this path, before the client that uses the manager
            // is built; after clearInstance, this branch rebuilds the client as well as the
            // Retrofit and rereads getServerUrl.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            client = new OkHttpClient.Builder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();
            // Retrofit's baseUrl throws IllegalArgumentException when the URL has a path that does
            // not end in "/".
            ourInstance = new Retrofit.Builder()
                    .baseUrl(GlobalApplication.getInstance().getServerUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return ourInstance;
    }

    public static Retrofit getInstance(String baseUrl) {
        if (client==null) {
            client = new OkHttpClient.Builder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();
        }
        // Nothing is cached here: each call allocates a new Retrofit over the shared client.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Only the cached Retrofit is dropped; the cookie manager and its cookies stay for the next
     * client.
     */
    public static void clearInstance(){
        ourInstance = null;
    }
}
