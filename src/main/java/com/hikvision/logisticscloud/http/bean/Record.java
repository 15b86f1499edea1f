/*
 * Nested in VideoInfo as query_record. Gson fills it by field name, so the JSON keys must be
 * exactly redord_typ and auto_play.
 */
package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * 监控点视频回放具体---回放
 */
public class Record implements Serializable {
	private static final long serialVersionUID = 1L;
	private int redord_typ;  //0: 自动 1: 手动
	private int auto_play;  //是否自动播放 0: 否1: 是
	
	public int getRedord_typ() {
		return redord_typ;
	}
	public void setRedord_typ(int redord_typ) {
		this.redord_typ = redord_typ;
	}
	public int getAuto_play() {
		return auto_play;
	}
	public void setAuto_play(int auto_play) {
		this.auto_play = auto_play;
	}
}
