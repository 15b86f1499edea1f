/*
 * Holds a single guid string; VideoInfo carries one as camera_guid, filled by Gson by field name.
 */
package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * guid实体类
 */
public class Guid implements Serializable {
	private static final long serialVersionUID = 1L;
	private String  guid;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

}
