/*
 * Generated data-binding registry whose only id, _all, is 0.
 */
package com.hikvision.logisticscloud;

public class BR {
  public static final int _all = 0;
}
