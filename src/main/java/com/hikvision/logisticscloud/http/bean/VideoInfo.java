/*
 * Holds what Gson builds from the decrypted para text of a successful preview or playback start,
 * grouping camera, device, endpoint, zone, guid, record and URL details. Gson matches JSON keys to
 * field names directly, so keys such as camera_guid, query_record and queryVrm must keep these
 * exact spellings, and a nested object absent from the JSON leaves its field null.
 */
package com.hikvision.logisticscloud.http.bean;

import java.io.Serializable;

/**
 * 视频信息实体类
 */
public class VideoInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Camera camera;
	private Index device;
	private Ezviz ezviz;
	/**
	 * vag, vrm and vtm share the IpAndPort type, and each is filled from its own JSON key.
	 */
	private IpAndPort vag;
	private IpAndPort vrm;
	private IpAndPort vtm;
	private Zone zone;
	private Guid camera_guid;
	private Record query_record;
	private Url url;
	private QueryVrmBean queryVrm;
	
	/**
	 * Public with no accessors; Gson fills it only when the JSON has an EHOMEURL key.
	 */
	public String EHOMEURL;
	
	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public Index getDevice() {
		return device;
	}
	
	public void setDevice(Index device) {
		this.device = device;
	}

	public Ezviz getEzviz() {
		return ezviz;
	}

	public void setEzviz(Ezviz ezviz) {
		this.ezviz = ezviz;
	}

	public IpAndPort getVag() {
		return vag;
	}

	public void setVag(IpAndPort vag) {
		this.vag = vag;
	}

	public IpAndPort getVrm() {
		return vrm;
	}

	public void setVrm(IpAndPort vrm) {
		this.vrm = vrm;
	}

	public IpAndPort getVtm() {
		return vtm;
	}

	public void setVtm(IpAndPort vtm) {
		this.vtm = vtm;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	public Guid getCamera_guid() {
		return camera_guid;
	}

	public void setCamera_guid(Guid camera_guid) {
		this.camera_guid = camera_guid;
	}

	public Record getQuery_record() {
		return query_record;
	}

	public void setQuery_record(Record query_record) {
		this.query_record = query_record;
	}

	public Url getUrl() {
		return url;
	}

	public void setUrl(Url url) {
		this.url = url;
	}

	public QueryVrmBean getQueryVrm() {
		return queryVrm;
	}

	public void setQueryVrm(QueryVrmBean queryVrm) {
		this.queryVrm = queryVrm;
	}

}
