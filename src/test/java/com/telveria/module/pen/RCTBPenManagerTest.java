/*
 * Checks RCTBPenManager, which turns pen callbacks into BPenManagerEvent events with an eventName
 * and writes point lists as JSON files into two folders. setUp puts three devices in reach, starts
 * observing, takes the pen delegate and points both outputs at fresh temporary folders. Tests
 * raise callbacks on that delegate, then read events back by name and parse the files those events
 * name. The tests cover permission checks, scanning and connecting, throttled real-time sends,
 * failed writes, batch thresholds, the rules for each point's sid and user, and the remaining pen
 * callbacks.
 */
package com.telveria.module.pen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.bbb.bpen.delegate.BlueDelegate;
import com.bbb.bpen.model.PointData;
import com.blankj.utilcode.util.FileIOUtils;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telveria.JSBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RCTBPenManagerTest {
    private static final String PEN_A = "AA:BB:CC:DD:EE:01";
    private static final String PEN_B = "AA:BB:CC:DD:EE:02";
    /**
     * Gives each test fresh folders for the two point-file outputs, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JSBridge js;
    private RCTBPenManager manager;
    private BlueDelegate pen;

    @Before
    public void setUp() throws Exception {
        // Devices are given as MAC and name pairs, and the third has a null name, so the scan test
        // expects only the two named pens.
        JSBridge.pensInReach(PEN_A, "Pen A", PEN_B, "Pen B", "AA:BB:CC:DD:EE:03", null);
        js = new JSBridge();
        manager = js.module(RCTBPenManager.class);
        // startObserving binds the pen service, which stopObserving later undoes as the last test
        // checks; pen is the delegate through which the tests raise pen callbacks.
        js.call(manager::startObserving);
        pen = js.pen();
        // The first folder receives the throttled pointData files and the second the pointData2
        // files sent at once, as the write-failure test shows for the first.
        String buffered = folder.newFolder("buffered").getPath();
        String immediate = folder.newFolder("immediate").getPath();
        js.call(() -> manager.setStrokesFolderPath(buffered));
        js.call(() -> manager.setStrokesFolderPath2(immediate));
    }

    @After
    public void tearDown() {
        js.close();
    }

    /**
     * Events of BPenManagerEvent are filtered by their eventName and kept in the order they were
     * sent.
     */
    private List<Map<String, Object>> events(String eventName) {
        return js.events("BPenManagerEvent", eventName);
    }

    /**
     * The file an event names, as JSON.
     */
    private JsonObject file(Map<String, Object> event) {
        // Each point-file event carries its file's path under pointData, and the whole file is
        // read and parsed as one JSON object.
        String path = (String) ((Map<?, ?>) event.get("pointData")).get("path");
        return JsonParser.parseString(FileIOUtils.readFile2String(path)).getAsJsonObject();
    }

    /**
     * Builds one stroke of count points on pageId with one time stamp. x steps by one from 10, i
     * == 0 marks only the first point and i == count - 1 only the last, so a single point carries
     * both marks. The leading 3 matches the -3 suffix of page keys such as 7-3.
     */
    private static List<PointData> points(long pageId, int count, int timeStamp) {
        List<PointData> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            points.add(new PointData(3, pageId, 10 + i, 10, 0, i == 0, timeStamp, i == count - 1));
        }
        return points;
    }

    /**
     * Batch points from the pen, and the file that sent them at once (pointData2), read before a
     * later list in the same millisecond can take its name.
     */
    private JsonObject batch(long pageId, int count, int timeStamp) {
        js.call(() -> pen.notifyBatchPointData(points(pageId, count, timeStamp)));
        List<Map<String, Object>> sent = events("pointData2");
        return file(sent.get(sent.size() - 1));
    }

    private void realTime(long pageId, int count) {
        // Real-time points use time stamp 0, and the manager decides when they reach a file.
        js.call(() -> pen.notifyRealTimePointData(points(pageId, count, 0)));
    }

    @Test
    public void checkPermissionsAnswersTheFirstMissingCondition() {
        // Each check runs with one more condition met than the check before it. answers collects
        // either the failure message or ok, so the list records the first missing condition at
        // each stage.
        List<Object> answers = new ArrayList<>();
        Runnable check = () -> manager.checkPermissions(args -> answers.add(args[0]), args -> answers.add("ok"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        js.call(check);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        js.call(check);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both location providers off, the third answer is the location message. Turning on
        // the network provider alone passes that stage while GPS stays off.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        js.call(check);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the location permissions are granted here, so the fourth answer is the
        // partial-grant message; granting the three Bluetooth permissions then gives ok.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        js.call(check);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        js.call(check);
        assertEquals(Arrays.asList("该设备不支持蓝牙或没有蓝牙模块", "蓝牙功能尚未打开，请打开蓝牙", "定位功能尚未打开，请打开定位",
                "获取部分权限成功，但部分权限未正常授予", "ok"), answers);
    }

    @Test
    public void scanListsNamedPensOnceWithTheConnectedPenFirst() {
        js.call(manager::startScan);
        // A scan can send several pens events, and the last one holds the final list. It has two
        // pens because the unnamed device is left out.
        List<?> pens = (List<?>) events("pens").get(events("pens").size() - 1).get("pens");
        assertEquals(2, pens.size());

        // newState is compared as 2.0 because numbers in event maps are doubles.
        js.call(() -> manager.connect(PEN_B, "u1", 2));
        Map<String, Object> connected = events("didConnect").get(0);
        assertEquals(PEN_B, ((Map<?, ?>) connected.get("pen")).get("mac"));
        assertEquals(2.0, connected.get("newState"));
        // After connecting, a rescan lists the connected pen first and then the other named pen.
        // Each appears once, two in all.
        js.call(manager::startScan);
        List<Map<String, Object>> all = events("pens");
        List<?> rescanned = (List<?>) all.get(all.size() - 1).get("pens");
        assertEquals(PEN_B, ((Map<?, ?>) rescanned.get(0)).get("mac"));
        assertEquals(PEN_A, ((Map<?, ?>) rescanned.get(1)).get("mac"));
        assertEquals(2, rescanned.size());

        // Each disconnect gives one didDisconnect, and a malformed address gives didConnectFail.
        js.call(manager::disconnect);
        assertEquals(1, events("didDisconnect").size());
        js.call(() -> manager.connect("not a mac", "u1", 2));
        assertEquals(1, events("didConnectFail").size());
        js.call(manager::stopScan);
    }

    @Test
    public void realTimePointsAreSentThrottledAndFlushedIntoFiles() throws Exception {
        js.call(() -> manager.connect(PEN_A, "u1", 2));
        // Both send intervals are 60 s, so after the first send, later files come only from other
        // triggers until the intervals are cut to 100 ms.
        js.call(() -> manager.setMinSendEventInterval(60000, 60000));
        // The first real-time list is sent at once: one paperInfo for page 7 and one markStudent.
        // Its pointData file holds 3 points with the connect's user u1, online 1 and type 2, and
        // pointData2 holds the same 3 points.
        realTime(7, 3);
        assertEquals(1, events("paperInfo").size());
        assertEquals(7.0, ((Map<?, ?>) events("paperInfo").get(0).get("paperInfo")).get("pageId"));
        assertEquals(1, events("markStudent").size());
        JsonObject first = file(events("pointData").get(0));
        assertEquals("u1", first.get("userOrStudentId").getAsString());
        assertEquals(1, first.get("online").getAsInt());
        assertEquals(2, first.get("type").getAsInt());
        assertEquals(3, first.getAsJsonArray("strokes").size());
        assertEquals(3, file(events("pointData2").get(0)).getAsJsonArray("strokes").size());

        // Within the interval, page 8's two points are held back, with no new paperInfo and no new
        // pointData.
        realTime(8, 2);
        assertEquals(1, events("paperInfo").size());
        assertEquals(1, events("pointData").size());
        // A batch list flushes the two held real-time points into their own file. The battery
        // callback then flushes a file marked online 0.
        js.call(() -> pen.notifyBatchPointData(points(8, 4, 1700000000)));
        assertEquals(2, file(events("pointData").get(1)).getAsJsonArray("strokes").size());
        js.call(() -> pen.notifyBattery(60));
        assertEquals(0, file(events("pointData").get(2)).get("online").getAsInt());

        // A list of 300 points is sent at once despite the 60 s interval, and its event carries
        // the count 300.
        realTime(9, 300);
        assertEquals(300.0, ((Map<?, ?>) events("pointData").get(3).get("pointData")).get("count"));
        realTime(9, 2);
        // Disconnecting flushes the two held points of page 9.
        js.call(manager::disconnect);
        assertEquals(2, file(events("pointData").get(4)).getAsJsonArray("strokes").size());
        // With both intervals at 100 ms and 150 ms passed, the next point is sent at once and
        // paperInfo is sent again, giving 6 pointData and 2 paperInfo events.
        js.call(() -> manager.setMinSendEventInterval(100, 100));
        Thread.sleep(150);
        realTime(9, 1);
        assertEquals(6, events("pointData").size());
        assertEquals(2, events("paperInfo").size());
    }

    @Test
    public void pointsOfAFileThatCannotBeWrittenWaitForTheNextFlush() throws Exception {
        // The first folder is set and then deleted, so the next file write fails. The three points
        // are kept rather than dropped, and reach a file on the disconnect flush once the folder
        // exists again.
        File buffered = folder.newFolder("gone");
        js.call(() -> manager.setStrokesFolderPath(buffered.getPath()));
        buffered.delete();
        realTime(7, 3);
        assertEquals(0, events("pointData").size());
        buffered.mkdirs();
        js.call(manager::disconnect);
        assertEquals(3, file(events("pointData").get(0)).getAsJsonArray("strokes").size());
    }

    @Test
    public void batchPointsWaitTwoSecondsOrAThousandPoints() throws Exception {
        // The first batch list is written at once, marked online 0.
        js.call(() -> pen.notifyBatchPointData(points(7, 2, 1700000000)));
        assertEquals(0, file(events("pointData").get(0)).get("online").getAsInt());
        // Cutting the intervals does not send the second batch list. Batch points wait until 998
        // more bring the held total to 2 + 998 = 1000, and that file is written with all 1000.
        js.call(() -> manager.setMinSendEventInterval(100, 100));
        Thread.sleep(150);
        js.call(() -> pen.notifyBatchPointData(points(7, 2, 1700000001)));
        assertEquals(1, events("pointData").size());
        js.call(() -> pen.notifyBatchPointData(points(7, 998, 1700000002)));
        assertEquals(1000, file(events("pointData").get(1)).getAsJsonArray("strokes").size());
    }

    @Test
    public void studentsPagesAndPensDecideEachPointsSidAndUser() {
        // The user is u1, page 7-3 maps to student s1, 9-3 goes to setFunOwnPages, and PEN_B
        // writes for user u2.
        js.call(() -> manager.connect(PEN_A, "u1", 2));
        js.call(() -> manager.setStudentMask(JavaOnlyMap.of("7-3", "s1")));
        js.call(() -> manager.setFunOwnPages(JavaOnlyArray.of("9-3")));
        js.call(() -> manager.setMacData(JavaOnlyMap.of(PEN_B, "u2")));
        List<JsonObject> files = new ArrayList<>();
        // Each batch has a later time stamp than the last. Page 8 at +100 keeps the carried s1,
        // page 8 at +800 has no sid, page 9 takes u1 as sid, and page 10 after stopCorrecting has
        // none.
        files.add(batch(7, 2, 1700000000));
        files.add(batch(8, 1, 1700000100));
        files.add(batch(8, 1, 1700000800));
        files.add(batch(9, 1, 1700000900));
        js.call(manager::stopCorrecting);
        files.add(batch(10, 1, 1700000901));
        js.call(manager::disconnect);
        // On PEN_B, page 7 again gives s1, while the file's userOrStudentId is u2 from setMacData.
        js.call(() -> manager.connect(PEN_B, "u1", 2));
        files.add(batch(7, 1, 1700000902));
        List<Object> sids = new ArrayList<>();
        List<Object> ses = new ArrayList<>();
        // Collects sid and se from each file's first point, and a JSON null sid becomes Java null.
        for (JsonObject file : files) {
            JsonObject point = file.getAsJsonArray("strokes").get(0).getAsJsonObject();
            sids.add(point.get("sid").isJsonNull() ? null : point.get("sid").getAsString());
            ses.add(point.get("se").getAsInt());
        }
        assertEquals(6, events("pointData2").size());
        assertEquals(Arrays.asList("s1", "s1", null, "u1", null, "s1"), sids);
        // se is 0 on every first point and 1 on the second point of the two-point list.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0), ses);
        assertEquals(1, files.get(0).getAsJsonArray("strokes").get(1).getAsJsonObject().get("se").getAsInt());
        assertEquals("u2", files.get(5).get("userOrStudentId").getAsString());
    }

    @Test
    public void otherPenEventsReachJSAndStopObservingUnbinds() {
        js.call(() -> manager.connect(PEN_A, "u1", 2));
        // All callbacks run in one bridge call, and each becomes its own event under the names the
        // manager uses.
        js.call(() -> {
            pen.notifyBattery(80);
            pen.notifyFirmwareWithNewVersion("1.2");
            pen.unsynchronizedDataWithPercentage(0.25f);
            pen.notifyDataSynchronizationMode(1);
            pen.notifyContinueToUseSuccess();
            pen.notifyContinueToUseFail();
            pen.notifyModel("B1");
            pen.notifySyncComplete();
            pen.notifyBoundMobile("138");
        });
        assertEquals(80.0, events("battery").get(0).get("battery"));
        assertEquals(PEN_A, ((Map<?, ?>) events("battery").get(0).get("pen")).get("mac"));
        assertEquals("1.2", events("newVersion").get(0).get("version"));
        // 0.25f converts to the double 0.25 exactly, so it compares equal.
        assertEquals(0.25, events("dataPercentage").get(0).get("percentage"));
        assertEquals(1.0, events("mode").get(0).get("mode"));
        assertEquals(1, events("continueToUseUseSuccess").size());
        assertEquals(1, events("continueToUseUseFail").size());
        assertEquals("B1", events("model").get(0).get("model"));
        assertEquals(1, events("syncComplete").size());
        assertEquals("138", events("boundMobile").get(0).get("mobile"));
        // stopObserving leaves one unbound service connection, the one startObserving made in
        // setUp.
        js.call(manager::stopObserving);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
