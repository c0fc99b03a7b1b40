/*
 * Exposes a Bluetooth smart pen to React Native JavaScript: startObserving binds the pen service,
 * and the ServiceConnection installs blueDelegate, whose callbacks become "BPenManagerEvent"
 * events told apart by an eventName field. Incoming point lists are wrapped in PenPointData, which
 * carries the last student id and time from point to point, and are handed to RCTBPenSingleton for
 * drawing. Each non-empty list is also written at once as a JSON file under the second strokes
 * folder. Its maps are also buffered and flushed to a JSON file under the first folder when the
 * interval, point cap or online mode calls for it. JavaScript supplies the folders, mask, pages
 * and MAC map through the setter methods.
 */
package com.telveria.module.pen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.bbb.bpen.binder.BiBiBinder;
import com.bbb.bpen.command.BiBiCommand;
import com.bbb.bpen.delegate.BlueDelegate;
import com.bbb.bpen.model.PointData;
import com.bbb.bpen.service.BluetoothLEService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class RCTBPenManager extends ReactContextBaseJavaModule {
    private ReactApplicationContext _context = null;
    SharedPreferences sharedPref = null;
    ArrayList<BluetoothDevice> penList = new ArrayList<>();

    /**
     * Minimum milliseconds between paperInfo events, compared with differences of Date.getTime()
     * values.
     */
    private int sendPaperInfoInterval = 1000;
    /**
     * Milliseconds after the last written buffer file at which real-time (online 1) points force
     * another flush; settable from JS together with the paper interval.
     */
    private int sendPointDataInterval = 1000;
    /**
     * The same flush interval for batch (online 0) points; no setter changes it.
     */
    private int batchSendPointDataInterval = 2000;
    /**
     * Mode of the buffered points, 1 for real-time and 0 for batch; -1 until
     * handlerUploadPointData first runs, which then adopts the incoming mode so that first call
     * never counts as a change.
     */
    private int lastOnline = -1;
    private long lastSendPaperInfoTime;
    /**
     * Time of the last flush that wrote a file; it starts at 0, so the first points received are
     * flushed at once because the elapsed time exceeds any interval.
     */
    private long lastSendPointDataTime;
    /**
     * Point maps waiting for sendUploadPointData, cleared only after a file is written and its
     * event sent; the delegate's local lists of the same name are separate objects.
     */
    private ArrayList<HashMap<String, Object>> pointDatas = new ArrayList<>();
    /**
     * Passed to every PenPointData; the pattern gives eight fraction digits.
     */
    private DecimalFormat numberFormatter = new DecimalFormat(".00000000");
    private ReadableMap stuMask;
    private ArrayList ownPages;
    private String userId;
    /**
     * User id of the first point of the latest buffered list; this one value labels the whole
     * flushed file.
     */
    private String tmpMacUserId;
    private ReadableMap macData;
    private String saveStrokesFolderPath = null;
    private String saveStrokesFolderPath2 = null;
    /**
     * Passed into each new PenPointData and then replaced by its sid and ts, so each point sees
     * the previous point's student; stopCorrecting clears the id.
     */
    private String lastStuId;
    private long lastStuTime;
    /**
     * Ten minutes in milliseconds (600,000), passed to PenPointData along with the last student
     * time.
     */
    private long stuTimeOut = 10 * 60 * 1000;
    /**
     * Buffer size that forces a flush: 300 maps in real-time mode, 1000 in batch mode.
     */
    private int maxPointCount = 300;
    private int batchMaxPointCount = 1000;
    /**
     * Set by connect and written into every JSON file.
     */
    private int type = 0;

    public RCTBPenManager(ReactApplicationContext reactContext) {
        super(reactContext);
        _context = reactContext;
    }

    /**
     * Checks in order that an adapter exists, Bluetooth is on and a location provider is on,
     * reporting the first failure through errorCallback; only then are runtime permissions
     * requested, and successCallback runs only when all of them are granted.
     */
    @ReactMethod
    public void checkPermissions(Callback errorCallback, Callback successCallback) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {

            if (mBluetoothAdapter.isEnabled()) {
                // 手机是否开启位置服务，如果没有开启那么所有app将不能使用定位功能
                if (isLocServiceEnable(_context)) {
                    OnPermissionCallback callback = new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                successCallback.invoke();
                            } else {
                                errorCallback.invoke("获取部分权限成功，但部分权限未正常授予");
                            }
                        }
                    };

                    // From Android 12 (API 31) Bluetooth scan, connect and advertise are runtime
                    // permissions, so they are requested along with location; older versions need
                    // only location.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        XXPermissions.with(_context.getCurrentActivity())
                                .permission("android.permission.ACCESS_COARSE_LOCATION")
                                .permission("android.permission.ACCESS_FINE_LOCATION")
                                .permission("android.permission.BLUETOOTH_ADVERTISE")
                                .permission("android.permission.BLUETOOTH_CONNECT")
                                .permission("android.permission.BLUETOOTH_SCAN")
                                .request(callback);
                    } else {
                        XXPermissions.with(_context.getCurrentActivity())
                                .permission("android.permission.ACCESS_COARSE_LOCATION")
                                .permission("android.permission.ACCESS_FINE_LOCATION")
                                .request(callback);
                    }
                } else {
                    errorCallback.invoke("定位功能尚未打开，请打开定位");
                }
            } else {
                errorCallback.invoke("蓝牙功能尚未打开，请打开蓝牙");
            }
        } else{
            // 不支持蓝牙
            errorCallback.invoke("该设备不支持蓝牙或没有蓝牙模块");
        }
    }

    /**
     * 检查手机是否开启位置服务，如果没有开启那么所有app将不能使用定位功能
     */
    public boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as on.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * Target of the buffered flushes; while it is null sendUploadPointData writes nothing and
     * points keep accumulating. A failed mkdirs is only logged and the path is kept.
     */
    @ReactMethod
    public void setStrokesFolderPath(String folderPath) {
        saveStrokesFolderPath = folderPath;
        File folder = new File(saveStrokesFolderPath);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.d("BPen", "文件夹新建失败");
            }
        }
    }

    /**
     * Target of the per-list files written by sendPointDataImmediately, created the same way as
     * the first folder.
     */
    @ReactMethod
    public void setStrokesFolderPath2(String folderPath) {
        saveStrokesFolderPath2 = folderPath;
        File folder = new File(saveStrokesFolderPath2);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.d("BPen", "文件夹新建失败");
            }
        }
    }

    @Override
    public String getName() {
        return "RCTBPenManager";
    }

    /**
     * The delegate is installed later, when conn reports the service bound. Preferences are taken
     * from the current activity once and reused; requireNonNull throws if no activity is attached,
     * and until this runs PenPointData receives null preferences.
     */
    @ReactMethod
    public void startObserving() {
        Intent service = new Intent(_context, BluetoothLEService.class);
        _context.bindService(service, conn, Context.BIND_AUTO_CREATE);

        if (sharedPref == null) {
            sharedPref = Objects.requireNonNull(_context.getCurrentActivity()).getPreferences(
                    Context.MODE_PRIVATE
            );
        }
    }

    /**
     * Unbinds the same conn; sharedPref and buffered points are kept.
     */
    @ReactMethod
    public void stopObserving() {
        _context.unbindService(conn);
    }

    /**
     * Called by JavaScript event emitters; nothing is tracked here because sendEvent emits every
     * event regardless.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    @ReactMethod
    public void startScan() {
        // Emitting the cleared list right away drops stale results in JS; only the connected pen,
        // if any, remains listed.
        penList.clear();
        sendPenEvent();
        // 先停止扫描，然后开启扫描同步
        BiBiCommand.stopscan(_context);
        BiBiCommand.startScanWithQueue(_context);
    }

    @ReactMethod
    public void stopScan() {
        // 停止扫描点笔
        BiBiCommand.stopscan(_context);
    }

    @ReactMethod
    public void connect(String mac, String userId, int type) {
        // userId and type are stored before connecting so that points and files from this pen use
        // them.
        this.userId = userId;
        this.type = type;
        // 连接点笔
        BiBiCommand.connect(_context, mac);
    }

    @ReactMethod
    public void disconnect() {
        // 如果已连接，则断开连接，否则，不操作
        if (BiBiCommand.getConnectedPen() != null) {
            BiBiCommand.disconnect(_context);
        }
        // A null list forces a flush of any buffered points even when no pen was connected, marked
        // as online 1.
        handlerUploadPointData(null, 1);
    }

    @ReactMethod
    public void setStudentMask(ReadableMap stuMask) {
        this.stuMask = stuMask;
    }

    @ReactMethod
    public void setFunOwnPages(ReadableArray pages) {
        // Converted to a Java list because PenPointData takes it in that form.
        this.ownPages = pages.toArrayList();
    }

    @ReactMethod
    public void setMacData(ReadableMap data) {
        this.macData = data;
    }

    @ReactMethod
    public void setMinSendEventInterval(int paperInfoInterval, int pointDataInterval) {
        // The batch interval is not affected.
        this.sendPaperInfoInterval = paperInfoInterval;
        this.sendPointDataInterval = pointDataInterval;
    }

    @ReactMethod
    public void stopCorrecting() {
        // The next PenPointData then gets no previous student id.
        this.lastStuId = null;
    }

    /**
     * Defaults to the id from connect; if the connected pen's MAC is a key in macData, the mapped
     * value wins. For example, with userId "u1" and macData mapping that MAC to "u2" the result is
     * "u2"; with no pen connected it is "u1".
     */
    private String getMacUserId() {
        String macUserId = userId;
        BluetoothDevice connectPen = BiBiCommand.getConnectedPen();

        if (connectPen != null) {
            String mac = connectPen.getAddress();

            if (macData != null && macData.hasKey(mac)) {
                macUserId = macData.getString(mac);
            }
        }

        return macUserId;
    }

    //点笔扫描
    private void sendPenEvent() {
        // Rebuilt in full each time: the connected pen first, then every named pen discovered
        // since the last startScan.
        WritableArray pen_ary = Arguments.createArray();
        BluetoothDevice connect_pen = BiBiCommand.getConnectedPen();
        if (connect_pen != null) {//将已连接的点笔添加到第一位
            WritableMap pen_map = Arguments.createMap();
            pen_map.putString("name", connect_pen.getName());
            pen_map.putString("mac", connect_pen.getAddress());
            pen_ary.pushMap(pen_map);
        }
        if (penList != null && !penList.isEmpty()) {
            for (int i = 0; i < penList.size(); i++) {
                BluetoothDevice pen = penList.get(i);
                if (pen != null) {
                    WritableMap pen_map = Arguments.createMap();
                    pen_map.putString("name", pen.getName());
                    pen_map.putString("mac", pen.getAddress());
                    pen_ary.pushMap(pen_map);
                }
            }
        }
        WritableMap params = Arguments.createMap();
        params.putString("eventName", "pens");
        params.putArray("pens", pen_ary);
        sendEvent(params);
    }

    /**
     * All events share one name; JS dispatches on params.eventName.
     */
    private void sendEvent(WritableMap params) {
        _context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("BPenManagerEvent", params);
    }

    /**
     * Receives callbacks from the pen service once onServiceConnected installs it; each callback
     * turns into one or more events.
     */
    BlueDelegate blueDelegate = new BlueDelegate() {
        @Override
        public void didDiscoverWithPen(BluetoothDevice pen, int RSSI) {
            // Null, unnamed and already listed devices are ignored and RSSI is unused; each new
            // pen re-sends the whole list.
            if(pen != null && !penList.contains(pen) && pen.getName() != null) {
                penList.add(pen);
                sendPenEvent();
            }
        }

        @Override
        public void didConnectFail(BluetoothGatt gatt, int status, int newState) {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "didConnectFail");
            params.putInt("status", status);
            params.putInt("newState", newState);

            sendEvent(params);
        }

        @Override
        public void didConnect(BluetoothDevice pen,int status,int newState){
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "didConnect");
            params.putInt("status", status);
            params.putInt("newState", newState);

            WritableMap pen_map = Arguments.createMap();
            pen_map.putString("name", pen.getName());
            pen_map.putString("mac", pen.getAddress());
            params.putMap("pen", pen_map);

            sendEvent(params);
        }

        @Override
        public void didDisconnect(BluetoothDevice pen, int status,int newState) {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "didDisconnect");
            params.putInt("status", status);
            params.putInt("newState", newState);

            sendEvent(params);
            // The disconnect event goes out first, then the null list forces a flush of buffered
            // points.
            handlerUploadPointData(null, 1);
        }

        @Override
        public void notifyBattery(int percentage) {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "battery");
            params.putInt("battery", percentage);

            WritableMap pen_map = Arguments.createMap();
            BluetoothDevice connect_pen = BiBiCommand.getConnectedPen();
            if (connect_pen != null) {
                // newState is set only while a pen is connected.
                params.putInt("newState", BluetoothProfile.STATE_CONNECTED);
                pen_map.putString("name", connect_pen.getName());
                pen_map.putString("mac", connect_pen.getAddress());
                params.putMap("pen", pen_map);
            }

            sendEvent(params);
            // Battery reports also force a flush of buffered points.
            handlerUploadPointData(null, 1);
        }

        @Override
        public void notifyRealTimePointData(List<PointData> pointlist) {
            // Empty lists are ignored entirely, unlike batch lists.
            if (pointlist.size() > 0) {
                for (PointData data : pointlist) {
                    // Replaces each point's time with the current time in whole seconds, so
                    // 12,345,678 ms becomes 12,345.
                    data.setTime_stamp((int) (new Date().getTime() / 1000));
                }

                long time = new Date().getTime();
                // Throttles paperInfo, taken from the first point: with a 1000 ms interval and the
                // last event at 5000 ms, a list at 5800 ms sends nothing and one at 6001 ms sends
                // one.
                if (time - lastSendPaperInfoTime > sendPaperInfoInterval) {
                    lastSendPaperInfoTime = time;

                    WritableMap params = Arguments.createMap();
                    params.putString("eventName", "paperInfo");

                    WritableMap paperInfo = Arguments.createMap();
                    paperInfo.putDouble("pageId", pointlist.get(0).getPage_id());
                    paperInfo.putDouble("paperType", pointlist.get(0).getPaper_type());
                    params.putMap("paperInfo", paperInfo);

                    sendEvent(params);
                }

                List<PenPointData> pointDatas = new ArrayList<>();
                String macUserId = getMacUserId();
                for (PointData data : pointlist) {
                    // Order matters: each point receives the student id and time left by the point
                    // before it, even across lists.
                    PenPointData pointData = new PenPointData(data, stuMask, ownPages, lastStuId, lastStuTime, stuTimeOut, macUserId, numberFormatter, sharedPref);
                    pointDatas.add(pointData);

                    lastStuId = pointData.sid;
                    lastStuTime = pointData.ts;
                }
                // The list goes to the singleton for drawing before buffering and file writing.
                RCTBPenSingleton.getInstance().setRealTimePointData(pointDatas);

                // Buffers as real-time (1) and may flush; then the same list is written alone to
                // the second folder.
                handlerUploadPointData(pointDatas, 1);
                sendPointDataImmediately(pointDatas, 1);
            }
        }

        @Override
        public void notifyBatchPointData(List<PointData> pointlist) {
            // Points keep their own timestamps and no paperInfo is sent; buffering uses mode 0,
            // whose interval and cap are larger.
            List<PenPointData> pointDatas = new ArrayList<>();
            String macUserId = getMacUserId();
            for (PointData data : pointlist) {
                PenPointData pointData = new PenPointData(data, stuMask, ownPages, lastStuId, lastStuTime, stuTimeOut, macUserId, numberFormatter, sharedPref);
                pointDatas.add(pointData);

                lastStuId = pointData.sid;
                lastStuTime = pointData.ts;
            }
            RCTBPenSingleton.getInstance().setBatchPointData(pointDatas);

            handlerUploadPointData(pointDatas, 0);
            sendPointDataImmediately(pointDatas, 0);
        }

        // Writes one list to its own file, named by the current milliseconds, in the second folder
        // and emits pointData2 with its path, count and the first point's user id. Nothing is
        // buffered, so a failed write loses this copy.
        void sendPointDataImmediately(List<PenPointData> pointList, int online) {
            if(null == pointList || pointList.size() <= 0){
                return;
            }
            String userOrStudentId = pointList.get(0).userId;
            ArrayList pointArray = new ArrayList();
            for(PenPointData pointData : pointList) {
                pointArray.add(pointData.toMap());
            }

            HashMap objHashMap = new HashMap();
            objHashMap.put("userOrStudentId", userOrStudentId != null ? userOrStudentId : "");
            objHashMap.put("online", online);
            objHashMap.put("strokes", pointArray);
            objHashMap.put("type", type);

            JSONObject obj = new JSONObject(objHashMap);

            File strokeFile = new File(saveStrokesFolderPath2, String.valueOf(new Date().getTime()));
            // A failed createNewFile is only logged; the stream below creates or truncates the
            // file anyway.
            if (!strokeFile.exists()) {
                try {
                    if (!strokeFile.createNewFile()) {
                        Log.d("BPen", "创建文件失败");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A file that can't be written is not sent.
            try (FileOutputStream outStream = new FileOutputStream(strokeFile)) {
                outStream.write(obj.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            WritableMap params = Arguments.createMap();
            params.putString("eventName", "pointData2");

            WritableMap pointData = Arguments.createMap();
            pointData.putString("path", strokeFile.getPath());
            pointData.putInt("count", pointArray.size());
            pointData.putString("userOrStudentId", userOrStudentId != null ? userOrStudentId : "");
            params.putMap("pointData", pointData);

            sendEvent(params);
        }

        @Override
        public void notifyFirmwareWithNewVersion(String version) {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "newVersion");
            params.putString("version", version);

            sendEvent(params);
        }

        @Override
        public void unsynchronizedDataWithPercentage(float percentage) {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "dataPercentage");
            params.putDouble("percentage", percentage);

            WritableMap pen_map = Arguments.createMap();
            BluetoothDevice connect_pen = BiBiCommand.getConnectedPen();
            if (connect_pen != null) {
                pen_map.putString("name", connect_pen.getName());
                pen_map.putString("mac", connect_pen.getAddress());
                params.putMap("pen", pen_map);
            }

            sendEvent(params);
        }

        @Override
        public void notifyDataSynchronizationMode(int mode) {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "mode");
            params.putInt("mode", mode);

            sendEvent(params);
        }

        // JS must match these event names exactly as spelled, including the repeated Use.
        @Override
        public void notifyContinueToUseSuccess() {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "continueToUseUseSuccess");

            sendEvent(params);
        }

        @Override
        public void notifyContinueToUseFail() {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "continueToUseUseFail");

            sendEvent(params);
        }

        @Override
        public void notifyModel(String model) {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "model");
            params.putString("model", model);

            sendEvent(params);
        }

        @Override
        public void notifySyncComplete() {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "syncComplete");

            WritableMap pen_map = Arguments.createMap();
            BluetoothDevice connect_pen = BiBiCommand.getConnectedPen();
            if (connect_pen != null) {
                pen_map.putString("name", connect_pen.getName());
                pen_map.putString("mac", connect_pen.getAddress());
                params.putMap("pen", pen_map);
            }

            sendEvent(params);
        }

        @Override
        public void notifyBoundMobile(String mobile) {
            WritableMap params = Arguments.createMap();
            params.putString("eventName", "boundMobile");
            params.putString("mobile", mobile);

            sendEvent(params);
        }
    };

    private void handlerUploadPointData(List<PenPointData> list, int online) {
        if (lastOnline == -1) {
            lastOnline = online;
        }
        long time = new Date().getTime();

        // A mode change flushes the buffer under the old mode before the new points join it, so
        // one file never mixes modes. For example, if 40 real-time maps are buffered and a batch
        // list arrives, the 40 go out first with online 1.
        if (online != lastOnline) {
            sendUploadPointData(time, lastOnline);
        }
        lastOnline = online;

        // markStudent is sent for each non-empty list with the student id left after the whole
        // list was processed.
        if (list != null && list.size() > 0) {
            tmpMacUserId = list.get(0).userId;
            for (PenPointData data : list) {
                pointDatas.add(data.toMap());
            }
            WritableMap markStudentMap = Arguments.createMap();
            markStudentMap.putString("eventName", "markStudent");
            markStudentMap.putString("markStudentId", lastStuId != null ? lastStuId : "");
            sendEvent(markStudentMap);
        }

        // Flushes when forced by a null list, when the mode's interval has passed since the last
        // written file, or when the buffer reaches the mode's cap. For example, online 1 with 250
        // buffered plus 60 gives 310 ≥ 300 and flushes, while 960 batch maps arriving 1500 ms
        // after the last file stay buffered.
        if ((list == null) ||
            (time - lastSendPointDataTime > (online == 0 ? batchSendPointDataInterval : sendPointDataInterval)) ||
            (pointDatas.size() >= (online == 0 ? batchMaxPointCount : maxPointCount))
        ) {
            sendUploadPointData(time, lastOnline);
        }
    }

    /**
     * Does nothing when the buffer is empty or the first folder is unset, leaving
     * lastSendPointDataTime and the buffer unchanged. The file is named by the given time and
     * holds the whole buffer, labelled with tmpMacUserId, the given mode and type.
     */
    private void sendUploadPointData(long time, int online) {
        if (pointDatas.size() > 0 && saveStrokesFolderPath != null) {
            lastSendPointDataTime = time;
            HashMap objHashMap = new HashMap();
            objHashMap.put("userOrStudentId", tmpMacUserId != null ? tmpMacUserId : "");
            objHashMap.put("online", online);
            objHashMap.put("strokes", pointDatas);
            objHashMap.put("type", type);

            // JSONObject wraps the nested list and maps recursively.
            JSONObject obj = new JSONObject(objHashMap);

            File strokeFile = new File(saveStrokesFolderPath, String.valueOf(time));
            if (!strokeFile.exists()) {
                try {
                    if (!strokeFile.createNewFile()) {
                        Log.d("BPen", "创建文件失败");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A file that can't be written is not sent: the points stay for the next flush.
            try (FileOutputStream outStream = new FileOutputStream(strokeFile)) {
                outStream.write(obj.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            WritableMap params = Arguments.createMap();
            params.putString("eventName", "pointData");

            WritableMap pointData = Arguments.createMap();
            pointData.putString("path", strokeFile.getPath());
            pointData.putInt("count", pointDatas.size());
            pointData.putString("userOrStudentId", tmpMacUserId != null ? tmpMacUserId : "");
            params.putMap("pointData", pointData);

            sendEvent(params);
            // Clearing only after the event keeps the sent count equal to the points in that file.
            pointDatas.clear();
        }
    }

    /**
     * The binder is cast to BiBiBinder and blueDelegate is installed on its service; without this
     * no pen callbacks arrive.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder ibinder) {
            ((BiBiBinder) ibinder).getService().setblueDelegate(blueDelegate);
        }

        // No state is reset when the service connection is lost.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
}
