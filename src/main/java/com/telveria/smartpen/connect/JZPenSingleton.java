/*
 * Runs the smart pen for the whole app as one shared instance: it checks Bluetooth, location and
 * permissions, binds the pen library's Bluetooth service, scans, connects with a timeout, and
 * turns received points into database rows. Pen events reach blueDelegate only after the service
 * connection hands it over; most are then passed to the one PenServiceListener set by
 * bindServiceListener, and while none is set they are dropped and points are not stored. Found
 * pens, the last address, the pending timeout and the stroke being drawn live in fields these
 * calls share.
 */
package com.telveria.smartpen.connect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import com.bbb.bpen.binder.BiBiBinder;
import com.bbb.bpen.command.BiBiCommand;
import com.bbb.bpen.delegate.BlueDelegate;
import com.bbb.bpen.model.Pen;
import com.bbb.bpen.model.PointData;
import com.bbb.bpen.service.BluetoothLEService;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.telveria.smartpen.db.DataBaseSingleton;
import com.telveria.smartpen.db.PointDataEntity;
import com.telveria.smartpen.db.PointDataEntity2;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 单例智能笔连接类
 * 扫描、连接、笔迹接收都在这里完成，结果通过 PenServiceListener 回调
 */
public class JZPenSingleton {

    private static final JZPenSingleton single = new JZPenSingleton();

    public static JZPenSingleton getInstance() {
        return single;
    }

    /**
     * Called on the calling thread once clearPointData's deletes are done.
     */
    public interface ClearPointDataCallback {
        void success();
    }

    public interface OtaProgressListener {
        void onProgress(boolean success, String message, int progress);
    }

    /**
     * The one receiver of events; null means events are ignored.
     */
    private PenServiceListener listener;
    /**
     * Result of bindService, so unbindService only undoes a binding that was made.
     */
    private boolean bound = false;
    //搜索结果回调的最小间隔（毫秒）
    private int discoverInterval;
    /**
     * Time of the last discovery report; 0 lets the next pen report at once.
     */
    private long lastDiscoverTime = 0;
    /**
     * Pens of the current scan, one per address.
     */
    private final ArrayList<Pen> penList = new ArrayList<>();
    //最后连接的笔地址，断线后由 checkConnectInterval 重连
    private String lastAddress;
    private int lastTimeout;
    /**
     * Non-null only while an attempt waits for its outcome; checkConnectInterval reads it so it
     * never starts a second attempt over a pending one.
     */
    private Disposable connectTimeoutDisposable;
    //0 离线模式，1 实时模式
    private int syncMode = 1;
    private long lastId = 0;
    /**
     * Points of the real-time stroke in progress, emptied when its end point arrives.
     */
    private final ArrayList<PointDataEntity2> strokePointData = new ArrayList<>();
    private final Gson gson = new Gson();

    private Context getContext() {
        return Utils.getApp();
    }

