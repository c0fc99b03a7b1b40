/*
 * Events JZPenSingleton sends about discovery, connection, battery, sync mode and points, plus two
 * questions it asks for each received point: its real page, and whether to hold it back from the
 * database.
 */
package com.telveria.smartpen.connect;

import com.bbb.bpen.model.Pen;
import com.telveria.smartpen.db.PointDataEntity;
import com.telveria.smartpen.db.PointDataEntity2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 智能笔服务回调
 */
public interface PenServiceListener {

    /**
     * A fresh copy of the pens found since the last startScan.
     */
    void discoverPensChange(ArrayList<Pen> penList);

    /**
     * 当前连接的笔，断开后为 null
     */
    void connectedPenStatusChange(Pen pen);

    /**
     * 0 正在链接，1 链接成功，2 链接失败，3 断开链接，4 链接超时
     */
    void connectPenStatusChange(int status);

    /**
     * 0 离线模式，1 实时模式
     */
    void dataSyncModeChange(int dataSyncMode);

    void sdkConnectPenStatusChange(int op, int status, int errorCode);

    void batteryStatusChange(int percent);

    /**
     * 已入库的笔迹点
     */
    void receivePenPointData(List<PointDataEntity> data, int dataSyncMode);

    /**
     * 实时模式下写完的一笔，text 为其 JSON
     */
    void receivePenOnlinePointDataByStroke(List<PointDataEntity2> data, String text);

    void unSynchronizedDataWithPercentage(float percent);

    /**
     * 返回 true 时该点暂不入库，由 cancelDelayInsertPointData 再入库
     */
    boolean interceptReceivedPenPointData(PointDataEntity data);

    /**
     * 返回该点实际的页码信息：pi、pt
     */
    HashMap<String, Long> interceptReceivedPenPointDataPageInfo(long pageId, int pageType);

    /**
     * JZPenSingleton passes true, the new version as onlineVersion and empty strings for the rest.
     */
    void checkFirmwareVersion(boolean isNew, String localVersion, String onlineVersion, String firmwareUrl);
}
