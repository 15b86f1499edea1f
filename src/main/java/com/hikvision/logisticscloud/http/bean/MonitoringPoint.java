/*
 * Models a monitoring point with text identifiers, group data and boolean flags, and is built from
 * a MonitorResult by resultToPoint. The conversion turns the result's numeric flags into booleans
 * and copies the text fields. isCollection, isSelect and mainUrl are not set there and keep their
 * defaults of false, false and null.
 */
package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

public class MonitoringPoint implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String name;
	
	private String deviceId;
	
	private String deviceName;
	
	private String deviceCode;
	
	private String channelNo;
	
	private String indexCode;
	
	/**
	 * Holds text, filled by resultToPoint from the result's assignState, not from its numeric
	 * assignFlag.
	 */
	private String assignFlag;
	
	private String groupId;
	
	private String groupName;
	
	private boolean isOnline;
	
	private boolean isCollection;
	
	private boolean isBelongtoDevice;
	
	private String cameraId;
	
	private String mainUrl;
	
	private String type;
	
	private boolean isSelect = false;
	
	/**
	 * Holds the same text as the key under which MonitorResult's mapping methods read the camera
	 * id.
	 */
	public static final String MONITORID="cameraId";
	
	
	
	
	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public String getIndexCode() {
		return indexCode;
	}

	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}

	public String getAssignFlag() {
		return assignFlag;
	}

	public void setAssignFlag(String assignFlag) {
		this.assignFlag = assignFlag;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isCollection() {
		return isCollection;
	}

	public void setCollection(boolean isCollection) {
		this.isCollection = isCollection;
	}

	public boolean isBelongtoDevice() {
		return isBelongtoDevice;
	}

	public void setBelongtoDevice(boolean isBelongtoDevice) {
		this.isBelongtoDevice = isBelongtoDevice;
	}

	public String getCameraId() {
		return cameraId;
	}

	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * result must be non-null, and its ipcSerial is not carried over. Example: a result with
	 * assignFlag 1 and online 0 gives isBelongtoDevice true and isOnline false, while assignFlag 2
	 * gives false just as 0 does.
	 */
	public static MonitoringPoint resultToPoint(MonitorResult result) {
		MonitoringPoint pt = new MonitoringPoint();
		pt.setChannelNo(result.getChannelNo());
		if (result.getAssignFlag() == 1) {
			pt.setBelongtoDevice(true);
		} else {
			pt.setBelongtoDevice(false);
		}
		pt.setCameraId(result.getCameraId());
		pt.setDeviceId(result.getDeviceId());
		pt.setDeviceName(result.getDeviceName());
		pt.setDeviceCode(result.getDeviceCode());
		pt.setIndexCode(result.getIndexCode());
		pt.setName(result.getName());
		pt.setType(result.getType());
		if (result.getOnline() == 1) {
			pt.setOnline(true);
		} else {
			pt.setOnline(false);
		}
		pt.setAssignFlag(result.getAssignState());
		
		pt.setGroupId(result.getGroupId());
		pt.setGroupName(result.getGroupName());
		return pt;
	}

}
