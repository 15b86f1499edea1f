package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * guid实体类
 */
public class Guid implements Serializable {
	private static final long serialVersionUID = 1L;
	private String  guid;

	/**
	 * These accessors are named index, but they read and write the guid field.
	 */
	public String getIndex() {
		return guid;
	}

	public void setIndex(String guid) {
		this.guid = guid;
	}

}
