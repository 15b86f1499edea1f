package com.hikvision.logisticscloud.http.bean;

/**
 * Thrown by VideoService when the backend refuses a call; the server's msg is both getMsg() and
 * getMessage().
 */
public class RequestException extends Exception {
	private static final long serialVersionUID = 1L;
	private String msg;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return msg;
	}
}
