/*
 * Wraps the video endpoints of the mobile server as blocking static calls. Each method builds a
 * fastjson request body, posts it as JSON through OkHttpUtils, logs the raw reply and interprets
 * it. The token call checks a boolean success flag in the reply, while the other calls check the
 * code-plus-msg pair tested by isSuccess. serviceToken and establishConnection store the token and
 * client token they obtain in GlobalApplication, but later calls receive the client token as a
 * parameter instead of reading it back. The start calls return a VideoInfo that is decrypted in
 * two stages before Gson parses it, and the stop, destroy and heartbeat calls return only an
 * outcome.
 */
package com.hikvision.logisticscloud.http;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.bean.RequestException;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.LogUtils;
import com.hikvision.logisticscloud.util.RSAUtils;

import java.io.IOException;
import java.security.PrivateKey;

import okhttp3.MediaType;

/**
 * 视频服务
 */
public class VideoService {
	
    public static final String TAG = "VideoService";
	
	/** 请求参数体的类型 */
	private static final String MEDIA_TYPE_JSON = "application/json";
	
	/** 移动终端服务器地址 */
	private static final String URL_TYPE_HTTP = GlobalApplication.getInstance().getServerUrl();
	
	/**
	 * Paths appended to URL_TYPE_HTTP, which is read once when the class is initialised, so a
	 * later change to the server URL in GlobalApplication is not seen by the methods that use it;
	 * keepHeartbeat reads the URL on every call instead.
	 */
	private static final String URL_VIDEO_SERVICE_TOKEN    = "/lep/mobile/authorize/mobileAuthToken";
	private static final String URL_VIDEO_KEEP_HEART_BEAT  = "/lep/mobile/video/videoHeartbeat";
	private static final String URL_VIDEO_CONNECTION       = "/b/lep/video/establishConnection";
	private static final String URL_VIDEO_DESTROY_CONNECTION = "/b/lep/video/destroyConnection";
	
	private static final String URL_VIDEO_START_PREVIEW    = "/b/lep/video/startPreview";
	private static final String URL_VIDEO_STOP_PREVIEW     = "/b/lep/video/stopPreview";
	private static final String URL_VIDEO_START_PLAYBACK   = "/b/lep/video/startPlayback";
	private static final String URL_VIDEO_STOP_PLAYBACK    = "/b/lep/video/stopPlayback";
	private static final String URL_VIDEO_PLAYBACK_GETURL  = "/b/lep/video/playbackUrl";
	
	/**
	 * isSuccess needs both conditions at once: code equal to this value and msg containing
	 * RESULT_MSG_SUCCESS.
	 */
	private static final int RESULT_CODE_OK = 0;
	private static final String RESULT_MSG_SUCCESS = "success";

	
	/**
	 * Checks the success-flag form of reply that serviceToken receives; a null reply counts as
	 * failure.
	 */
	public static boolean isResponseOk(JSONObject response) {
		if (response != null)
			return response.getBoolean("success");
		
		return false;
	}
	
	
	
