/*
 * Wraps a Room store of pen points behind one shared instance: it inserts points and announces
 * them on EventBus, answers count and page queries, and feeds uploads. subscribeUploadPointData
 * stores a listener and starts a one-second timer on the io scheduler. Each tick stamps
 * lastCheckUploadTime and calls uploadPointData. That method asks the listener whether and how to
 * upload, picks one user's pending points, and hands the listener either a batch or an empty list.
 * initDatabase must run first, because every DAO call goes through pointDataDao.
 */
package com.telveria.smartpen.db;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * 单例数据库数据访问类
 * 所有的数据库操作在这里完成
 */
public class DataBaseSingleton {

    private static final DataBaseSingleton single = new DataBaseSingleton();

    public static DataBaseSingleton getInstance() {
        return single;
    }

    /**
     * Null until initDatabase gets a non-null context; DAO-backed methods called earlier throw
     * NullPointerException.
     */
    public PointDataDao pointDataDao;
    //定时器检测间隔，默认 1000 毫秒
    private final int checkInterval = 1000;
    //最小批量上传笔迹数，默认 100 个
    private final int minUploadCountLimit = 100;
    private final Gson gson;
    /**
     * While this is null, timer ticks return without touching the database.
     */
    private UploadPointDataListener listener;
    private Disposable uploadIntervalDisposable = null;

    /**
     * Unsynced total from the latest uploadPointData run, and 0 when no batch is found.
     */
    public static long staticUnSyncCount = 0;

    public DataBaseSingleton() {
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public void initDatabase(Context context) {
        // A null context leaves pointDataDao unchanged.
        if (context != null) {
            PointDatabase database = Room.databaseBuilder(context, PointDatabase.class, "pen_point_database").build();
            pointDataDao = database.pointDataDao();
        }
    }

    /**
     * 订阅是否需要上传笔迹数据
     * 通过订阅和轮询的方式获取到是否有需要上传的笔迹
     *
     * @param listener
     */
    public void subscribeUploadPointData(UploadPointDataListener listener) {
        this.listener = listener;
        startUploadInterval();
    }

    private void startUploadInterval() {
        // Disposes any earlier timer first, so only one timer ticks.
        unSubscribeUploadPointData();
        // The first tick comes after 1000 ms and then one every 1000 ms, all on io threads as
        // Room's blocking queries need. An exception from a tick ends the stream until
        // checkUploadInterval restarts it.
        uploadIntervalDisposable = Flowable.interval(checkInterval, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Throwable {
                lastCheckUploadTime = new Date().getTime();
                LogUtils.file("smart_pen_upload", "定时器检测笔迹上传");
                uploadPointData();
            }
        });
    }

    /**
     * Volatile because io threads write it and checkUploadInterval reads it on the caller's
     * thread.
     */
    static volatile long lastCheckUploadTime = new Date().getTime();

    /**
     * 检测定时器
     */
    public void checkUploadInterval() {
        LogUtils.file("smart_pen_upload", "检测笔迹上传定时器");
        LogUtils.file("smart_pen_upload", lastCheckUploadTime);
        // Restarts when no timer exists, when it was disposed, or when the last tick is over
        // checkInterval * 5 = 5000 ms old. With the last tick at 10,000 and now at 16,000 the gap
        // is 6,000, so the timer restarts.
        if (null == uploadIntervalDisposable || uploadIntervalDisposable.isDisposed() || (new Date().getTime() - lastCheckUploadTime) > (checkInterval * 5)) {
            Log.d("smart_pen", "startUploadInterval");
            LogUtils.file("smart_pen_upload", "startUploadInterval");
            startUploadInterval();
        }
    }

    public long nextSort(String deviceId, long pi, int pt) {
        // The DAO gives the highest id for this device and page, so 41 yields 42.
        return pointDataDao.nextSort(deviceId, pi, pt) + 1;
    }

    /**
     * 向数据库中插入笔迹数据
     *
     * @param pointData
     */
    public void insertPointData(List<PointDataEntity> pointData) {
        // Returns before get(0) below could throw on an empty list.
        if (pointData.size() == 0) {
            return;
        }
        LogUtils.file("smart_pen_receive", "插入笔迹");
        pointDataDao.insertPointData(pointData);
        LogUtils.file("smart_pen_receive", "准备发送笔迹");
        PointDataEntity entity = pointData.get(0);
        // Only the first point shapes the event: key pi_pt (pi 12 and pt 3 give 12_3) plus its id.
        // It is posted after the insert so subscribers find the rows.
        String key = entity.pi + "_" + entity.pt;
        LogUtils.file("smart_pen_receive", "发送笔迹通知 id = " + entity.id);
        EventBus.getDefault().post(new PointDataUpdateEvent(key, entity.id));
    }

    public String getAllUnSyncPointData() {
        List<PointDataEntity> list = pointDataDao.queryAllUnSyncPointData(false);
        return gson.toJson(list);
    }

    public Long getAllPointDataCount() {
        return pointDataDao.getAllPointDataCount();
    }

    public Long getAllPointDataCountScope(String userId, long pageId, int pageTypeInt, float topx, float topy, float bottomx, float bottomy) {
        // Counts points strictly inside the box: bottomx < x < topx and bottomy < y < topy.
        return pointDataDao.queryAllPointDataScopeCount(userId, pageId, pageTypeInt, topx, topy, bottomx, bottomy);
    }

