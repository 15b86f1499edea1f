package com.hikvision.ym.analytics.config;

/**
 * 事件配置
 *
 */
public class EventConfig extends BaseConfig {

}