	/**
	 * Checks the code-and-msg form of reply used by every call except serviceToken. msg is matched
	 * with contains, not equals, and is case-sensitive: a msg of "operation success" with code 0
	 * passes, while "success" with code 1 fails, and a null reply gives false.
	 */
	public static boolean isSuccess(JSONObject response) {
		if (response != null) {
			Integer code = response.getInteger("code");
			String msg = response.getString("msg");
			if (msg.contains(RESULT_MSG_SUCCESS)
					&& code.intValue() == RESULT_CODE_OK) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 调取视频的token
	 */
	public static boolean serviceToken(String cameraId, String scheme, String session) throws RequestException, Exception {
		// Posts the camera id, scheme and session. When the reply's success flag is true, the
		// token inside data is stored in GlobalApplication and true is returned. A false flag
		// raises RequestException carrying the server msg. An empty body, or a missing or empty
		// data object, yields false without storing anything.
		JSONObject param = new JSONObject();
		param.put("cameraId", cameraId);
		param.put("scheme", scheme);
		param.put("session", session);
		String result = OkHttpUtils
				.postString().mediaType(MediaType.parse(MEDIA_TYPE_JSON))
				.content(param.toJSONString())
				.url(URL_TYPE_HTTP + URL_VIDEO_SERVICE_TOKEN).build()
				.execute().body().string();
		LogUtils.d(TAG, result);
		if (!TextUtils.isEmpty(result)) {
			JSONObject resultObject = JSONObject.parseObject(result);
			// isResponseOk is also false for a null parse result, so in that case re is thrown
			// with no message set.
			if (!isResponseOk(resultObject)){
				RequestException re = new RequestException();
				if (resultObject != null)
					re.setMsg(resultObject.getString("msg"));
				throw re;
			}
			
			JSONObject data = resultObject.getJSONObject("data");
			if (data != null && !data.isEmpty()) {
				String token = data.getString("token");
				// Overwrites any token stored earlier; a data object without a token key stores
				// null.
				GlobalApplication.getInstance().setToken(token);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 建立连接
	 */
	public static boolean establishConnection(String scheme, String authToken, String cameraId) throws RequestException, Exception {
		// Unlike serviceToken, a failed reply does not throw here: any reply that fails isSuccess
		// returns false. The client token is read from the top level of the reply, not from a data
		// object, and is stored in GlobalApplication before true is returned.
		JSONObject param = new JSONObject();
		param.put("scheme", scheme);
		param.put("authToken", authToken);
		param.put("cameraId", cameraId);
		String result = OkHttpUtils
				.postString().mediaType(MediaType.parse(MEDIA_TYPE_JSON))
				.content(param.toJSONString())
				.url(URL_TYPE_HTTP + URL_VIDEO_CONNECTION).build()
				.execute().body().string();
	    LogUtils.d(TAG, result);
		
		if (!TextUtils.isEmpty(result)) {
			JSONObject resultObject = JSONObject.parseObject(result);
			if (isSuccess(resultObject)) {
				String clientToken = resultObject.getString("clientToken");
				GlobalApplication.getInstance().setClientToken(clientToken);
				return true;
			} 
		}
		return false;
	}
	
	/**
	 * 保持心跳
	 */
	public static boolean keepHeartbeat(String clientToken) throws RequestException, Exception {
		JSONObject param = new JSONObject();
		// The session comes from GlobalApplication rather than from a parameter, and the base URL
		// is fetched afresh on each call rather than taken from URL_TYPE_HTTP.
		String session = GlobalApplication.getInstance().getSessionId();
		param.put("clientToken", clientToken);
		param.put("session", session);
		String result = OkHttpUtils
					.postString()
					.mediaType(MediaType.parse(MEDIA_TYPE_JSON))
					.content(param.toJSONString())
					.url(GlobalApplication.getInstance().getServerUrl()
							+ URL_VIDEO_KEEP_HEART_BEAT).build().execute().body().string();
		LogUtils.d(TAG, result);
		// Only true or false comes back; nothing from the reply is stored, and a failed reply does
		// not throw.
		if (!TextUtils.isEmpty(result)) {
			JSONObject resultObject = JSONObject.parseObject(result);
			return isSuccess(resultObject);
		}
		return false;
	}
	
	/**
	 * 销毁连接
	 */
	public static boolean destroyConnection(String clientToken) throws RequestException, Exception {
		// A reply that fails isSuccess throws RequestException with the server msg, so false comes
		// back only for an empty body. The client token stored in GlobalApplication is left as it
		// is.
		JSONObject param = new JSONObject();
		param.put("clientToken", clientToken);
		String result = OkHttpUtils
				.postString().mediaType(MediaType.parse(MEDIA_TYPE_JSON))
				.content(param.toJSONString())
				.url(URL_TYPE_HTTP + URL_VIDEO_DESTROY_CONNECTION).build()
				.execute().body().string();
		LogUtils.d(TAG, result);
		
		if (!TextUtils.isEmpty(result)) {
			JSONObject resultObject = JSONObject.parseObject(result);
			if (isSuccess(resultObject))
				return true;
			else {
				RequestException re = new RequestException();
				if (resultObject != null)
					re.setMsg(resultObject.getString("msg"));
				throw re;
			}
		}
		return false;
	}
	
	/**
	 * 开始预览
	 */
	public static VideoInfo startPreview(String clientToken, String modulus, String exponent, PrivateKey privateKey) throws RequestException, IOException, JSONException, Exception {
		// Sends the modulus and exponent strings with the client token. privateKey is used only to
		// unwrap the reply's key field, and a successful reply is then decoded in the two stages
		// below.
		JSONObject param = new JSONObject();
		param.put("clientToken", clientToken);
		param.put("modulus", modulus);
		param.put("exponent", exponent);
		String response = OkHttpUtils
				.postString().mediaType(MediaType.parse(MEDIA_TYPE_JSON))
				.content(param.toJSONString())
				.url(URL_TYPE_HTTP + URL_VIDEO_START_PREVIEW).build()
				.execute().body().string();
		LogUtils.d(TAG, response);
		
		if (!TextUtils.isEmpty(response)) {
			JSONObject resultObject = JSONObject.parseObject(response);
			if (isSuccess(resultObject)) {
				//若成功，解密参数
				byte[] decodeBytes = RSAUtils.decryptData(Base64.decode(resultObject.getString("key"), Base64.NO_WRAP),
						privateKey);
				String sessionKey = new String(decodeBytes);
				String encryptedPara = resultObject.getString("para");
				String decrypted = "";
				// Stage two: para is decrypted with that session key. Only this step is caught,
				// and its failure makes the method return null instead of throwing.
				try {
					decrypted = RSAUtils.Decrypt(encryptedPara, sessionKey);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				Gson gson = new Gson();
				// Gson maps the decrypted JSON onto VideoInfo by field name, so keys such as
				// camera_guid and query_record must match exactly.
				return gson.fromJson(decrypted, VideoInfo.class);
			}else{
				RequestException re = new RequestException();
				re.setMsg(resultObject.getString("msg"));
				throw re;
			}
		}
		// Reached only for an empty body, so a null result means either no reply or a failed
		// second stage.
		return null;
	}
	
	/**
	 * 停止预览
	 */
	public static boolean stopPreview(String clientToken, long flow) throws RequestException, Exception {
		// flow is sent as a JSON number. Success returns true, a failed reply throws
		// RequestException with the msg, and an empty body returns false.
		JSONObject param = new JSONObject();
		param.put("clientToken", clientToken);
		param.put("flow", flow);
		String result = OkHttpUtils
				.postString().mediaType(MediaType.parse(MEDIA_TYPE_JSON))
				.content(param.toJSONString())
				.url(URL_TYPE_HTTP + URL_VIDEO_STOP_PREVIEW).build()
				.execute().body().string();
		LogUtils.d(TAG, result);
		
		if (!TextUtils.isEmpty(result)) {
			JSONObject resultObject = JSONObject.parseObject(result);
			if (isSuccess(resultObject))
				return true;
			else {
				RequestException re = new RequestException();
				if (resultObject != null)
					re.setMsg(resultObject.getString("msg"));
				throw re;
			}
		}
		return false;
	}
	
    /**
     * 开始回放
     */
	public static VideoInfo startPlayback(String clientToken, String modulus, String exponent, String startTime,
			String endTime, PrivateKey privateKey) throws RequestException,
			Exception {
		// Follows the same request shape and two-stage decryption as startPreview, adding the
		// start and end time strings as given.
		JSONObject param = new JSONObject();
		param.put("clientToken", clientToken);
		param.put("modulus", modulus);
		param.put("exponent", exponent);
		param.put("startTime", startTime);
		param.put("endTime", endTime);
		// Always 1; callers have no parameter to send another value.
		param.put("queryVrm", 1);
		String result = OkHttpUtils
				.postString().mediaType(MediaType.parse(MEDIA_TYPE_JSON))
				.content(param.toJSONString())
				.url(URL_TYPE_HTTP + URL_VIDEO_START_PLAYBACK).build()
				.execute().body().string();
		LogUtils.d(TAG, result);
		if (!TextUtils.isEmpty(result)) {
			JSONObject resultObject = JSONObject.parseObject(result);
			if (isSuccess(resultObject)) {
				// 若成功，解密参数
				byte[] decodeBytes = RSAUtils.decryptData(Base64.decode(
						resultObject.getString("key"), Base64.NO_WRAP), privateKey);
				String sessionKey = new String(decodeBytes);
				String encryptedPara = resultObject.getString("para");
				String decrypted = "";
				try {
					decrypted = RSAUtils.Decrypt(encryptedPara, sessionKey);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				Gson gson = new Gson();
				return gson.fromJson(decrypted, VideoInfo.class);
			}else {
				RequestException re = new RequestException();
				if(resultObject != null)
					re.setMsg(resultObject.getString("msg"));
				throw re;
			}
		}
		// Null results come from an empty body or a failed decryption of para; a failed reply
		// throws instead.
		return null;
	}
	
	/**
	 * 停止回放
     */
	public static boolean stopPlayback(String clientToken, long flow)
			throws RequestException, Exception {
		// Mirrors stopPreview against the playback stop path, with the same rules of throwing on
		// failure and returning false on an empty body.
		JSONObject param = new JSONObject();
		param.put("clientToken", clientToken);
		param.put("flow", flow);
		String result = OkHttpUtils
				.postString().mediaType(MediaType.parse(MEDIA_TYPE_JSON))
				.content(param.toJSONString())
				.url(URL_TYPE_HTTP + URL_VIDEO_STOP_PLAYBACK).build()
				.execute().body().string();
		LogUtils.d(TAG, result);

		if (!TextUtils.isEmpty(result)) {
			JSONObject resultObject = JSONObject.parseObject(result);
			if (isSuccess(resultObject))
				return true;
			else {
				RequestException re = new RequestException();
				if (resultObject != null)
					re.setMsg(resultObject.getString("msg"));
				throw re;
			}
		}
		return false;
	}
	
	/**
	 * 获取nru的回放地址
	 */
	public static String getNPCPlayBackUrl(String clientToken, String startTime,
			String endTime, long fileSize) throws RequestException, Exception 
	{
		// Here para is read as a plain JSON object, not as an encrypted string as in the start
		// calls, and its url field is returned; fileSize is sent as a number.
		JSONObject param = new JSONObject();
		param.put("clientToken", clientToken);
		param.put("startTime", startTime);
		param.put("endTime", endTime);
		param.put("fileSize", fileSize);
		String result = OkHttpUtils
				.postString().mediaType(MediaType.parse(MEDIA_TYPE_JSON))
				.content(param.toJSONString())
				.url(URL_TYPE_HTTP + URL_VIDEO_PLAYBACK_GETURL).build()
				.execute().body().string();
		LogUtils.d(TAG, result);
		
		// Stays empty, never null, when the body is empty or para is missing or has no url key; a
		// failed reply throws RequestException instead.
		String url = "";
		if (!TextUtils.isEmpty(result)) 
		{
			JSONObject resultObject = JSONObject.parseObject(result);
			if (isSuccess(resultObject)) 
			{
				JSONObject urlJson = resultObject.getJSONObject("para");
				if (urlJson != null && urlJson.containsKey("url"))
				{
					url = urlJson.getString("url");
				}
				return url;
			}
			else 
			{
				RequestException re = new RequestException();
				if (resultObject != null)
					re.setMsg(resultObject.getString("msg"));
				throw re;
			}
		}
		return url;
	}
}
