/*
 * Reports the library version as a fixed string constant.
 */
package com.hikvision.ym.analytics;

/**
 * app分析版本查询
 */
public class VersionInfo {

    private static final  String VERSION = "1.2.8";

    public static String getVersion(){
        return VERSION;
    }

}
