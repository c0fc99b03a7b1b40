/*
 * Flat row of one pen point's values, with the same fields as PenPointData plus an integer id.
 */
package com.telveria.module.db;

public class PointDataEntity {

    public int id;

    public long pi;

    public float x;

    public float y;

    public float w;

    public int si;

    public int ei;

    public long ts;

    public int pt;

    public String sid;

    public long se;

    public String userId;
}
