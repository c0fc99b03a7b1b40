/*
 * Checks RCTSmartPenManager, which stores pen points in the DataBaseSingleton point database and
 * reports pen state through SmartPenManagerEvent events. setUp puts three devices in reach, binds
 * the service and its listener and takes the pen delegate. setOtherData sets user u1, the page
 * rules and the PEN_B to u2 mapping, write sends one three-point stroke, and stored reads back the
 * unsynced points. The tests cover permissions, connection states, storing and forwarding, page
 * rules, the student timeout and correcting marks, a restarted module, OCR pages, clearing and
 * inserting, Bluetooth reset, OTA and unbinding.
 */
package com.telveria.module.rn_smart_pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;

import com.bbb.bpen.delegate.BlueDelegate;
import com.bbb.bpen.model.PointData;
import com.blankj.utilcode.util.FileIOUtils;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonParser;
import com.telveria.JSBridge;
import com.telveria.smartpen.db.DataBaseSingleton;
import com.telveria.smartpen.db.PointDataEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RCTSmartPenManagerTest {
    private static final String PEN_A = "AA:BB:CC:DD:EE:01";
    private static final String PEN_B = "AA:BB:CC:DD:EE:02";
    private JSBridge js;
    private RCTSmartPenManager manager;
    private BlueDelegate pen;

    @Before
    public void setUp() {
        JSBridge.pensInReach(PEN_A, "Pen A", PEN_B, "Pen B", "AA:BB:CC:DD:EE:03", null);
        js = new JSBridge();
        manager = js.module(RCTSmartPenManager.class);
        // bindService and bindServiceListener run before the pen delegate is taken; unbindService
        // later leaves one unbound connection.
        js.call(manager::bindService);
        js.call(manager::bindServiceListener);
        pen = js.pen();
    }

    @After
    public void tearDown() {
        js.close();
    }

    private List<Map<String, Object>> events(String eventName) {
        return js.events("SmartPenManagerEvent", eventName);
    }

    /**
     * Passes every setOtherData argument in order; the address, token, user u1 and the PEN_B to u2
     * mapping are fixed.
     */
    private void setOtherData(ReadableMap stuMask, ReadableMap replacePageInfo, ReadableMap oneStuMask, ReadableArray ownPages, ReadableArray ocrPages, ReadableMap tkPages, ReadableMap fcPages, int stuTimeOut, ReadableArray ignorePages) {
        js.call(() -> manager.setOtherData("http://127.0.0.1:9/upload", "token", "u1", stuMask, replacePageInfo, oneStuMask, ownPages, ocrPages, JavaOnlyMap.of(PEN_B, "u2"), tkPages, fcPages, stuTimeOut, ignorePages));
    }

    private void setOtherData() {
        // Defaults: no student or page maps, empty page lists and a student timeout of 600000 ms
        // (ten minutes). The 3000 ms timeout test shows the unit.
        setOtherData(null, null, null, JavaOnlyArray.of(), JavaOnlyArray.of(), null, null, 600000, JavaOnlyArray.of());
    }

    /**
     * One stroke of three points on a page, written in real time.
     */
    private void write(long pageId, int paperType) {
        // The last two flags of JSBridge.point are true only on the first point and only on the
        // last point respectively.
        List<PointData> stroke = Arrays.asList(JSBridge.point(pageId, paperType, 10, 10, true, false),
                JSBridge.point(pageId, paperType, 20, 20, false, false),
                JSBridge.point(pageId, paperType, 30, 30, false, true));
        js.call(() -> pen.notifyRealTimePointData(stroke));
    }

    private List<PointDataEntity> stored() {
        // Reads on the bridge's thread and returns the stored unsynced points in order.
        return js.get(() -> DataBaseSingleton.getInstance().pointDataDao.queryAllUnSyncPointData(false));
    }

    @Test
    public void checkPermissionsSucceedsOnlyWithBluetoothLocationAndPermissions() {
        List<Object> answers = new ArrayList<>();
        // With Bluetooth off, the first answer is the Bluetooth message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        js.call(() -> manager.checkPermissions(args -> answers.add(args[0]), args -> answers.add("ok")));
        assertEquals("蓝牙功能尚未打开，请打开蓝牙", answers.get(0));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        // A screen opened after binding is where the request shows; a partial grant answers once.
        Activity top = Robolectric.buildActivity(Activity.class).setup().get();
        js.call(() -> manager.checkPermissions(args -> answers.add(args[0]), args -> answers.add("ok")));
        assertEquals(Arrays.asList("蓝牙功能尚未打开，请打开蓝牙", "获取部分权限成功，但部分权限未正常授予"), answers);
        // The permissions requested include BLUETOOTH_SCAN as the third entry.
        assertEquals("android.permission.BLUETOOTH_SCAN", shadowOf(top).getLastRequestedPermission().requestedPermissions[2]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        // With every permission granted, the third answer is ok.
        js.call(() -> manager.checkPermissions(args -> answers.add(args[0]), args -> answers.add("ok")));
        assertEquals("ok", answers.get(2));
    }

    @Test
    public void scanConnectDisconnectAndPenStatesReachJS() {
        // Two pens are found, because the unnamed device is left out.
        js.call(manager::startScan);
        js.call(manager::stopScan);
        List<Map<String, Object>> pens = events("pens");
        List<?> found = (List<?>) pens.get(pens.size() - 1).get("pens");
        assertEquals(2, found.size());

        // Connecting sends statuses 0 then 1, the connected pen, and a tkAndFc event with fc 1.
        js.call(() -> manager.connect(PEN_A, 5000));
        List<Object> statuses = new ArrayList<>();
        for (Map<String, Object> event : events("connectPenStatus")) {
            statuses.add(event.get("connectPenStatus"));
        }
        assertEquals(Arrays.asList(0.0, 1.0), statuses);
        assertEquals(PEN_A, ((Map<?, ?>) events("connectedPen").get(0).get("connectedPen")).get("mac"));
        assertEquals(1.0, events("tkAndFc").get(0).get("fc"));

        // Disconnecting sends status 3 and a null connectedPen.
        js.call(manager::disconnect);
        assertEquals(3.0, events("connectPenStatus").get(2).get("connectPenStatus"));
        assertNull(events("connectedPen").get(1).get("connectedPen"));

        // An address not in reach with a wait of 200 ends in status 4, which is the fifth status
        // event.
        js.call(() -> manager.connect("AA:BB:CC:DD:EE:09", 200));
        JSBridge.await(() -> events("connectPenStatus").size() == 5);
        assertEquals(4.0, events("connectPenStatus").get(4).get("connectPenStatus"));

        // Each callback maps to its own event name, and 0.5f becomes exactly 0.5.
        js.call(() -> {
            pen.notifyBattery(80);
            pen.notifyDataSynchronizationMode(0);
            pen.unsynchronizedDataWithPercentage(0.5f);
            pen.notifyFirmwareWithNewVersion("2.0");
        });
        assertEquals(80.0, events("battery").get(0).get("battery"));
        assertEquals(0.0, events("dataSyncMode").get(0).get("dataSyncMode"));
        assertEquals(0.5, events("unSynchronizedDataPercentage").get(0).get("unSynchronizedDataPercentage"));
        assertEquals("2.0", events("firmwareVersion").get(0).get("newVersion"));
        // The sync mode is set back to 1, and nothing is checked on it.
        js.call(() -> pen.notifyDataSynchronizationMode(1));
    }

    @Test
    public void realTimeWritingIsStoredForTheUserAndForwardedByStroke() {
        // Two strokes on page 7 give one realTimeReceivePenPointData event, and a second event
        // comes only with page 8.
        setOtherData();
        js.call(() -> manager.connect(PEN_A, 5000));
        write(7, 3);
        write(7, 3);
        assertEquals(1, events("realTimeReceivePenPointData").size());
        // Six points are stored. They have user u1, sid "1" with no student map, device PEN_A and
        // online 1. The first point has si 0, the third has ei 0, and ids rise in order.
        List<PointDataEntity> points = stored();
        assertEquals(6, points.size());
        assertEquals("u1", points.get(0).userId);
        assertEquals("1", points.get(0).sid);
        assertEquals(PEN_A, points.get(0).deviceId);
        assertEquals(1, points.get(0).online);
        assertEquals(0, points.get(0).si);
        assertEquals(0, points.get(2).ei);
        assertTrue(points.get(0).id < points.get(1).id);
        assertEquals(7.0, ((Map<?, ?>) events("realTimeReceivePenPointData").get(0).get("realTimeReceivePenPointData")).get("pi"));
        // The onlinePointData event names a file holding one stroke's three points as a JSON
        // array.
        String strokeFile = (String) events("onlinePointData").get(0).get("onlinePointData");
        assertEquals(3, JsonParser.parseString(FileIOUtils.readFile2String(strokeFile)).getAsJsonArray().size());

        write(8, 3);
        assertEquals(2, events("realTimeReceivePenPointData").size());

        js.call(manager::disconnect);
        // After switching to PEN_B, the page 9 points at indexes 9 to 11 carry user u2 from the
        // mac map.
        js.call(() -> manager.connect(PEN_B, 5000));
        write(9, 3);
        assertEquals("u2", stored().get(9).userId);
    }

    @Test
    public void pageRulesDecideSidPageAndMarks() {
        // Students s1 and s2 own pages 7-3 and 8-3. 5-3 is replaced by 50-4, 8-3 has a one-student
        // mark, 9-3 is an own page, 10-3 has tk 3 and fc 4, and 11-3 is ignored.
        setOtherData(JavaOnlyMap.of("7-3", "s1", "8-3", "s2"), JavaOnlyMap.of("5-3", "50-4"), JavaOnlyMap.of("8-3", 1),
                JavaOnlyArray.of("9-3"), JavaOnlyArray.of(), JavaOnlyMap.of("10-3", 3), JavaOnlyMap.of("10-3", 4), 600000, JavaOnlyArray.of("11-3"));
        write(7, 3);
        write(8, 3);
        write(9, 3);
        write(5, 3);
        write(10, 3);
        write(11, 3);
        List<PointDataEntity> points = stored();
        // Each write stores three points, so indexes 0, 3, 6, 9 and 12 are the first points of
        // pages 7, 8, 9, 5 and 10.
        assertEquals("s1", points.get(0).sid);
        assertEquals("s2", points.get(3).sid);
        assertEquals("u1", points.get(6).sid);
        // Page 5-3 is stored as pi 50 and pt 4, and page 10 takes tk 3 and fc 4 from the two maps.
        assertEquals(50, points.get(9).pi);
        assertEquals(4, points.get(9).pt);
        assertEquals(4, points.get(12).fc);
        assertEquals(3, points.get(12).tk);
        List<Object> ignored = new ArrayList<>();
        for (Map<String, Object> event : events("realTimeReceivePenPointData")) {
            ignored.add(((Map<?, ?>) event.get("realTimeReceivePenPointData")).get("ignorePageId"));
        }
        // ignorePageId for each page event, in the order of pages 7, 8, 9, 5, 10 and 11.
        assertEquals(Arrays.asList(true, false, true, false, true, true), ignored);
    }

    @Test
    public void theStudentCarriesOverUntilItTimesOutAndCorrectingHasItsOwnMarks() throws Exception {
        setOtherData(JavaOnlyMap.of("7-3", "s1"), null, null, JavaOnlyArray.of(), JavaOnlyArray.of(), null, null, 3000, JavaOnlyArray.of());
        write(7, 3);
        write(8, 3);
        // Page 8 written right after page 7 keeps the student s1.
        assertEquals("s1", stored().get(3).sid);
        // After 3100 ms, past the 3000 ms timeout, the sid falls back to "1".
        Thread.sleep(3100);
        write(8, 3);
        assertEquals("1", stored().get(6).sid);

        // setPointDataFC(3) sends fc 3 and marks later points with fc 3.
        js.call(() -> manager.setPointDataFC(3));
        assertEquals(3.0, events("tkAndFc").get(0).get("fc"));
        write(8, 3);
        assertEquals(3, stored().get(9).fc);
        js.call(() -> manager.startCorrecting("stu42"));
        // While stu42 is being corrected, setPointDataTK(2) sends tk 2 and fc 2, and the points
        // get sid stu42 with both marks at 2.
        js.call(() -> manager.setPointDataTK(2));
        assertEquals(2.0, events("tkAndFc").get(1).get("fc"));
        assertEquals(2.0, events("tkAndFc").get(1).get("tk"));
        write(8, 3);
        assertEquals("stu42", stored().get(12).sid);
        assertEquals(2, stored().get(12).fc);
        assertEquals(2, stored().get(12).tk);
        js.call(manager::stopCorrecting);
        // After stopCorrecting, setPointDataTK(1) sends fc 1.
        js.call(() -> manager.setPointDataTK(1));
        assertEquals(1.0, events("tkAndFc").get(2).get("fc"));
    }

    @Test
    public void checkUploadPointDataKeepsTheStudentAcrossARestartOfTheModule() {
        setOtherData();
        write(7, 3);
        // After startCorrecting, checkUploadPointData runs. A new module instance bound to the
        // listener still marks page 8 with stu42, and index 3 is page 8's first point.
        js.call(() -> manager.startCorrecting("stu42"));
        js.call(manager::checkUploadPointData);
        RCTSmartPenManager restarted = new RCTSmartPenManager(js.context);
        js.call(restarted::bindServiceListener);
        write(8, 3);
        assertEquals("stu42", stored().get(3).sid);
    }

    @Test
    public void leavingAnOcrPageGivesItsImageAndHoldsPointsUntilOcrSucceeds() {
        // Page 5-3 is the only OCR page.
        setOtherData(null, null, null, JavaOnlyArray.of(), JavaOnlyArray.of("5-3"), null, null, 600000, JavaOnlyArray.of());
        // The stroke reaches the image's bottom edge.
        js.call(() -> pen.notifyRealTimePointData(Arrays.asList(JSBridge.point(5, 3, 10, 10, true, false),
                JSBridge.point(5, 3, 20, 460, false, false), JSBridge.point(5, 3, 30, 30, false, true))));
        // Leaving page 5 for page 6 stores nothing yet and sends an ocrImage event with the image
        // path and a key.
        write(6, 3);
        assertEquals(0, stored().size());
        Map<String, Object> ocr = events("ocrImage").get(0);
        File image = new File((String) ocr.get("ocrImagePath"));
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        // The image's top-right pixel, away from the stroke, has a red value above 0xF0 (240).
        assertTrue(Color.red(bitmap.getPixel(bitmap.getWidth() - 1, 0)) > 0xF0);

        js.call(() -> manager.startCorrecting("stu42"));
        // Once OCR succeeds for that key, all six held points are stored and take the student set
        // just before, stu42.
        js.call(() -> manager.doOcrSuccess((String) ocr.get("ocrKey")));
        List<PointDataEntity> points = stored();
        assertEquals(6, points.size());
        assertEquals("stu42", points.get(0).sid);
    }

    @Test
    public void clearRemovesAPagesPointsAndInsertStoresAFilesPoints() {
        setOtherData();
        write(7, 3);
        write(8, 3);
        // Exports first, then clears page 7 (6 - 3 = 3 left) and page 8 (0 left), and inserts the
        // export back, giving 6.
        String exported = (String) js.resolve(manager::getAllUnSyncPointData);
        // The page id is a double, 7.0, as numbers from JS are.
        assertEquals(true, js.resolve(p -> manager.clearPointData("u1", 7.0, 3, "3", true, p)));
        assertEquals(3.0, js.resolve(manager::getAllPointDataCount));
        assertEquals(true, js.resolve(p -> manager.clearPointData("u1", 8.0, 3, "3", true, p)));
        js.call(() -> manager.insertPointData(exported));
        assertEquals(6.0, js.resolve(manager::getAllPointDataCount));
    }

    @Test
    public void resetBluetoothResolvesOnceTheAdapterIsOnAgain() {
        JSBridge.JSPromise promise = new JSBridge.JSPromise();
        // resetBluetooth turns the adapter off first.
        js.call(() -> manager.resetBluetooth(promise));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Reporting STATE_OFF makes the module turn the adapter on again, but the promise waits
        // for STATE_ON.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        JSBridge.await(() -> BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(promise.value.isDone());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The STATE_ON broadcast resolves the promise with true.
        assertEquals(true, promise.await());
    }

    @Test
    public void otaUpdateReportsProgressAndUnbindingStopsEventsAndTheTimer() throws Exception {
        File firmware = File.createTempFile("firmware", ".bin");
        FileIOUtils.writeFileFromString(firmware, "firmware");
        js.call(() -> manager.connect(PEN_A, 5000));
        // A firmware update reports success first and ends at status 100.
        js.call(() -> manager.otaUpdate(firmware.getPath()));
        List<Map<String, Object>> progress = events("otaUpdate");
        assertEquals(true, progress.get(0).get("otaUpdateSuccess"));
        assertEquals(100.0, progress.get(progress.size() - 1).get("otaUpdateStatus"));
        // A missing firmware file gives an event with otaUpdateSuccess false, right after the
        // first update's events.
        js.call(() -> manager.otaUpdate(firmware.getPath() + ".missing"));
        assertEquals(false, events("otaUpdate").get(progress.size()).get("otaUpdateSuccess"));

        // After the listener is removed and the service unbound, callbacks send no events and one
        // connection is unbound.
        js.call(manager::removeServiceListener);
        js.call(manager::unbindService);
        js.call(() -> pen.notifyBattery(50));
        assertTrue(events("battery").isEmpty());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // The unSyncCount timer stops, so no new events arrive over 1.5 s.
        int ticks = events("unSyncCount").size();
        Thread.sleep(1500);
        assertEquals(ticks, events("unSyncCount").size());
    }
}
