/*
 * Reply of the stroke query, parsed from JSON. data holds separate student and teacher point lists
 * plus a composite picture record. The request's page, user and page type sit beside status, so
 * one object carries a whole result.
 */
package com.telveria.smartpen.network;

import com.telveria.smartpen.db.PointDataEntity;

import java.util.List;

/**
 * 笔迹查询接口的返回数据，status 为 0 表示成功
 */
public class StrokesResultData {

    public int status;
    public Data data;

    /**
     * 以下三项由 JZNetworkSingleton 按请求参数填写
     */
    public long pageId;
    public String userId;
    public String pageType;

    public static class Data {
        public List<PointDataEntity> studentStrokes;
        public List<PointDataEntity> teacherStrokes;
        public StrokeFileDomain strokeFileDomain;
    }

    /**
     * 合成图：allPicUrl 已包含 id 不大于 allPicLastId 的笔迹
     */
    public static class StrokeFileDomain {
        public String allPicUrl;
        public long allPicTime;
        public long allPicLastId;
    }
}
