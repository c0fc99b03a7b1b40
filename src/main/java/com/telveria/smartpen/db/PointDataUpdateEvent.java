/*
 * Immutable EventBus message carrying a page key pi_pt and the id of the first inserted point.
 */
package com.telveria.smartpen.db;

/**
 * PointData更新通知beans
 */
public class PointDataUpdateEvent {

    public final String key;
    public final long id;

    public PointDataUpdateEvent(String key, long id) {
        this.key = key;
        this.id = id;
    }
}
