package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * The "ezviz" object of the decrypted VideoInfo JSON: what the video cloud SDK needs.
 */
public class Ezviz implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appkey;
	private String token;
	private String deviceserialnum;
	private String venificationcode;
	private String platformId;

	public String getAppkey() {
		return appkey;
	}

	public String getToken() {
		return token;
	}

	public String getDeviceserialnum() {
		return deviceserialnum;
	}

	public String getVenificationcode() {
		return venificationcode;
	}

	public String getPlatformId() {
		return platformId;
	}
}
