/*
 * A mutable holder for one segment, filled one setter at a time while the XML is read. All six
 * values are kept as text, and only the begin and end times can be read back.
 */
package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * One RecordSegment of the VRM XML (BackPlayTask fills it while parsing).
 */
public class RecordPlayBackBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays as text; TimerUtil.getCalendarByStrDate2 turns it into a Calendar, or null when it
	 * does not parse.
	 */
	private String beginTime;
	private String endTime;
	private String recordType;
	private String mediaDataLen;
	private String isLocked;
	private String playURL;

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setRecordType(String recordType) {
		this.recordType = recordType;
	}

	public void setMediaDataLen(String mediaDataLen) {
		this.mediaDataLen = mediaDataLen;
	}

	public void setIsLocked(String isLocked) {
		this.isLocked = isLocked;
	}

	public void setPlayURL(String playURL) {
		this.playURL = playURL;
	}
}
