/*
 * Room row for one pen point in table PointData. Each stored column also carries @Expose, so a
 * Gson set to write only exposed fields sends the same columns; ignorePageId is neither stored nor
 * exposed.
 */
package com.telveria.smartpen.db;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

/**
 * 笔迹点数据 (table PointData)
 * si / ei 为 0 表示笔画的起点 / 终点，与 PenPointData 一致
 */
@Entity(tableName = "PointData")
public class PointDataEntity {

    @PrimaryKey
    @Expose
    public long id;
    @Expose
    public long pi;
    @Expose
    public int pt;
    @Expose
    public float x;
    @Expose
    public float y;
    @Expose
    public float w;
    @Expose
    public int si;
    @Expose
    public int ei;
    @Expose
    public long ts;
    @Expose
    public long se;
    @Expose
    public int fc;
    @Expose
    public int tk;
    @Expose
    public String sid;
    @Expose
    public int online;
    @Expose
    public String userId;
    @Expose
    public String deviceId;
    @Expose
    public boolean sync;
    @Expose
    public boolean sync2;

    /**
     * 不入库：该点的页码不作为依据
     */
    @Ignore
    public boolean ignorePageId;
}
