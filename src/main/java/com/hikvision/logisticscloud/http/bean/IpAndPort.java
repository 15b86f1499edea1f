package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * The "vag", "vrm" and "vtm" objects of the decrypted VideoInfo JSON; nothing reads their fields.
 */
public class IpAndPort implements Serializable {
	private static final long serialVersionUID = 1L;
}
