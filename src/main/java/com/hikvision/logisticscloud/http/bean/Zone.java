/*
 * Pair of address strings nested in VideoInfo as zone; Gson fills cu and pu by matching JSON keys
 * to these field names.
 */
package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * zone实体类
 */
public class Zone implements Serializable {
	private static final long serialVersionUID = 1L;
	private String cu;   //中心IP
	private String pu;   //PU的IP

	public String getCu() {
		return cu;
	}
	public void setCu(String cu) {
		this.cu = cu;
	}
	public String getPu() {
		return pu;
	}
	public void setPu(String pu) {
		this.pu = pu;
	}
}
