/*
 * Bridges a smart pen service, a local stroke database and an upload client to React Native
 * JavaScript. JS first calls setOtherData to supply upload credentials and page lookup tables,
 * then bindServiceListener to register pen and database callbacks. Every native callback becomes a
 * WritableMap sent through sendEvent under one event name, and its "eventName" field tells the
 * events apart. Each incoming point passes through interceptReceivedPenPointData, which stamps
 * userId, sid, fc, tk and ignorePageId from the tables and from last-student and last-fc/tk state,
 * state that setPointDataFC/TK, startCorrecting and checkTkAndFc also read and write. Points on
 * OCR pages are collected, rendered offscreen by StrokeView into an image, and held until
 * doOcrSuccess releases them; lastStuId and lastStuTime are persisted in SharedPreferences.
 */
package com.telveria.module.rn_smart_pen;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bbb.bpen.model.Pen;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telveria.smartpen.connect.CheckPermissionsListener;
import com.telveria.smartpen.connect.JZPenSingleton;
import com.telveria.smartpen.connect.PenServiceListener;
import com.telveria.smartpen.db.DataBaseSingleton;
import com.telveria.smartpen.db.PointDataEntity;
import com.telveria.smartpen.db.PointDataEntity2;
import com.telveria.smartpen.db.UploadPointDataListener;
import com.telveria.smartpen.network.JZNetworkSingleton;
import com.telveria.smartpen.network.NetworkUploadResultListener;
import com.telveria.smartpen.view.StrokeView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RCTSmartPenManager extends ReactContextBaseJavaModule {

    /**
     * Adapts StrokeView's callbacks for each caller: generateImageSuccess runs after the view has
     * drawn and produced an image, and downloadPointDataSuccess runs when the view's request
     * succeeds (true) or fails (false).
     */
    interface GenerateImageSuccess {
        void generateImageSuccess(String imgPath, String ocrKey);
        void downloadPointDataSuccess(boolean success);
    }

    /**
     * Used to emit events, register Bluetooth receivers, get the current activity and show Toasts.
     */
    private ReactApplicationContext _context = null;
    /**
     * Non-null only while a resetBluetooth call is waiting for the adapter to come back on; it is
     * kept so a repeated reset can unregister the earlier receiver first.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Windows in milliseconds (10 minutes by default) during which the last student id, fc and tk
     * still apply to new points; setOtherData overwrites all three with the same value.
     */
    private long stuTimeOut = 10 * 60 * 1000;
    private long fcTimeOut = 10 * 60 * 1000;
    private long tkTimeOut = 10 * 60 * 1000;
    /**
     * Passed to JZNetworkSingleton on each upload; they stay null until setOtherData runs.
     */
    private String uploadUrl;
    private String uploadToken;
    private String loginUserId;
    /**
     * Keyed by the page key "pi-pt" (for example "12-3") and mapping to a sid string.
     */
    private ReadableMap stuMask;
    /**
     * Maps a "pi-pt" key to a replacement "pi-pt" key, read by
     * interceptReceivedPenPointDataPageInfo.
     */
    private ReadableMap replacePageInfo;
    private ReadableMap oneStuMask;
    /**
     * Checked with contains() against the String key "pi-pt", so their elements must be strings in
     * that exact form.
     */
    private ArrayList<Object> ownPages;
    private ArrayList<Object> ocrPages;
    /**
     * Maps a pen's deviceId to a userId that replaces loginUserId for that pen's points.
     */
    private ReadableMap macData;
    /**
     * Page key and wall-clock time of the last realTimeReceivePenPointData event, used to throttle
     * that event.
     */
    private String lastRealTimeKey = "";
    private long lastRealTime = 0;
    /**
     * Wall-clock time of the last connectedPen event; a repeat for the same pen within 2000 ms is
     * dropped.
     */
    private long lastConnectDeviceTime = 0;
    /**
     * Wall-clock time of the last unSyncCount event, used to limit zero-count events.
     */
    private long lastSyncCountTime = 0;

    /**
     * Holds exported .txt dumps and per-stroke .pd files; bindServiceListener empties it.
     */
    private final String pdPath = PathUtils.getInternalAppCachePath() + "/pd/";

    /**
     * Whether the previous point was on an OCR page; a change from true to false triggers
     * rendering of ocrPointData.
     */
    private boolean inOcrPage = false;
    private final ArrayList<PointDataEntity> ocrPointData = new ArrayList<>();
    /**
     * Points queued under each OCR session key (a millisecond timestamp string) until doOcrSuccess
     * passes them to cancelDelayInsertPointData.
     */
    private final Map<String, ArrayList<PointDataEntity>> waitOcrPointData = new HashMap<>();
    /**
     * Key of the open OCR session; while it is non-null, each intercepted point is queued under it
     * and the interceptor returns true.
     */
    private String tmpOcrKey = null;

    /**
     * Plain fc/tk values with their timestamps, used when not correcting; the lastCorrect* group
     * below is used when isCorrectStatus holds, so the two modes never overwrite each other.
     */
    private int lastFc;
    private int lastTk;
    private long lastFcTime;
    private long lastTkTime;
    private int lastCorrectFc;
    private int lastCorrectTk;
    private long lastCorrectFcTime;
    private long lastCorrectTkTime;

    /**
     * lastStuTime comes from point timestamps (data.ts), but isCorrectStatus compares it with the
     * current wall-clock time.
     */
    private String lastStuId;
    private long lastStuTime;
    private ReadableMap tkPages;
    private ReadableMap fcPages;
    private ArrayList<Object> ignorePages;
    /**
     * Page key of the previous point, checked against oneStuMask before the last student id is
     * inherited.
     */
    private String lastStuIdKey;
    /**
     * File "smart_pen_data", holding lastStuId and lastStuTime across restarts.
     */
    private SharedPreferences sharedPreferences;


    @Override
    public String getName() {
        return "RCTSmartPenManager";
    }

    /**
     * Restores the last student id and time, so a correcting session can continue after a restart
     * if stuTimeOut has not yet passed.
     */
    public RCTSmartPenManager(ReactApplicationContext context) {
        super(context);
        _context = context;

        // 本地保存的数据
        sharedPreferences = context.getSharedPreferences("smart_pen_data", Context.MODE_PRIVATE);

        // 读取上次保存的学生id和时间
        lastStuId = sharedPreferences.getString("lastStuId", null);
        lastStuTime = sharedPreferences.getLong("lastStuTime", 0);
    }

    /**
     * 设置相关数据
     *
     * @param uploadUrl       上传数据到服务器地址
     * @param uploadToken     服务器token
     * @param loginUserId     当前登录userId
     * @param stuMask         页码对应的学生id
     * @param replacePageInfo 需要替换的页码信息
     * @param oneStuMask      特殊页码
     * @param ownPages        以userId填写的页码
     * @param ocrPages        需要OCR识别的页码
     * @param macData         mac地址与userId的对应关系
     * @param tkPages         页码对应的tk
     * @param fcPages         页码对应的fc
     * @param stuTimeOut      学生笔超时时间
     * @param ignorePages     忽略pageId的页码
     */
    @ReactMethod
    public void setOtherData(String uploadUrl, String uploadToken, String loginUserId, ReadableMap stuMask, ReadableMap replacePageInfo, ReadableMap oneStuMask, ReadableArray ownPages, ReadableArray ocrPages, ReadableMap macData, ReadableMap tkPages, ReadableMap fcPages, int stuTimeOut, ReadableArray ignorePages) {
        // The ReadableMaps are stored as given, while the arrays are converted to ArrayLists so
        // contains() can be used; ownPages, ocrPages and ignorePages must be non-null, because
        // toArrayList is called on each of them.
        this.uploadUrl = uploadUrl;
        this.uploadToken = uploadToken;
        this.loginUserId = loginUserId;
        this.stuMask = stuMask;
        this.replacePageInfo = replacePageInfo;
        this.oneStuMask = oneStuMask;
        this.macData = macData;
        this.ownPages = ownPages.toArrayList();
        this.ocrPages = ocrPages.toArrayList();

        // A single JS value in milliseconds drives the student, fc and tk windows alike.
        this.stuTimeOut = stuTimeOut;
        this.fcTimeOut = stuTimeOut;
        this.tkTimeOut = stuTimeOut;

        this.tkPages = tkPages;
        this.fcPages = fcPages;
        this.ignorePages = ignorePages.toArrayList();
    }

    @ReactMethod
    public void setPointDataFC(int fc) {
        // The mode is decided at call time: while correcting, the value goes into the lastCorrect*
        // slot, otherwise into the plain slot, and stamping the current time keeps it valid for
        // fcTimeOut; checkTkAndFc then sends the resulting values to JS.
        if (isCorrectStatus()) {
            lastCorrectFc = fc;
            lastCorrectFcTime = new Date().getTime();
        } else {
            lastFc = fc;
            lastFcTime = new Date().getTime();
        }
        checkTkAndFc();
    }

    @ReactMethod
    public void setPointDataTK(int tk) {
        // Same routing as setPointDataFC, but for tk and tkTimeOut.
        if (isCorrectStatus()) {
            lastCorrectTk = tk;
            lastCorrectTkTime = new Date().getTime();
        } else {
            lastTk = tk;
            lastTkTime = new Date().getTime();
        }
        checkTkAndFc();
    }

    /**
     * 开始搜索笔设备
     */
    @ReactMethod
    public void startScan() {
        JZPenSingleton.getInstance().startScan();
    }

    /**
     * 停止搜索笔设备
     */
    @ReactMethod
    public void stopScan() {
        JZPenSingleton.getInstance().stopScan();
    }

    /**
     * 与笔设备蓝牙连接
     *
     * @param address 笔的蓝牙地址
     * @param timeout 连接超时时间
     */
    @ReactMethod
    public void connect(String address, int timeout) {
        JZPenSingleton.getInstance().connect(address, timeout);
    }

    @ReactMethod
    public void disconnect() {
        JZPenSingleton.getInstance().disconnect();
    }

    @ReactMethod
    public void checkPermissions(final Callback errorCallback, final Callback successCallback) {
        // The permission result goes to one of the two JS callbacks; on failure only the message
        // is passed on and the code is dropped.
        JZPenSingleton.getInstance().checkPermissions(new CheckPermissionsListener() {
            @Override
            public void requestPermissionsSuccess() {
                successCallback.invoke();
            }

            @Override
            public void requestPermissionsFailure(int code, String message) {
                errorCallback.invoke(message);
            }
        });
    }

    @ReactMethod
    public void stopCorrecting() {
        // Going through setLastStuId resets fc when this ends correcting; clearing tmpOcrKey
        // closes any OCR session, so later points are no longer queued or held back.
        setLastStuId(null);
        tmpOcrKey = null;
    }

    @ReactMethod
    public void startCorrecting(String stuId) {
        // An id longer than one character puts the module into correcting state (see setLastStuId
        // and isCorrectStatus).
        setLastStuId(stuId);
    }

    @ReactMethod
    public void getAllUnSyncPointData(Promise promise) {
        // The unsynced data is written to a timestamped .txt file under pdPath, and JS receives
        // the path, not the content.
        String unSyncPointData = DataBaseSingleton.getInstance().getAllUnSyncPointData();
        String filePath = pdPath + new Date().getTime() + ".txt";
        FileIOUtils.writeFileFromString(filePath, unSyncPointData);
        promise.resolve(filePath);
    }

    @ReactMethod
    public void getAllPointDataCount(Promise promise) {
        // Cast to double because numbers cross the bridge as doubles.
        promise.resolve((double) DataBaseSingleton.getInstance().getAllPointDataCount());
    }

    @ReactMethod
    public void getAllPointDataCountScope(String userId, Double pageId, int paperType, float minX, float minY, float maxX, float maxY, Promise promise) {
        // pageId arrives from JS as a Double and is truncated to long.
        promise.resolve((double) DataBaseSingleton.getInstance().getAllPointDataCountScope(userId, pageId.longValue(), paperType, maxX, maxY, minX, minY));
    }

    @ReactMethod
    public void queryAllPointDataPageId(String userId, Promise promise) {
        // Each row carries page id "pi" and page type "pt", copied one to one into a JS array.
        ArrayList<HashMap<String, Double>> array = DataBaseSingleton.getInstance().queryAllPointDataPageId(userId);
        WritableArray out = Arguments.createArray();
        for (HashMap<String, Double> item : array) {
            WritableMap writableMap = Arguments.createMap();
            writableMap.putDouble("pi", item.get("pi"));
            writableMap.putDouble("pt", item.get("pt"));
            out.pushMap(writableMap);
        }
        promise.resolve(out);
    }

    @ReactMethod
    public void clearPointData(String userId, Double pageId, int paperType, String time,boolean syncClear, Promise promise) {
        // The promise is resolved only from the success callback; nothing here rejects it.
        JZPenSingleton.getInstance().clearPointData(userId, pageId.longValue(), paperType, time, syncClear,new JZPenSingleton.ClearPointDataCallback() {
            @Override
            public void success() {
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void insertPointData(String filePath) {
        JZPenSingleton.getInstance().insertPointData(filePath);
    }

    @ReactMethod
    public void generateImage(String userId, Double pi, int pt, String bgpUrl, Promise promise) {
        // Resolves with the image path once the offscreen StrokeView has drawn the page's points
        // and generated the image; any download result is ignored.
        generateImageStrokeView(new GenerateImageSuccess() {
            @Override
            public void generateImageSuccess(String imgPath, String ocrKey) {
                promise.resolve(imgPath);
            }

            @Override
            public void downloadPointDataSuccess(boolean success) {

            }
        }).drawPointData("", userId, "", pi.longValue(), pt, "", bgpUrl, "", 1, false);
    }

    @ReactMethod
    public void downloadPointData(String token, String userId, Double pi, int pt, String time, String bgpUrl, String downloadUrl, int queryIsHistory, Promise promise) {
        // Resolves with the StrokeView request outcome, true or false; the image callback does
        // nothing here.
        StrokeView sv = generateImageStrokeView(new GenerateImageSuccess() {
            @Override
            public void generateImageSuccess(String imgPath, String ocrKey) {

            }

            @Override
            public void downloadPointDataSuccess(boolean success) {
                promise.resolve(success);
            }
        });
        sv.drawPointData(token, userId, "", pi.longValue(), pt, time, bgpUrl, downloadUrl, queryIsHistory, false);
    }

    @ReactMethod
    public void checkInterval() {
        // Logs to file and logcat, then asks the pen service to check its connection and the
        // database to check pending uploads.
        LogUtils.file("smart_pen_check_interval", "检测定时器");
        Log.d("smart_pen", "检测定时器");
        JZPenSingleton.getInstance().checkConnectInterval();
        DataBaseSingleton.getInstance().checkUploadInterval();
    }

    @ReactMethod
    public void checkUploadPointData() {
        LogUtils.file("smart_pen_check", "js端检测上传笔迹");
        Log.d("smart_pen", "js端检测上传笔迹");
        // After starting an upload, saves lastStuId and lastStuTime; commit() writes
        // synchronously, so they are on disk before the method returns.
        DataBaseSingleton.getInstance().uploadPointData();

        // 存本地
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastStuId", lastStuId);
        editor.putLong("lastStuTime", lastStuTime);
        editor.commit();
    }

    @ReactMethod
    public void resetBluetooth(Promise promise) {
        // Toggles the adapter and waits for it to come back on. If it is on, it is disabled, the
        // receiver sees STATE_OFF and enables it, and STATE_ON resolves true; if it is off, it is
        // only enabled and just STATE_ON follows.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only one reset receiver is kept registered at a time.
        if (broadcastReceiver != null) {
            _context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        broadcastReceiver = new BroadcastReceiver() {
            @SuppressLint("MissingPermission")
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // Defaults of 0 are used when the extra is missing, and 0 matches neither
                        // case, so such broadcasts are ignored.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                bluetoothAdapter.enable();
                                break;
                            case BluetoothAdapter.STATE_ON:
                                // The receiver unregisters itself on STATE_ON, so later Bluetooth
                                // toggles do not reach this promise again.
                                _context.unregisterReceiver(broadcastReceiver);
                                broadcastReceiver = null;
                                promise.resolve(true);
                                break;
                        }
                    }
                } catch (Throwable t) {
                    // Any error while handling a broadcast resolves the promise with false.
                    promise.resolve(false);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            _context.registerReceiver(broadcastReceiver, intentFilter);
        } catch (Throwable t) {
            // If registration fails, the promise resolves false, but the adapter is still toggled
            // below.
            promise.resolve(false);
        }
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        } else {
            bluetoothAdapter.enable();
        }
    }

    @ReactMethod
    public void bindService() {
        JZPenSingleton.getInstance().bindService(_context.getCurrentActivity());
    }

    @ReactMethod
    public void unbindService() {
        JZPenSingleton.getInstance().unbindService(_context.getCurrentActivity());
    }

    @ReactMethod
    public void bindServiceListener() {
        // Removes .txt and .pd files from earlier sessions before new callbacks start writing
        // there.
        FileUtils.deleteFilesInDir(pdPath);

        JZPenSingleton.getInstance().bindServiceListener(_context.getCurrentActivity(), 300, new PenServiceListener() {
            // The pen from the last connectedPenStatusChange, compared by reference to tell
            // whether the connected pen changed.
            private Pen connectDevice;

            @Override
            public void discoverPensChange(ArrayList<Pen> penList) {
                // Nulls in the list are skipped; each remaining pen becomes a {name, mac} entry in
                // the "pens" event.
                Log.d("smart_pen", "搜索到的笔" + penList.toString());

                WritableArray result = Arguments.createArray();

                for (int i = 0; i < penList.size(); i++) {
                    Pen pen = penList.get(i);
                    if (pen != null) {
                        WritableMap penMap = Arguments.createMap();
                        penMap.putString("name", pen.getName());
                        penMap.putString("mac", pen.getAddress());
                        result.pushMap(penMap);
                    }
                }

                WritableMap params = Arguments.createMap();
                params.putString("eventName", "pens");
                params.putArray("pens", result);
                sendEvent(params);
            }

            @Override
            public void connectedPenStatusChange(Pen pen) {
                long currentTime = new Date().getTime();
                // The event is sent if the pen object differs or more than 2000 ms have passed
                // since the last one. For example, after an event at t=0, the same pen at t=1000
                // is dropped and at t=2500 is sent. A null pen produces an event without
                // "connectedPen", and afterwards checkTkAndFc sends the current tk/fc again.
                if (connectDevice != pen || currentTime - lastConnectDeviceTime > 2000) {
                    connectDevice = pen;
                    WritableMap params = Arguments.createMap();
                    params.putString("eventName", "connectedPen");
                    if (connectDevice != null) {
                        WritableMap penMap = Arguments.createMap();
                        penMap.putString("name", connectDevice.getName());
                        penMap.putString("mac", connectDevice.getAddress());
                        params.putMap("connectedPen", penMap);
                    }
                    sendEvent(params);
                    lastConnectDeviceTime = currentTime;
                    checkTkAndFc();
                }
            }

            // Log labels indexed by status 0 to 4: connecting, connected, failed, disconnected and
            // timed out.
            private String[] penStatus = new String[]{
                    "正在链接",
                    "链接成功",
                    "链接失败",
                    "断开链接",
                    "链接超时"
            };

            @Override
            public void connectPenStatusChange(int status) {
                // The status is used directly as the index into penStatus.
                Log.d("smart_pen", "当前智能笔状态：" + penStatus[status]);
                WritableMap params = Arguments.createMap();
                params.putString("eventName", "connectPenStatus");
                params.putInt("connectPenStatus", status);
                sendEvent(params);
            }

            // Index 0 is offline mode, 1 is real-time mode.
            String[] dataSyncModeStatus = new String[]{
                    "离线模式",
                    "实时模式"
            };

            @Override
            public void dataSyncModeChange(int dataSyncMode) {
                Log.d("smart_pen", "当前传输模式：" + dataSyncModeStatus[dataSyncMode]);
                WritableMap params = Arguments.createMap();
                params.putString("eventName", "dataSyncMode");
                params.putInt("dataSyncMode", dataSyncMode);
                sendEvent(params);
            }

            @Override
            public void sdkConnectPenStatusChange(int op, int status, int errorCode) {

            }

            @Override
            public void batteryStatusChange(int percent) {
                WritableMap params = Arguments.createMap();
                params.putString("eventName", "battery");
                params.putInt("battery", percent);
                sendEvent(params);
            }

            @Override
            public void receivePenPointData(List<PointDataEntity> data, int dataSyncMode) {
                // Only non-empty real-time (mode 1) batches are forwarded; offline batches are
                // ignored here.
                if (dataSyncMode != 1 || data.size() <= 0) {
                    return;
                }

                PointDataEntity pointData = data.get(0);
                // Only the batch's first point is used, and this underscore key serves only for
                // throttling, unlike the "pi-pt" keys of the lookup tables.
                String key = pointData.pi + "_" + pointData.pt;
                long currentTime = new Date().getTime();
                // Sends on a page change or after 500 ms since the last send. For example, on the
                // same page after a send at t=0, a batch at t=200 is dropped and one at t=600 is
                // sent.
                if (!Objects.equals(lastRealTimeKey, key) || currentTime - lastRealTime > 500) {
                    WritableMap params = Arguments.createMap();
                    params.putString("eventName", "realTimeReceivePenPointData");
                    WritableMap itemMap = Arguments.createMap();
                    itemMap.putDouble("pi", data.get(0).pi);
                    itemMap.putDouble("pt", data.get(0).pt);
                    itemMap.putString("sid", data.get(0).sid);
                    itemMap.putInt("fc", data.get(0).fc);
                    itemMap.putInt("tk", data.get(0).tk);
                    itemMap.putBoolean("ignorePageId", data.get(0).ignorePageId);
                    itemMap.putDouble("x", data.get(0).x);
                    itemMap.putDouble("y", data.get(0).y);
                    params.putMap("realTimeReceivePenPointData", itemMap);
                    sendEvent(params);
                    lastRealTime = currentTime;
                }

                // Updated even when nothing was sent, so the page-change test compares with the
                // latest batch.
                lastRealTimeKey = key;
            }

            @Override
            public void receivePenOnlinePointDataByStroke(List<PointDataEntity2> data, String text) {
                // Saves the stroke text to a timestamped .pd file and sends JS the path.
                String pdFilePath = pdPath + new Date().getTime() + ".pd";
                FileIOUtils.writeFileFromString(pdFilePath, text);

                WritableMap params = Arguments.createMap();
                params.putString("eventName", "onlinePointData");
                params.putString("onlinePointData", pdFilePath);
                sendEvent(params);
            }

            @Override
            public void unSynchronizedDataWithPercentage(float percent) {
                Log.d("smart_pen", "百分比" + percent);
                WritableMap params = Arguments.createMap();
                params.putString("eventName", "unSynchronizedDataPercentage");
                params.putDouble("unSynchronizedDataPercentage", percent);
                sendEvent(params);
            }

            @Override
            public boolean interceptReceivedPenPointData(PointDataEntity data) {
                // Fills in the point in place. Order matters: sid is settled first because the
                // fc/tk branch depends on whether it is "1", and the return value is true while an
                // OCR session is open.
                String userId = loginUserId;
                if (macData != null && macData.hasKey(data.deviceId)) {
                    userId = macData.getString(data.deviceId);
                }
                data.userId = userId;
                // "1" is the default sid, kept unless one of the rules below replaces it.
                data.sid = "1";

                // For example pi 12 and pt 3 give "12-3", the format used by every lookup table
                // from setOtherData.
                String key = data.pi + "-" + data.pt;
                // A page-level sid mapping takes priority over inheriting the last student.
                String sid = stuMask != null && stuMask.hasKey(key) ? stuMask.getString(key) : null;
                if (sid != null) {
                    data.sid = sid;
                    // A page mapped to "1" ends any open OCR session.
                    if (sid.equals("1")) {
                        tmpOcrKey = null;
                    }
                    // A mapped page keeps its page id only if it is also listed in oneStuMask;
                    // otherwise ignorePageId is set.
                    if (oneStuMask != null && oneStuMask.hasKey(key)) {

                    } else {
                        data.ignorePageId = true;
                    }
                } else if (lastStuId != null && data.ts - lastStuTime <= stuTimeOut) {
                    if (oneStuMask != null && oneStuMask.hasKey(lastStuIdKey)) {

                    } else {
                        data.sid = lastStuId;
                    }
                }

                // On a oneStuMask page, a sid equal to the writer's own userId falls back to "1".
                if (oneStuMask != null && oneStuMask.hasKey(key) && data.userId.equals(data.sid)) {
                    data.sid = "1";
                }

                // ownPages override all rules above, attributing the page to the writer.
                if (ownPages != null && ownPages.contains(key)) {
                    data.sid = userId;
                    data.ignorePageId = true;
                }
                // setLastStuId may reset fc when the correcting state flips; lastStuTime follows
                // the point timestamp, not the wall clock.
                setLastStuId(data.sid);
                lastStuTime = data.ts;

                if (ocrPages != null) {
                    // OCR flow: entering an OCR page starts a session keyed by the current time,
                    // points on OCR pages are collected, and the first point off an OCR page
                    // renders what was collected.
                    boolean isOcrPages = ocrPages.contains(key);
                    if (!inOcrPage && isOcrPages) {
                        ocrPointData.clear();
                        tmpOcrKey = String.valueOf(new Date().getTime());
                        waitOcrPointData.put(tmpOcrKey, new ArrayList<>());
                        Log.d("OCRPage = ", "进入OCR识别");
                    }
                    if (isOcrPages) {
                        data.ignorePageId = true;
                        ocrPointData.add(data);
                    }
                    // The image event carries the session key, which JS passes back to
                    // doOcrSuccess; the same ocrPointData list is handed to the view and cleared
                    // when the next session starts.
                    if (inOcrPage && !isOcrPages) {
                        Log.d("OCRPage = ", String.valueOf(ocrPointData.size()));
                        GenerateImageSuccess success = new GenerateImageSuccess() {
                            @Override
                            public void generateImageSuccess(String imgPath, String ocrKey) {
                                Log.d("OCRPage = ", imgPath);
                                WritableMap params = Arguments.createMap();
                                params.putString("eventName", "ocrImage");
                                params.putString("ocrImagePath", imgPath);
                                params.putString("ocrKey", ocrKey);
                                sendEvent(params);
                            }

                            @Override
                            public void downloadPointDataSuccess(boolean success) {

                            }
                        };
                        generateImageStrokeView(success).drawPointData(ocrPointData, tmpOcrKey);
                    }
                    inOcrPage = isOcrPages;
                }

                // Points with sid "1" use the plain fc/tk slots, and all others use the correcting
                // slots. In each branch, a page table value wins, then the last value if still
                // within its timeout, then a default replaces 0, and the result is stored with the
                // point timestamp.
                if (data.sid != null && data.sid.equals("1")) {
                    if (fcPages != null && fcPages.hasKey(key)) {
                        data.fc = fcPages.getInt(key);
                        data.ignorePageId = true;
                    } else if (data.ts - lastFcTime <= fcTimeOut) {
                        data.fc = lastFc;
                    }
                    if (tkPages != null && tkPages.hasKey(key)) {
                        data.tk = tkPages.getInt(key);
                        data.ignorePageId = true;
                    } else if (data.ts - lastTkTime <= tkTimeOut) {
                        data.tk = lastTk;
                    }
                    // An fc of 0 after both lookups becomes 1 in the plain branch.
                    if (data.fc == 0) {
                        data.fc = 1;
                    }
                    if (data.tk == 0) {
                        data.tk = 1;
                    }
                    lastFc = data.fc;
                    lastFcTime = data.ts;
                    lastTk = data.tk;
                    lastTkTime = data.ts;
                } else {
                    if (fcPages != null && fcPages.hasKey(key)) {
                        data.fc = fcPages.getInt(key);
                        data.ignorePageId = true;
                    } else if (data.ts - lastCorrectFcTime <= fcTimeOut) {
                        data.fc = lastCorrectFc;
                    }
                    if (tkPages != null && tkPages.hasKey(key)) {
                        data.tk = tkPages.getInt(key);
                        data.ignorePageId = true;
                    } else if (data.ts - lastCorrectTkTime <= tkTimeOut) {
                        data.tk = lastCorrectTk;
                    }
                    // The correcting branch defaults fc to 2, matching checkTkAndFc.
                    if (data.fc == 0) {
                        data.fc = 2;
                    }
                    if (data.tk == 0) {
                        data.tk = 1;
                    }
                    lastCorrectFc = data.fc;
                    lastCorrectFcTime = data.ts;
                    lastCorrectTk = data.tk;
                    lastCorrectTkTime = data.ts;
                }
                // ignorePages is applied last, so it sets ignorePageId whatever the earlier rules
                // decided.
                if (ignorePages != null && ignorePages.contains(key)) {
                    data.ignorePageId = true;
                }
                // Remembered for the oneStuMask check when the next point arrives.
                lastStuIdKey = key;
                if (tmpOcrKey != null) {
                    // The entry exists because tmpOcrKey is only assigned together with the put
                    // that creates it.
                    waitOcrPointData.get(tmpOcrKey).add(data);
                }

                return tmpOcrKey != null;
            }

            @Override
            public HashMap<String, Long> interceptReceivedPenPointDataPageInfo(long pageId, int pageType) {
                // Replaces the page using replacePageInfo. For example, "100-1" mapped to "200-2"
                // gives pi 200 and pt 2. Targets that do not split into exactly two parts leave
                // the page unchanged, and non-numeric parts make Long.valueOf throw
                // NumberFormatException.
                HashMap<String, Long> map = new HashMap<>();
                map.put("pi", pageId);
                map.put("pt", (long) pageType);
                String key = pageId + "-" + pageType;
                if (replacePageInfo != null && replacePageInfo.hasKey(key)) {
                    String targetKey = replacePageInfo.getString(key);
                    if (targetKey != null) {
                        String[] temp = targetKey.split("-");
                        if (temp.length == 2) {
                            map.put("pi", Long.valueOf(temp[0]));
                            map.put("pt", Long.valueOf(temp[1]));
                        }
                    }
                }
                return map;
            }

            /**
             * 检测笔固件版本
             */
            @Override
            public void checkFirmwareVersion(boolean isNew, String localVersion, String onlineVersion, String firmwareUrl) {
                // Sends the local version, the online version and the firmware URL; isNew is not
                // included.
                WritableMap params = Arguments.createMap();
                params.putString("eventName", "firmwareVersion");
                params.putString("version", localVersion);
                params.putString("newVersion", onlineVersion);
                params.putString("url", firmwareUrl);
                sendEvent(params);
            }
        });

        // The database asks canUploadPointData before uploading, then hands batches to
        // uploadPointData.
        DataBaseSingleton.getInstance().subscribeUploadPointData(new UploadPointDataListener() {
            @Override
            public boolean canUploadPointData() {
                return JZNetworkSingleton.getInstance().canUploadPointData();
            }

            @Override
            public void uploadPointData(List<PointDataEntity> pointDataEntities, String userId) {
                // Payload: userOrStudentId (only when known), online = 1 and the stroke list.
                HashMap<String, Object> dataMap = new HashMap<>();
                if (userId != null) {
                    dataMap.put("userOrStudentId", userId);
                }
                dataMap.put("online", 1);
                dataMap.put("strokes", pointDataEntities);
                JZNetworkSingleton.getInstance().uploadPointData(uploadUrl, uploadToken, dataMap, new NetworkUploadResultListener() {
                    @Override
                    public void requestSuccess() {
                        // 请求成功更新数据库
                        if (pointDataEntities.size() > 0) {
                            // Only non-empty batches are marked as synced in the database.
                            Log.d("smart_pen", "上传成功的笔迹数量" + pointDataEntities.size());
                            DataBaseSingleton.getInstance().updateSyncPointData(pointDataEntities);
                        }
                    }

                    @Override
                    public void requestFailure(String message) {
                        // Toast must be shown on the UI thread, so the failure message is posted
                        // there.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void isRequesting(boolean isRequesting) {
                        WritableMap params = Arguments.createMap();
                        params.putString("eventName", "syncStatus");
                        params.putBoolean("syncStatus", isRequesting);
                        sendEvent(params);
                    }

                    @Override
                    public void canContinueToUpload() {
                        // Asks the database for its next batch, so uploads keep going until it has
                        // no more to send.
                        DataBaseSingleton.getInstance().uploadPointData();
                    }
                });
            }

            @Override
            public void uploadPointDataCount(Long uploadPointDataCount) {

            }

            @Override
            public int getSyncMode() {
                return JZPenSingleton.getInstance().getSyncMode();
            }

            @Override
            public void unSyncPointDataCount(long unSyncPointDataCount) {
                long currentTime = new Date().getTime();
                // A positive count is always sent; a zero count at most once per 2000 ms. For
                // example, zeros at t=500 and t=2500 after a send at t=0 give one event, at
                // t=2500.
                if (unSyncPointDataCount > 0 || currentTime - lastSyncCountTime > 2000) {
                    WritableMap params = Arguments.createMap();
                    params.putString("eventName", "unSyncCount");
                    params.putDouble("unSyncCount", unSyncPointDataCount);
                    sendEvent(params);
                    lastSyncCountTime = currentTime;
                }
            }
        });
    }

    @ReactMethod
    public void doOcrSuccess(String ocrKey) {
        // Closes the session only if ocrKey is the current one, then releases that session's
        // queued points under lastStuId, or "1" if it is null or empty; for an unknown ocrKey, get
        // returns null.
        if (Objects.equals(tmpOcrKey, ocrKey)) {
            tmpOcrKey = null;
        }
        JZPenSingleton.getInstance().cancelDelayInsertPointData(lastStuId != null && lastStuId.length() > 0 ? lastStuId : "1", waitOcrPointData.get(ocrKey));
    }

    @ReactMethod
    public void otaUpdate(String updateFilePath) {
        JZPenSingleton.getInstance().otaUpdate(updateFilePath, new JZPenSingleton.OtaProgressListener() {
            @Override
            public void onProgress(boolean success, String errorMessage, int progress) {
                WritableMap params = Arguments.createMap();
                params.putString("eventName", "otaUpdate");
                params.putBoolean("otaUpdateSuccess", success);
                params.putString("otaUpdateMsg", errorMessage);
                params.putInt("otaUpdateStatus", progress);
                sendEvent(params);
            }
        });
    }

    @ReactMethod
    public void removeServiceListener() {
        // Removes both listeners that bindServiceListener registered.
        JZPenSingleton.getInstance().removeServiceListener();
        DataBaseSingleton.getInstance().unSubscribeUploadPointData();
    }

    /**
     * Correcting means an id longer than one character. When that state flips (for example null to
     * "S123"), both fc slots are zeroed and restamped, so the next lookups fall back to the
     * defaults 1 and 2; "S1" to "S2" resets nothing, and tk is never reset here.
     */
    public void setLastStuId(String newLastStuId) {

        // 批改状态发生切换时重置fc
        if ((lastStuId != null && lastStuId.length() > 1) != (newLastStuId != null && newLastStuId.length() > 1)) {
            Log.d("OCRPage", "切换批改状态");
            lastFc = 0;
            lastFcTime = new Date().getTime();
            lastCorrectFc = 0;
            lastCorrectFcTime = new Date().getTime();
        }
        lastStuId = newLastStuId;
    }

    private StrokeView generateImageStrokeView(GenerateImageSuccess success) {
        // An offscreen view that is never attached; it draws, then generates an image, then
        // forwards the results through the success adapter.
        StrokeView sv = new StrokeView(_context);
        sv.generateImageCallBack = new StrokeView.GenerateImageCallBack() {
            @Override
            public void generateImageSuccess(String imgPath, String ocrKey) {
                success.generateImageSuccess(imgPath, ocrKey);
            }
        };
        sv.drawSuccessCallBack = new StrokeView.DrawSuccessCallBack() {
            @Override
            public void drawSuccess() {
                // The callback removes itself before generateImage, so a later draw does not
                // create another image.
                sv.drawSuccessCallBack = null;
                sv.generateImage();
            }
        };
        sv.requestCallBack = new StrokeView.RequestCallBack() {
            @Override
            public void requestSuccess() {
                success.downloadPointDataSuccess(true);
            }

            @Override
            public void requestFailure() {
                success.downloadPointDataSuccess(false);
            }

            @Override
            public void isRequesting() {

            }
        };
        // The width is the shorter side and the height the longer side in both orientations, so
        // the view always has portrait size.
        boolean isLandscape = ScreenUtils.isLandscape();
        int width = isLandscape ? ScreenUtils.getAppScreenHeight() : ScreenUtils.getAppScreenWidth();
        int height = isLandscape ? ScreenUtils.getAppScreenWidth() : ScreenUtils.getAppScreenHeight();
        sv.layout(0, 0, width, height);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        // With AT_MOST the view may be shorter than the screen; the final layout uses its measured
        // size.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
        sv.measure(widthSpec, heightSpec);// 计算子控件的大小 Sets the measured dimensions of this view
        sv.layout(0, 0, sv.getMeasuredWidth(), sv.getMeasuredHeight());// 设置控件位置

        return sv;
    }

    private void sendEvent(WritableMap params) {
        // All events use one JS event name, so JS has to dispatch on params.eventName.
        _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("SmartPenManagerEvent", params);
    }

    /**
     * addListener and removeListeners are called by NativeEventEmitter on the JS side; nothing is
     * tracked here.
     */
    @ReactMethod
    public void addListener(String eventName) {

    }

    @ReactMethod
    public void removeListeners(Integer count) {

    }

    /**
     * True when the last sid is longer than one character and lastStuTime is within stuTimeOut of
     * now; since lastStuTime comes from point timestamps, a pen clock far from the device clock
     * shifts this window.
     */
    private boolean isCorrectStatus() {
        return lastStuId != null && lastStuId.length() > 1 && (new Date().getTime() - lastStuTime) <= stuTimeOut;
    }

    /**
     * Sends the tk/fc that new points would get now, using the slot pair chosen by
     * isCorrectStatus. Values older than their timeout count as 0, and 0 becomes the default: tk
     * 1, and fc 2 when correcting or 1 otherwise. For example, a lastCorrectFc of 5 set 11 minutes
     * ago with a 10-minute timeout is sent as fc 2.
     */
    private void checkTkAndFc() {
        WritableMap params = Arguments.createMap();
        params.putString("eventName", "tkAndFc");
        if (isCorrectStatus()) {
            int tk = 0;
            if ((new Date().getTime() - lastCorrectTkTime) <= tkTimeOut) {
                tk = lastCorrectTk;
            }
            tk = tk == 0 ? 1 : tk;
            params.putInt("tk", tk);

            int fc = 0;
            if ((new Date().getTime() - lastCorrectFcTime) <= fcTimeOut) {
                fc = lastCorrectFc;
            }
            fc = fc == 0 ? 2 : fc;
            params.putInt("fc", fc);
        } else {
            int tk = 0;
            if ((new Date().getTime() - lastTkTime) <= tkTimeOut) {
                tk = lastTk;
            }
            tk = tk == 0 ? 1 : tk;
            params.putInt("tk", tk);

            int fc = 0;
            if ((new Date().getTime() - lastFcTime) <= fcTimeOut) {
                fc = lastFc;
            }
            fc = fc == 0 ? 1 : fc;
            params.putInt("fc", fc);
        }
        sendEvent(params);
    }
}
