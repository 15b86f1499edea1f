/*
 * Holds a playback's record data in two forms: a list of timed entries and one raw XML string. No
 * setter or constructor writes the private fields, so only a reflective deserializer fills them.
 */
package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The "queryVrm" object of a playback's VideoInfo: 808 records in hatcResult, the VRM XML in
 * vrmResult.
 */
public class QueryVrmBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when the JSON has no hatcResult; the getter hands out this list itself.
	 */
	private List<BackPlayItem> hatcResult;
	private String vrmResult;

	public List<BackPlayItem> getHatcResult() {
		return hatcResult;
	}

	public String getVrmResult() {
		return vrmResult;
	}

	/**
	 * One recorded span, with start and end as record-format text and the size in bytes as a long.
	 */
	public static class BackPlayItem implements Serializable {
		private static final long serialVersionUID = 1L;
		private String startTime;
		private String endTime;
		private long fileSize;

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public long getFileSize() {
			return fileSize;
		}
	}
}
