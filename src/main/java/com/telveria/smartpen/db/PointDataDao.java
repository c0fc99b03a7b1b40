package com.telveria.smartpen.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

/**
 * PointData Dao
 */

@Dao
public interface PointDataDao {

    /**
     * 新增笔迹点数据
     *
     * @param pointDataEntities
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPointData(List<PointDataEntity> pointDataEntities);

    /**
     * 更新笔迹点数据
     *
     * @param pointDataEntities
     */
    @Update
    void updatePointData(List<PointDataEntity> pointDataEntities);

    /**
     * @param userId
     * @param pi
     * @param pt
     * @param id
     * @return
     */
    @Query("SELECT * FROM PointData WHERE userId = :userId AND pi = :pi AND pt = :pt AND id > :id")
    List<PointDataEntity> queryUpdatePointDataById(String userId, long pi, int pt, long id);

    /**
     * 订阅更新笔迹数据
     *
     * @param userId
     * @param pi
     * @param pt
     * @return
     */
    @Query("SELECT MAX(id) FROM PointData WHERE userId = :userId AND pi = :pi AND pt = :pt")
    Flowable<Long> subscribeUpdatePointData(String userId, long pi, int pt);

    /**
     * 删除笔迹数据
     *
     * @param userId
     * @param pi
     * @param pt
     * @param online
     * @return
     */
    @Query("DELETE FROM PointData WHERE userId = :userId AND pi = :pi AND pt = :pt AND online = :online")
    int deletePointData(String userId, long pi, int pt, boolean online);

    /**
     * 查找最新笔迹编号
     *
     * @param deviceId
     * @param pi
     * @param pt
     * @return
     */
    @Query("SELECT MAX(id) FROM PointData WHERE deviceId = :deviceId AND pi = :pi AND pt = :pt")
    long nextSort(String deviceId, long pi, int pt);

    /**
     * 完成笔迹点数据最后的同步时间
     *
     * @param queryTimeStampEntity
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertQueryTimeStamp(QueryTimeStampEntity queryTimeStampEntity);

    /**
     * 删除笔迹点数据最后同步时间
     *
     * @param userId
     * @param pageId
     * @param paperType
     * @return
     */
    @Query("DELETE FROM QueryTimeStamp WHERE userId = :userId AND pageId =:pageId and paperType = :paperType")
    int deleteDownloadTimeStamp(String userId, long pageId, String paperType);

    /**
     * 查询笔迹点数据最后同步时间
     *
     * @param userId
     * @param pageId
     * @param paperType
     * @return
     */
    @Query("SELECT * FROM QueryTimeStamp WHERE userId = :userId AND pageId = :pageId  AND paperType = :paperType LIMIT 1")
    QueryTimeStampEntity queryDownloadTimeStamp(String userId, long pageId, String paperType);

    /**
     * 查询未同步数据
     * 请谨辑操作，该函数权限容量较大
     *
     * @param sync 是否已同步
     * @return List<PointDataEntity> 列表
     */
    @Query("SELECT * FROM PointData WHERE sync = :sync ORDER BY id ASC")
    List<PointDataEntity> queryAllUnSyncPointData(boolean sync);

    /**
     * 查询笔记总数
     */
    @Query("SELECT COUNT(*) FROM PointData")
    Long getAllPointDataCount();

    /**
     * Counts points strictly inside the box: x between bottomx and topx, and y between bottomy and
     * topy, with the bounds excluded. A box whose top values are not above its bottom values
     * counts 0.
     */
    @Query("SELECT COUNT(*) FROM PointData WHERE userId = :userId AND pi = :pi AND pt = :pt AND x < :topx AND x > :bottomx AND y < :topy AND y > :bottomy ")
    Long queryAllPointDataScopeCount(String userId, long pi, int pt, float topx, float topy, float bottomx, float bottomy);

    /**
     * 订阅需要同步的笔迹数量
     *
     * @param sync 是否已同步
     * @return Flowable<Long>
     */
    @Query("SELECT COUNT(*) FROM PointData WHERE sync = :sync")
    Flowable<Long> subscribeUploadPointData(boolean sync);

    /**
     * 查询一段时间内需要上传的笔迹数据的 userId
     *
     * @param id   笔迹数据主键
     * @param ts   最小上传时间
     * @param sync 是否已同步
     * @return 用户 Id
     */
    @Query("SELECT userId FROM PointData WHERE id > :id AND ts < (:ts - 500) AND sync = :sync LIMIT 1")
    String queryWaitingUploadPointDataUserId(long id, long ts, boolean sync);

    /**
     * Same as queryWaitingUploadPointDataUserId, but limited to rows whose online column equals
     * :online. A row qualifies only if its ts is more than 500 ms before :ts, so :ts 10000 admits
     * ts below 9500. Returns null when no row matches.
     */
    @Query("SELECT userId FROM PointData WHERE id > :id AND ts < (:ts - 500) AND sync = :sync AND online = :online LIMIT 1")
    String queryWaitingUploadPointDataUserIdByOffline(long id, long ts, boolean sync, int online);
    /**
     * 获取下一段需要上传的笔迹数据
     * @param id    笔迹数据主键
     * @param ts    最小上传时间
     * @param sync  是否已同步
     * @param limit 检测数量
     * @return List<PointDataEntity>
     */
    @Query("SELECT * FROM PointData WHERE userId = :userId AND id > :id AND ts < (:ts - 500) And sync = :sync LIMIT :limit")
    List<PointDataEntity> queryNextUploadPointData(String userId, long id, long ts, boolean sync, long limit);

    /**
     * Batch counterpart of queryWaitingUploadPointDataUserIdByOffline, with the same online and
     * 500 ms filters. There is no ORDER BY, so which rows fill the limit follows SQLite's scan
     * order.
     */
    @Query("SELECT * FROM PointData WHERE userId = :userId AND id > :id AND ts < (:ts - 500) And sync = :sync AND online = :online LIMIT :limit")
    List<PointDataEntity> queryNextUploadPointDataByOffline(String userId, long id, long ts, boolean sync, int online, long limit);
    /**
     * 查询笔迹用户的某段 id 笔迹点数据
     *
     * @param userId 用户 id
     * @param id     笔迹数据主键
     * @param ts     最小上传时间
     * @param sync   是否已同步
     * @return List<PointDataEntity> 笔迹数据 Entity 列表
     */
    @Query("SELECT * FROM PointData WHERE userId = :userId AND id <= :id AND ts < :ts AND sync = :sync")
    List<PointDataEntity> queryUploadPointData(String userId, long id, long ts, boolean sync);

    /**
     * 查询未同步数据总数
     *
     * @param sync 是否已同步
     * @return 未同步数据总数
     */
    @Query("SELECT COUNT(*) FROM PointData WHERE sync = :sync")
    Long queryUnSyncPointData(boolean sync);

    /**
     * Only pi and pt are selected, so every other field of the returned entities keeps its
     * default. Each distinct page pair appears once.
     */
    @Query("SELECT DISTINCT pi, pt FROM PointData WHERE userId = :userId")
    List<PointDataEntity> queryAllPointDataPageId(String userId);

}
