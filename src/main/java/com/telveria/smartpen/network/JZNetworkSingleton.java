/*
 * Sends and fetches a smart pen's stroke data and pictures over HTTP through one shared instance.
 * Uploads are gated by a busy flag and start time: canUploadPointData sets them and
 * uploadPointData clears the flag on empty input, failure or success. Stroke queries go through
 * Retrofit, with a map of in-flight parameter sets that drops duplicate queries until an answer
 * arrives. Pictures are read from a disk cache, then always refetched to refresh that cache.
 */
package com.telveria.smartpen.network;

import android.graphics.Bitmap;

import com.blankj.utilcode.util.CacheDiskStaticUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class JZNetworkSingleton {

    /**
     * 单例模式
     */
    private final static JZNetworkSingleton single = new JZNetworkSingleton();
    /**
     * Returns the instance created eagerly when the class loads.
     */
    public static JZNetworkSingleton getInstance(){
        return single;
    }

    /**
     * Volatile because the flag is cleared from OkHttp callback threads and read from the caller's
     * thread.
     */
    private volatile boolean isUploading = false;
    private volatile long lastUploadTime = new Date().getTime();
    /**
     * Refuses only while an upload is marked busy and began at most 60 s ago. Example: start at
     * t=0, ask at t=30 s gives false, ask at t=61 s gives true, so a stalled upload stops blocking
     * after a minute. On true it records the time and marks busy.
     */
    public boolean canUploadPointData(){
        long nowTime = new Date().getTime();
        if(isUploading && nowTime - lastUploadTime <= 60*1000) {
            return false;
        }
        lastUploadTime = nowTime;
        isUploading = true;
        return true;
    }

    /**
     * 请求超时时间
     */
    private static final long CONNECT_TIMEOUT = 30;
    private static final long READ_TIMEOUT = 30;
    private static final long WRITE_TIMEOUT = 30;
    /**
     * One client is reused for uploads and picture downloads, with 30-second connect, read and
     * write limits.
     */
    final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build();
    final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * 上传点阵信息数据
     * @param serviceAddress       接口地址
     * @param token                token
     * @param strokesData          点阵数据
     * @param listener             网络请求回调接口
     */
    public void uploadPointData(String serviceAddress, String token, HashMap<String, Object> strokesData, NetworkUploadResultListener listener){
        // The "strokes" entry must be an ArrayList, or the cast throws ClassCastException.
        ArrayList strokes = (ArrayList)strokesData.get("strokes");
        // A missing or empty list clears the busy flag so the next check passes, and the listener
        // hears nothing.
        if(strokes == null || strokes.size() == 0){
            isUploading = false;
            return;
        }

        listener.isRequesting(true);

        // The whole map is sent, not only the stroke list.
        final String strokesJson = gson.toJson(strokesData);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), strokesJson);
        Request request = new Request
                .Builder()
                .url(serviceAddress)
                .addHeader("Authorization", token)
                .post(body)
                .build();

        // Callbacks run on OkHttp's threads, not on the caller's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only the exception message is reported, and canContinueToUpload is not called
                // after a failure.
                listener.requestFailure(e.getMessage());
                isUploading = false;
                listener.isRequesting(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is not read; closing frees the connection.
                response.close();
                // An error status is a failed upload: the points stay unsynced.
                if (!response.isSuccessful()) {
                    // Reuses the failure path so an error status gets the same cleanup, for
                    // example reporting "HTTP 500".
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                listener.requestSuccess();
                // The flag is cleared before canContinueToUpload, so a next upload started from
                // that callback passes canUploadPointData.
                isUploading = false;
                listener.isRequesting(false);

                listener.canContinueToUpload();
            }
        });
    }


    // 正在进行中的查询请求参数，避免重复请求
    private final HashMap<HashMap<String, Object>, Boolean> requestMark = new HashMap<>();

    /**
     * 下载点阵数据
     * @param serviceAddress      接口地址
     * @param token               token
     * @param pageId              pageId
     * @param serviceType         paperType
     * @param userOrStudentId     userOrStudentId
     * @param isQueryHistory      isQueryHistory
     * @param listener            网络请求回调接口
     */
    public void queryPointData(final String serviceAddress, final String token, final Long pageId, final String serviceType, final String userOrStudentId, final int isQueryHistory,final NetworkDownloadResultListener listener){

        // Timestamp entries from the listener are merged last, so any key they share with the
        // fixed parameters replaces it.
        final HashMap lastTimeStamp = listener.getLastTimeStamp(userOrStudentId, pageId, serviceType);

        final HashMap<String, Object> params = new HashMap<>();
        params.put("pageId", pageId);
        params.put("paperType", serviceType);
        params.put("userOrStudentId", userOrStudentId);
        params.put("isQueryHistory", isQueryHistory);
        params.putAll(lastTimeStamp);

        // HashMap equality compares contents, so an identical query already in flight is dropped
        // and its listener gets no callback.
        if(requestMark.containsKey(params)){
            return;
        }

        requestMark.put(params, true);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), gson.toJson(params));

        // Removing the endpoint path leaves the base URL, and Retrofit rejects a base URL that
        // does not end in "/".
        String serviceAddressRoot = serviceAddress.replace("qbms/strokeRest/queryComplexStrokeV3s","");
        // A new Retrofit is built per query with the default Gson converter, so the response is
        // parsed without the @Expose filter.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serviceAddressRoot)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PointDataService service = retrofit.create(PointDataService.class);
        service.queryStrokes(token, requestBody).enqueue(new retrofit2.Callback<StrokesResultData>() {
            @Override
            public void onResponse(retrofit2.Call<StrokesResultData> call, retrofit2.Response<StrokesResultData> response) {
                // The mark is cleared first so the same parameters can be queried again whatever
                // the outcome.
                if(requestMark.containsKey(params)){
                    requestMark.remove(params);
                }
                if(response.body() != null){
                    // Only status 0 counts as success; any other status or a missing body calls
                    // requestFailure.
                    if(response.body().status == 0){
                        /**
                         * 开启线程，进行数据处理
                         */
                        Observable
                                .just(1)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io())
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) throws Throwable {

                                        // Copies the query's page, user and paper type onto the
                                        // result, which is then passed with the timestamp map that
                                        // was sent.
                                        response.body().pageId = pageId;
                                        response.body().userId = userOrStudentId;
                                        response.body().pageType = serviceType;

                                        listener.requestSuccess(response.body(), lastTimeStamp);
                                    }
                                });
                    }else{
                        listener.requestFailure();
                    }
                }else{
                    listener.requestFailure();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<StrokesResultData> call, Throwable t) {
                // A transport failure also clears the mark, so a retry is not taken for a
                // duplicate.
                if(requestMark.containsKey(params)){
                    requestMark.remove(params);
                }
                listener.requestFailure();
            }
        });
    }


    /**
     * 下载图片
     * @param pictureUrl 图片URL
     * @param listener   下载成功回调
     */
    public void downloadPicture(final String pictureUrl, final NetworkImageListener listener){
        // A null URL is answered at once with an empty name and no bitmap, and no request is made.
        if(pictureUrl == null){
            listener.downloadImageCallback("", null);
            return;
        }

        Request request = new Request.Builder().url(pictureUrl).build();

        // The cache key is the URL's file name, so two URLs ending in the same name share one
        // entry.
        final String imageName = FileUtils.getFileName(pictureUrl);
        final Bitmap cacheBitmap = CacheDiskStaticUtils.getBitmap(imageName);
        // A cached bitmap is delivered at once, but the download still runs to refresh the cache.
        if(cacheBitmap != null){
            listener.downloadImageCallback(pictureUrl, cacheBitmap);
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure is reported only when no cached copy was already delivered.
                if(cacheBitmap == null){
                    listener.downloadImageCallback(pictureUrl, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // Throws NullPointerException if the response has no body; otherwise the whole
                // body is read into memory.
                byte[] imageData = Objects.requireNonNull(responseBody).bytes();
                try {
                    Bitmap bitmap = ConvertUtils.bytes2Bitmap(imageData);
                    // When a cached copy was delivered, the new bitmap only updates the cache and
                    // the listener is not called again.
                    if(cacheBitmap == null){
                        listener.downloadImageCallback(pictureUrl, bitmap);
                    }
                    CacheDiskStaticUtils.put(imageName, bitmap);
                }catch (Exception ignored){
                }
            }
        });
    }

}
