// Stand-in for the pen SDK (a Bluetooth device that cannot be had here): only the members this project calls.
package com.bbb.bpen.model;

public class PointData {
    private int paper_type;
    private long page_id;
    private float x;
    private float y;
    private boolean stroke_start;
    private int time_stamp;
    private boolean stroke_end;
    private float linewidth;

    public PointData(int paper_type, long page_id, float x, float y, int force, boolean stroke_start, int time_stamp, boolean stroke_end) {
        this.paper_type = paper_type;
        this.page_id = page_id;
        this.x = x;
        this.y = y;
        this.stroke_start = stroke_start;
        this.time_stamp = time_stamp;
        this.stroke_end = stroke_end;
    }

    public int getPaper_type() {
        return paper_type;
    }

    public long getPage_id() {
        return page_id;
    }

    public float get_x() {
        return x;
    }

    public float get_y() {
        return y;
    }

    public float getlinewidth() {
        return linewidth;
    }

    public boolean isStroke_start() {
        return stroke_start;
    }

    public void setStroke_start(boolean stroke_start) {
        this.stroke_start = stroke_start;
    }

    public boolean isStroke_end() {
        return stroke_end;
    }

    public int getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(int time_stamp) {
        this.time_stamp = time_stamp;
    }
}
