/*
 * Event wrapping a permission type string, readable only within its package.
 */
package com.hikvision.logisticscloud.event;

public class PermissionEvent {
    String permissionType;
    public PermissionEvent(String mType){
        permissionType = mType;
    }
}
