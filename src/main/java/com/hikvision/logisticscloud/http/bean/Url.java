package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * The "url" object of the decrypted VideoInfo JSON: main and sub stream addresses.
 */
public class Url implements Serializable {
	private static final long serialVersionUID = 1L;

	private String main;
	private String sub;

	public String getMain() {
		return main;
	}

	public String getSub() {
		return sub;
	}
}
