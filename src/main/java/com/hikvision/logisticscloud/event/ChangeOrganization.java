package com.hikvision.logisticscloud.event;

/**
 * Posted on EventBus when Dart opens an organization page (organizationPage).
 */
public class ChangeOrganization {
    public String name;
    public String groupId;

    public ChangeOrganization(String name, String groupId) {
        this.name = name;
        this.groupId = groupId;
    }
}
