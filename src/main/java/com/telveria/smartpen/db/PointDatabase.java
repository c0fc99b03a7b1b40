/*
 * Room database over the PointData and QueryTimeStamp tables at schema version 1, reached through
 * pointDataDao.
 */
package com.telveria.smartpen.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * 笔迹数据库，实现见 PointDatabase_Impl
 */
@Database(entities = {PointDataEntity.class, QueryTimeStampEntity.class}, version = 1, exportSchema = false)
public abstract class PointDatabase extends RoomDatabase {

    public abstract PointDataDao pointDataDao();
}
