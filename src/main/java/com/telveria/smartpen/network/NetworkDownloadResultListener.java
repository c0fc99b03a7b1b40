/*
 * Callbacks for a stroke download: the caller supplies a page's saved timestamps, then gets the
 * result with a timestamp map, or a failure.
 */
package com.telveria.smartpen.network;

import java.util.HashMap;

/**
 * 下载笔迹的网络请求回调
 */
public interface NetworkDownloadResultListener {

    void requestSuccess(StrokesResultData strokesResultData, HashMap<String, String> lastTimeStamp);

    void requestFailure();

    /**
     * 查询该页上次下载到的时间戳：studentLastTimeStamp、teacherLastTimeStamp
     */
    HashMap<String, String> getLastTimeStamp(String userId, Long pageId, String paperType);
}
