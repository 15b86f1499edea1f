/*
 * Holds the report and environment-binding endpoint paths and joins each one to a base URL that
 * can be switched among the three fixed bases.
 */
package com.hikvision.ym.analytics.cst;

public class EventApiCst {

    /**
     * baseUrl default release url
     */
    public static String BASE_URL = "https://pick.analytics.example/v1";

    public static final String PA_BASE_URL = "https://papick.analytics.example/v1";
    public static final String PB_BASE_URL = "https://pbpick.analytics.example/v1";
    public static final String RELEASE_BASE_URL = "https://pick.analytics.example/v1";

    /**
     * Reads BASE_URL on each call, so reassigning it redirects later requests; e.g. ENV_INFO_BIND
     * yields the current base followed by /datahub/picker/pick/envInfo.
     */
    public static String getRequestUrl(String url) {
        return BASE_URL + url;
    }

    /**
     * 信息上报接口
     */
    public static final String PICK_INFO_REPORT = "/datahub/picker/pick/pickInfo";

    /**
     * 匿名信息上报接口
     */
    public static final String PICK_ANONYMOUS_INFO_REPORT = "/datahub/picker/pick/anonymous";

    /**
     * 环境信息接口
     */
    public static final String ENV_INFO_BIND = "/datahub/picker/pick/envInfo";
}
