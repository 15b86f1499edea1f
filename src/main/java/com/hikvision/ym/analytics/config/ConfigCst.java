/*
 * Collects the SDK's fixed values: its name, the local database name and version, the default
 * upload polling period and batch size, and the HTTP header names and values used to build bearer
 * authorization.
 */
package com.hikvision.ym.analytics.config;

/**
 * 配置常量
 */
public class ConfigCst {
  public static final String SDK_NAME = "event-analytics";
  public static final String DB_NAME = "event-analytics.db";
  public static final int DB_VERSION = 1;
  //每次上报时间->默认2分钟
  public static final long UPLOAD_POLLING_TIME = 2 * 60 * 1000L;
  //默认每次上报条数 20条
  public static final long UPLOAD_LIMIT = 20L;

  /** Service Header */
  public static class HttpHeader {
    public static final String AUTHORIZATION = "Authorization";
    public static final String TOKEN_TYPE = "bearer";
    public static final String CONTENT_ENCODING = "content-encoding";
    public static final String ENCODING_TYPE = "gzip";

  }
}
