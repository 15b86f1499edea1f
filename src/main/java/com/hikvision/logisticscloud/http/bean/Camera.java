package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * The "camera" object of the decrypted VideoInfo JSON.
 */
public class Camera implements Serializable {
	private static final long serialVersionUID = 1L;

	private String channel;
	private String index;

	public String getChannel() {
		return channel;
	}

	public String getIndex() {
		return index;
	}
}
