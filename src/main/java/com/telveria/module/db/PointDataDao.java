/*
 * Reads all stored point rows and inserts any number at once.
 */
package com.telveria.module.db;

import java.util.List;

public interface PointDataDao {
    List<PointDataEntity> getAllPointDatas();

    void insertPointData(PointDataEntity... pointDatas);
}
