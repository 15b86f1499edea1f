/*
 * Holds one camera entry and builds it from raw maps. mapsToList converts every map in a list and
 * mapsToBean converts a single map, using the same key-to-field assignments. Every field except
 * action is reached through getters and setters. MonitoringPoint.resultToPoint turns an instance
 * into the point model and reads assignFlag and online there as flags.
 */
package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 监控点类
 */
public class MonitorResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private String assignState;//是否被分配
	
	/**
	 * resultToPoint treats only the value 1 as belonging to a hardware device; any other value
	 * maps to false.
	 */
	private int assignFlag;//是否是硬件设备下面的
	
	private String cameraId;//id
	
	private String channelNo;
	
	private String deviceCode;//硬件设备编号
	
	private String deviceId;//硬件设备id
	
	private String deviceName;//硬件设备名称
	
	private String groupId;
	
	private String groupName;
	
	private String indexCode;
	
	private String name;
	
	/**
	 * Numeric state; resultToPoint counts only 1 as online, so 0 or any other value becomes
	 * offline.
	 */
	private int online;
	
	/**
	 * Stays false unless the source map holds a non-null value under isCollection; isSelect
	 * follows the same rule.
	 */
	private boolean isCollection = false;
	
	private boolean isSelect = false;

	public int action = 0;
	
	private String ipcSerial;
	
	public String getIpcSerial() {
		return ipcSerial;
	}

	public void setIpcSerial(String ipcSerial) {
		this.ipcSerial = ipcSerial;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public int getAssignFlag() {
		return assignFlag;
	}

	public void setAssignFlag(int assignFlag) {
		this.assignFlag = assignFlag;
	}

	public String getCameraId() {
		return cameraId;
	}

	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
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

	public String getIndexCode() {
		return indexCode;
	}

	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public String getAssignState() {
		return assignState;
	}

	public void setAssignState(String assignState) {
		this.assignState = assignState;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private String type;
	
	public boolean isCollection() {
		return isCollection;
	}

	public void setCollection(boolean isCollection) {
		this.isCollection = isCollection;
	}
	
	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	/**
	 * Builds a new list in input order, one MonitorResult per map, and an empty input gives an
	 * empty list. Text fields pass through String.valueOf, so an absent key becomes the text
	 * "null" rather than a Java null: a map without groupName yields groupName equal to "null".
	 */
	public static List<MonitorResult> mapsToList(List<HashMap> mapList) {
		List<MonitorResult> resList = new ArrayList<MonitorResult>();
		for (HashMap map : mapList) {
			MonitorResult res = new MonitorResult();
			// The map must hold Integer values under assignFlag and online, because both are cast
			// and unboxed into int fields.
			res.assignFlag = (Integer)map.get("assignFlag");
			res.channelNo = String.valueOf(map.get("channelNo"));
			res.cameraId = String.valueOf(map.get("cameraId"));
			res.deviceId = String.valueOf(map.get("deviceId"));
			res.deviceName = String.valueOf(map.get("deviceName"));
			res.deviceCode = String.valueOf(map.get("deviceCode"));
			res.indexCode = String.valueOf(map.get("indexCode"));
			res.name = String.valueOf(map.get("name"));
			res.ipcSerial = String.valueOf(map.get("ipcSerial"));
			res.online = (Integer)map.get("online");
			res.assignState = String.valueOf(map.get("assignState"));
			res.groupId = String.valueOf(map.get("groupId"));
			res.groupName = String.valueOf(map.get("groupName"));
			res.type = String.valueOf(map.get("type"));
			// Only a present key overrides the false default, and its value must be a Boolean for
			// the cast to succeed.
			if (null != map.get("isCollection")) {
				res.isCollection = (Boolean)map.get("isCollection");
			} 
			if (null != map.get("isSelect")) {
				res.isSelect = (Boolean)map.get("isSelect");
			}
			resList.add(res);
		}
		return resList;
	}
	
	/**
	 * Makes the same assignments as one pass of mapsToList, so a key added to one method needs
	 * adding to the other to keep single and list conversions equal.
	 */
	public static MonitorResult mapsToBean(HashMap map) {
			MonitorResult res = new MonitorResult();
			res.assignFlag = (Integer)map.get("assignFlag");
			res.channelNo = String.valueOf(map.get("channelNo"));
			res.cameraId = String.valueOf(map.get("cameraId"));
			res.deviceId = String.valueOf(map.get("deviceId"));
			res.deviceName = String.valueOf(map.get("deviceName"));
			res.deviceCode = String.valueOf(map.get("deviceCode"));
			res.indexCode = String.valueOf(map.get("indexCode"));
			res.ipcSerial = String.valueOf(map.get("ipcSerial"));
			res.name = String.valueOf(map.get("name"));
			res.online = (Integer)map.get("online");
			res.assignState = String.valueOf(map.get("assignState"));
			res.groupId = String.valueOf(map.get("groupId"));
			res.groupName = String.valueOf(map.get("groupName"));
			res.type = String.valueOf(map.get("type"));
			if (null != map.get("isCollection")) {
				res.isCollection = (Boolean)map.get("isCollection");
			}
			if (null != map.get("isSelect")) {
				res.isSelect = (Boolean)map.get("isSelect");
			}
		return res;
	}
	
}
