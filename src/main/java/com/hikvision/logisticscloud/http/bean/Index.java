package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * The "device" object of the decrypted VideoInfo JSON; nothing reads its fields.
 */
public class Index implements Serializable {
	private static final long serialVersionUID = 1L;
}
