/*
 * Callbacks reporting an upload's success, failure message, in-progress state and readiness to
 * continue.
 */
package com.telveria.smartpen.network;

/**
 * 上传笔迹的网络请求回调
 */
public interface NetworkUploadResultListener {

    void requestSuccess();

    void requestFailure(String message);

    void isRequesting(boolean isRequesting);

    void canContinueToUpload();
}
