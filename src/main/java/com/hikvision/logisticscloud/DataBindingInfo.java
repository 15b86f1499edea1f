/*
 * Empty class in this package that declares no fields or methods.
 */
package com.hikvision.logisticscloud;

public class DataBindingInfo {
}