    /**
     * 取消是否需要上传笔迹数据的定时检测机制
     */
    public void unSubscribeUploadPointData() {
        if (uploadIntervalDisposable != null) {
            uploadIntervalDisposable.dispose();
            uploadIntervalDisposable = null;
        }
    }

    /**
     * 每隔1秒查询下是否有需要上传的笔迹，
     * 如果有就调取 SDK 开放的上传笔迹方法调取上传笔迹数据的方法
     * 来实现笔迹上传的目的
     */
    public void uploadPointData() {
        if (listener == null) {
            return;
        }
        // A refusal ends the tick with no count update and no listener callback.
        boolean canUpload = listener.canUploadPointData();
        LogUtils.file("smart_pen_upload", "canUpload = " + canUpload);
        if (canUpload) {
            int syncMode = listener.getSyncMode();
            LogUtils.file("smart_pen_upload", "syncMode = " + syncMode);
            String userId = "";
            List<PointDataEntity> entities = null;
            long now = new Date().getTime();
            if (syncMode == 0) {
                // Candidates need id > 1, sync false and ts before now - 500, so now 10,000 admits
                // only ts < 9,500. In mode 0 they also need online = 0. The first match picks the
                // user.
                userId = pointDataDao.queryWaitingUploadPointDataUserIdByOffline(1, now, false, 0);
                if (userId != null && userId.length() > 0) {
                    int limit = 30;
                    entities = pointDataDao.queryNextUploadPointDataByOffline(userId, 1, now, false, 0, limit);
                }
            } else {
                userId = pointDataDao.queryWaitingUploadPointDataUserId(1, now, false);
                if (userId != null && userId.length() > 0) {
                    int limit = 30;
                    entities = pointDataDao.queryNextUploadPointData(userId, 1, now, false, limit);
                }
            }
            LogUtils.file("smart_pen_upload", "userId = " + userId);
            if (entities != null) {
                LogUtils.file("smart_pen_upload", "entities = " + entities.size());
            }
            // Reports 0 and an empty list even when rows under 500 ms old, or in mode 0 rows with
            // online ≠ 0, remain unsynced. userId may be null or empty here.
            if (entities == null || entities.size() == 0) {
                LogUtils.file("smart_pen_upload", "unSyncCount = 0");
                listener.unSyncPointDataCount(0);
                DataBaseSingleton.staticUnSyncCount = 0;
                listener.uploadPointData(new ArrayList<>(), userId);
            } else {
                //统计未同步的笔迹点数
                Long unSyncCount = pointDataDao.queryUnSyncPointData(false);
                DataBaseSingleton.staticUnSyncCount = unSyncCount;
                listener.unSyncPointDataCount(unSyncCount);
                LogUtils.file("smart_pen_upload", "unSyncCount = " + unSyncCount);
                Log.d("smart_pen_sync", "unSyncCount = " + unSyncCount);
                PointDataEntity entity = entities.get(entities.size() - 1);
                // The last of up to 30 probe rows bounds the batch: this user's unsynced rows with
                // id <= its id and ts < its ts, with any online value. A probe with id 540 and ts
                // 9,200 takes ids up to 540 stamped before 9,200.
                List<PointDataEntity> pointDataEntities = pointDataDao.queryUploadPointData(userId, entity.id, entity.ts, false);
                LogUtils.file("smart_pen_upload", "pointDataEntities = " + pointDataEntities.size());
                Log.d("smart_pen_sync", "pointDataEntities = " + pointDataEntities.size());
                if (pointDataEntities.size() > 0) {
                    long diff = (new Date()).getTime() - pointDataEntities.get(pointDataEntities.size() - 1).ts;
                    // Uploads when there are more than 100 rows or when the last returned row is
                    // over 1000 ms old. 40 rows aged 1,500 ms go up, while 40 rows aged 600 ms
                    // wait behind an empty list.
                    if (pointDataEntities.size() > minUploadCountLimit || diff > 1000) {
                        listener.uploadPointData(pointDataEntities, userId);
                    } else {
                        listener.uploadPointData(new ArrayList<>(), userId);
                    }
                } else {
                    listener.uploadPointData(new ArrayList<>(), userId);
                }
            }
        }

    }

    /**
     * 更新笔迹数据为已同步状态
     *
     * @param pointData
     */
    public void updateSyncPointData(List<PointDataEntity> pointData) {
        // Mutates the caller's objects, then @Update writes each row back by id.
        for (PointDataEntity pointDataEntity : pointData) {
            pointDataEntity.sync = true;
        }
        pointDataDao.updatePointData(pointData);
    }

    public ArrayList<HashMap<String, Double>> queryAllPointDataPageId(String userId) {
        List<PointDataEntity> pointDataEntities = pointDataDao.queryAllPointDataPageId(userId);
        ArrayList<HashMap<String, Double>> arrayList = new ArrayList<>();
        // The pair pi 12, pt 3 becomes {pi=12.0, pt=3.0}; a pi above 2^53 loses precision as a
        // double.
        for (PointDataEntity pointDataEntity : pointDataEntities) {
            HashMap<String, Double> map = new HashMap<>();
            map.put("pi", (double) pointDataEntity.pi);
            map.put("pt", (double) pointDataEntity.pt);
            arrayList.add(map);
        }
        return arrayList;
    }
}
