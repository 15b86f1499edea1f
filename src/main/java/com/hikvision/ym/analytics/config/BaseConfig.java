/*
 * Holds the upload settings shared by event configs: a polling period in milliseconds and a batch
 * size. Both default to 0, which the push services treat as unset, so they use the ConfigCst
 * defaults instead.
 */
package com.hikvision.ym.analytics.config;

import java.io.Serializable;

/**
 * 基本配置
 */
public class BaseConfig implements Serializable {
  private static final long serialVersionUID = 2072630775389296518L;
  private long uploadPollingTime;
  private long uploadLimit;

  public long getUploadPollingTime() {
    return uploadPollingTime;
  }

  public void setUploadPollingTime(long uploadPollingTime) {
    this.uploadPollingTime = uploadPollingTime;
  }

  public long getUploadLimit() {
    return uploadLimit;
  }

  public void setUploadLimit(long uploadLimit) {
    this.uploadLimit = uploadLimit;
  }
}
