/*
 * Retrofit interface with two POST calls that send a PtzControlBean body to the ptzStart and
 * ptzStop paths and return BaseResObj.
 */
package com.hikvision.logisticscloud.video.ptzview;

import com.hikvision.logisticscloud.http.BaseResObj;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PtzApi {

    @POST("/lep/mobile/video/ptzStart")
    Call<BaseResObj> startPtz(@Body PtzControlBean ptzControlBean);

    @POST("/lep/mobile/video/ptzStop")
    Call<BaseResObj> stopPtz(@Body PtzControlBean ptzControlBean);
}
