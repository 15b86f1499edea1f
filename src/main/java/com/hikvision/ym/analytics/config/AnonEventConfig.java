package com.hikvision.ym.analytics.config;

/**
 *
 * 匿名事件配置
 */
public class AnonEventConfig extends BaseConfig{



}
