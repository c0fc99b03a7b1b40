/*
 * Callbacks that hand stored points to an uploader and report upload counts, unsynced counts and
 * the sync mode.
 */
package com.telveria.smartpen.db;

import java.util.List;

/**
 * 笔迹上传回调
 */
public interface UploadPointDataListener {

    boolean canUploadPointData();

    void uploadPointData(List<PointDataEntity> pointDataEntities, String userId);

    void uploadPointDataCount(Long uploadPointDataCount);

    int getSyncMode();

    void unSyncPointDataCount(long unSyncPointDataCount);
}
