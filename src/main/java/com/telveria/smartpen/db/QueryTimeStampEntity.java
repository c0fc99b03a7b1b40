/*
 * One row per user, page and paper type keeps the last downloaded timestamps for student and
 * teacher strokes.
 */
package com.telveria.smartpen.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * 笔迹下载的最后时间戳 (table QueryTimeStamp)
 */
@Entity(tableName = "QueryTimeStamp", primaryKeys = {"userId", "pageId", "paperType"})
public class QueryTimeStampEntity {

    // The two string key columns default to empty strings, so the @NonNull composite key is never
    // null.
    @NonNull
    public String userId = "";
    public long pageId;
    @NonNull
    public String paperType = "";
    public String studentLastTimeStamp;
    public String teacherLastTimeStamp;
}
