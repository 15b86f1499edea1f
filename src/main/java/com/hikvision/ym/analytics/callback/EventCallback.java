/*
 * Reports an event operation's outcome: onSuccess, or onFailure with an EventException.
 */
package com.hikvision.ym.analytics.callback;

import com.hikvision.ym.analytics.exception.EventException;

public interface EventCallback {
  void onSuccess();

  void onFailure(EventException exception);
}