    public void checkPermissions(CheckPermissionsListener checkListener) {
        // Checks stop at the first problem: no adapter gives 1, adapter off 2, location services
        // off 3; only then are permissions asked for, giving success, 4 on a partial grant or 5 on
        // refusal.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            checkListener.requestPermissionsFailure(1, "该设备不支持蓝牙或没有蓝牙模块");
        } else if (!adapter.isEnabled()) {
            checkListener.requestPermissionsFailure(2, "蓝牙功能尚未打开，请打开蓝牙");
        } else if (!isLocServiceEnable()) {
            checkListener.requestPermissionsFailure(3, "定位功能尚未打开，请打开定位");
        } else {
            XXPermissions permissions = XXPermissions.with(ActivityUtils.getTopActivity())
                    .permission("android.permission.ACCESS_COARSE_LOCATION")
                    .permission("android.permission.ACCESS_FINE_LOCATION");
            // From Android 12, scanning, connecting and advertising are runtime permissions of
            // their own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.permission("android.permission.BLUETOOTH_ADVERTISE")
                        .permission("android.permission.BLUETOOTH_CONNECT")
                        .permission("android.permission.BLUETOOTH_SCAN");
            }
            permissions.request(new OnPermissionCallback() {
                //部分授予时 onGranted 与 onDenied 都会回调，只回答一次
                private boolean answered = false;

                @Override
                public void onGranted(List<String> granted, boolean all) {
                    answered = true;
                    if (all) {
                        checkListener.requestPermissionsSuccess();
                    } else {
                        checkListener.requestPermissionsFailure(4, "获取部分权限成功，但部分权限未正常授予");
                    }
                }

                @Override
                public void onDenied(List<String> denied, boolean never) {
                    if (!answered) {
                        checkListener.requestPermissionsFailure(5, "权限未授予");
                    }
                }
            });
        }
    }

    private boolean isLocServiceEnable() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // GPS or network location, either one, counts as on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void bindService(Activity activity) {
        // The application context keeps the binding alive past this activity; conn installs the
        // delegate once the service connects.
        bound = activity.getApplicationContext().bindService(new Intent(activity, BluetoothLEService.class), conn, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Activity activity) {
        if (bound) {
            activity.getApplicationContext().unbindService(conn);
            bound = false;
        }
    }

    /**
     * Must come before scanning or connecting, or their events go nowhere; discoverInterval is the
     * least number of milliseconds between discovery reports.
     */
    public void bindServiceListener(Activity activity, int discoverInterval, PenServiceListener listener) {
        this.discoverInterval = discoverInterval;
        this.listener = listener;
    }

    public void removeServiceListener() {
        listener = null;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void startScan() {
        // Clearing the list and the throttle makes the first pen of this scan report at once;
        // stopping first restarts a scan already running.
        penList.clear();
        lastDiscoverTime = 0;
        BiBiCommand.stopscan(getContext());
        BiBiCommand.startScanWithQueue(getContext());
    }

    public void stopScan() {
        BiBiCommand.stopscan(getContext());
        // Reports the full list, including pens the throttle held back.
        if (listener != null) {
            listener.discoverPensChange(new ArrayList<>(penList));
        }
    }

    /**
     * Reports 0 at once, then 1 or 2 from the delegate; if neither comes within timeout
     * milliseconds the timer reports 4. A new call cancels the old timer first, so only the latest
     * attempt can time out.
     */
    public void connect(String address, int timeout) {
        lastAddress = address;
        lastTimeout = timeout;
        cancelConnectTimeout();
        if (listener != null) {
            listener.connectPenStatusChange(0);
        }
        connectTimeoutDisposable = Observable.timer(timeout, TimeUnit.MILLISECONDS).subscribe(aLong -> {
            // Cleared before reporting so checkConnectInterval may start a fresh attempt.
            connectTimeoutDisposable = null;
            if (listener != null) {
                listener.connectPenStatusChange(4);
            }
        });
        BiBiCommand.connect(getContext(), address);
    }

    public void disconnect() {
        // Forgetting the address stops checkConnectInterval from reconnecting.
        lastAddress = null;
        cancelConnectTimeout();
        BiBiCommand.disconnect(getContext());
    }

    /**
     * 连接已断开时重连最后一支笔
     */
    public void checkConnectInterval() {
        // Needs a remembered address, no pending attempt and no connected pen; otherwise does
        // nothing.
        if (lastAddress != null && connectTimeoutDisposable == null && BiBiCommand.getConnectedPen() == null) {
            connect(lastAddress, lastTimeout);
        }
    }

    private void cancelConnectTimeout() {
        if (connectTimeoutDisposable != null) {
            connectTimeoutDisposable.dispose();
            connectTimeoutDisposable = null;
        }
    }

    public void clearPointData(String userId, long pageId, int paperType, String time, boolean syncClear, ClearPointDataCallback callback) {
        // online true removes the real-time rows; batch rows go too only when syncClear is set.
        DataBaseSingleton.getInstance().pointDataDao.deletePointData(userId, pageId, paperType, true);
        if (syncClear) {
            DataBaseSingleton.getInstance().pointDataDao.deletePointData(userId, pageId, paperType, false);
        }
        DataBaseSingleton.getInstance().pointDataDao.deleteDownloadTimeStamp(userId, pageId, time);
        // The deletes run synchronously, so success follows them on the same thread.
        callback.success();
    }

    /**
     * 导入 getAllUnSyncPointData 导出的笔迹文件
     */
    public void insertPointData(String filePath) {
        // Expects a JSON array of point rows; an empty file parses to null and inserts nothing.
        List<PointDataEntity> list = gson.fromJson(FileIOUtils.readFile2String(filePath), new TypeToken<List<PointDataEntity>>() {
        }.getType());
        if (list != null) {
            DataBaseSingleton.getInstance().insertPointData(list);
        }
    }

    /**
     * OCR 识别完成后，将暂存的笔迹以学生 id 入库
     */
    public void cancelDelayInsertPointData(String sid, List<PointDataEntity> points) {
        if (points == null) {
            return;
        }
        for (PointDataEntity point : points) {
            // Each point gets the student id before the list is stored in one call.
            point.sid = sid;
        }
        DataBaseSingleton.getInstance().insertPointData(points);
    }

    public void otaUpdate(String path, OtaProgressListener progressListener) {
        // Progress goes to the listener exactly as the library reports it.
        BiBiCommand.otaUpdate(getContext(), path, progressListener::onProgress);
    }

    /**
     * 表内唯一且随时间增长的 id
     */
    private synchronized long nextId() {
        // Example: lastId 1000 with clock 1000 gives 1001, with clock 2000 gives 2000, so ids stay
        // unique and rising even within one millisecond; synchronized keeps two threads from
        // taking the same one.
        lastId = Math.max(lastId + 1, new Date().getTime());
        return lastId;
    }

    private void receivePointData(List<PointData> pointList, int dataSyncMode) {
        // With no listener the points are neither stored nor forwarded.
        if (listener == null) {
            return;
        }
        // Each point's deviceId is the pen connected when the batch is handled, null if none.
        BluetoothDevice pen = BiBiCommand.getConnectedPen();
        List<PointDataEntity> insertList = new ArrayList<>();
        for (PointData point : pointList) {
            // The listener may move the point to another page; its map must hold both pi and pt.
            HashMap<String, Long> pageInfo = listener.interceptReceivedPenPointDataPageInfo(point.getPage_id(), point.getPaper_type());
            PointDataEntity data = new PointDataEntity();
            data.id = nextId();
            data.pi = pageInfo.get("pi");
            data.pt = pageInfo.get("pt").intValue();
            data.x = point.get_x();
            data.y = point.get_y();
            data.w = point.getlinewidth();
            // Inverted flags: 0 marks a stroke's first or last point, 1 any other.
            data.si = point.isStroke_start() ? 0 : 1;
            data.ei = point.isStroke_end() ? 0 : 1;
            // Pen time times 1000, so 5 becomes 5000; 0 or less falls back to the phone's clock in
            // milliseconds.
            data.ts = point.getTime_stamp() > 0 ? point.getTime_stamp() * 1000L : new Date().getTime();
            data.deviceId = pen != null ? pen.getAddress() : null;
            data.online = dataSyncMode;
            // An intercepted point is kept out of the insert and out of receivePenPointData, yet
            // still joins the live stroke below.
            if (!listener.interceptReceivedPenPointData(data)) {
                insertList.add(data);
            }
            // Only real-time points, mode 1, build strokes; batch points, mode 0, do not.
            if (dataSyncMode == 1) {
                receiveStrokePoint(data);
            }
        }
        DataBaseSingleton.getInstance().insertPointData(insertList);
        // Checked again, as a callback above may have cleared it.
        if (listener != null) {
            listener.receivePenPointData(insertList, dataSyncMode);
        }
    }

    /**
     * 实时笔迹按笔画转发：收到笔画终点时转发整笔
     */
    private void receiveStrokePoint(PointDataEntity data) {
        // sid, se and userId are copied as they stand after interception.
        PointDataEntity2 point = new PointDataEntity2();
        point.pi = data.pi;
        point.pt = data.pt;
        point.x = data.x;
        point.y = data.y;
        point.w = data.w;
        point.si = data.si;
        point.ei = data.ei;
        point.ts = data.ts;
        point.sid = data.sid;
        point.se = data.se;
        point.userId = data.userId;
        strokePointData.add(point);
        // ei 0 ends the stroke: the points are copied out and the buffer cleared before the
        // callback, so the next point starts a new stroke. If an end never arrives, the leftover
        // points lead the next stroke.
        if (data.ei == 0 && listener != null) {
            ArrayList<PointDataEntity2> stroke = new ArrayList<>(strokePointData);
            strokePointData.clear();
            listener.receivePenOnlinePointDataByStroke(stroke, gson.toJson(stroke));
        }
    }

    private final BlueDelegate blueDelegate = new BlueDelegate() {
        @Override
        public void didDiscoverWithPen(BluetoothDevice device, int RSSI) {
            // Unnamed devices and addresses already listed are skipped, so each pen appears once
            // per scan.
            if (device == null || device.getName() == null) {
                return;
            }
            for (Pen pen : penList) {
                if (pen.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            penList.add(new Pen(device));
            long currentTime = new Date().getTime();
            // Example, interval 500: after a report at time t, a pen found at t+300 is only
            // listed, and one at t+700 reports both.
            if (listener != null && currentTime - lastDiscoverTime >= discoverInterval) {
                lastDiscoverTime = currentTime;
                listener.discoverPensChange(new ArrayList<>(penList));
            }
        }

        @Override
        public void didConnectFail(BluetoothGatt gatt, int status, int newState) {
            // Cancelling first keeps a failure from also being reported as timeout 4; the same
            // holds for success below.
            cancelConnectTimeout();
            if (listener != null) {
                listener.connectPenStatusChange(2);
            }
        }

        @Override
        public void didConnect(BluetoothDevice device, int status, int newState) {
            cancelConnectTimeout();
            if (listener != null) {
                listener.connectPenStatusChange(1);
                listener.connectedPenStatusChange(new Pen(device));
            }
        }

        @Override
        public void didDisconnect(BluetoothDevice device, int status, int newState) {
            // lastAddress is kept, so checkConnectInterval can reconnect to this pen.
            if (listener != null) {
                listener.connectPenStatusChange(3);
                listener.connectedPenStatusChange(null);
            }
        }

        @Override
        public void notifyBattery(int percentage) {
            if (listener != null) {
                listener.batteryStatusChange(percentage);
            }
        }

        @Override
        public void notifyRealTimePointData(List<PointData> pointlist) {
            receivePointData(pointlist, 1);
        }

        @Override
        public void notifyBatchPointData(List<PointData> pointlist) {
            receivePointData(pointlist, 0);
        }

        @Override
        public void notifyFirmwareWithNewVersion(String version) {
            if (listener != null) {
                listener.checkFirmwareVersion(true, "", version, "");
            }
        }

        @Override
        public void unsynchronizedDataWithPercentage(float percentage) {
            if (listener != null) {
                listener.unSynchronizedDataWithPercentage(percentage);
            }
        }

        @Override
        public void notifyDataSynchronizationMode(int mode) {
            // Stored before reporting so getSyncMode already answers the new mode inside the
            // callback.
            syncMode = mode;
            if (listener != null) {
                listener.dataSyncModeChange(mode);
            }
        }

        // This and the four events below are received but not acted on.
        @Override
        public void notifyContinueToUseSuccess() {
        }

        @Override
        public void notifyContinueToUseFail() {
        }

        @Override
        public void notifyModel(String model) {
        }

        @Override
        public void notifySyncComplete() {
        }

        @Override
        public void notifyBoundMobile(String mobile) {
        }
    };

    private final ServiceConnection conn = new ServiceConnection() {
        // Until the service connects and takes this delegate, no pen events arrive.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((BiBiBinder) service).getService().setblueDelegate(blueDelegate);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
