/*
 * Retrofit interface for one POST that sends a caller-built body with an Authorization header and
 * parses the reply as StrokesResultData.
 */
package com.telveria.smartpen.network;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * 笔迹查询接口
 */
public interface PointDataService {

    @POST("qbms/strokeRest/queryComplexStrokeV3s")
    Call<StrokesResultData> queryStrokes(@Header("Authorization") String token, @Body RequestBody body);
}
