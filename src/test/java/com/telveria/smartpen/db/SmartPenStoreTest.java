/*
 * Checks the smart pen manager's point store through JSBridge and a StrokeServer rooted in a
 * temporary folder. Points are inserted straight into DataBaseSingleton. The manager's counts,
 * page list, JSON export, timed upload and download are then compared with the database, the
 * server's kept points, emitted events and toasts. Every test gets a fresh bridge and server, and
 * tearDown closes both. Each upload test sets the upload URL before binding the service listener.
 */
package com.telveria.smartpen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.FileIOUtils;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.telveria.JSBridge;
import com.telveria.module.rn_smart_pen.RCTSmartPenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import strokeserver.StrokeServer;

@RunWith(RobolectricTestRunner.class)
public class SmartPenStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JSBridge js;
    private RCTSmartPenManager manager;
    private StrokeServer server;

    @Before
    public void setUp() throws Exception {
        js = new JSBridge();
        manager = js.module(RCTSmartPenManager.class);
        server = new StrokeServer(folder.getRoot());
    }

    @After
    public void tearDown() {
        js.close();
        server.stop();
    }

    /**
     * Builds a point with sid "1" and si and ei both 1; the given id lets tests check order and
     * which rows remain.
     */
    static PointDataEntity point(long id, String userId, long pi, int pt, float x, float y, long ts) {
        PointDataEntity point = new PointDataEntity();
        point.id = id;
        point.userId = userId;
        point.pi = pi;
        point.pt = pt;
        point.x = x;
        point.y = y;
        point.ts = ts;
        point.sid = "1";
        point.si = 1;
        point.ei = 1;
        return point;
    }

    private void store(PointDataEntity... points) {
        // Inserts go through js.call, the same way the module calls do.
        js.call(() -> DataBaseSingleton.getInstance().insertPointData(Arrays.asList(points)));
    }

    private long unsynced() {
        // Counts points whose sync flag is false; the result is compared as a number of rows.
        return js.get(() -> DataBaseSingleton.getInstance().pointDataDao.queryUnSyncPointData(false));
    }

    private void setUploadUrl(String url) {
        // Only the URL, "token", user u1 and 600000 are given; every other argument is null or an
        // empty array.
        js.call(() -> manager.setOtherData(url, "token", "u1", null, null, null, JavaOnlyArray.of(), JavaOnlyArray.of(), null, null, null, 600000, JavaOnlyArray.of()));
    }

    @Test
    public void countsCountOnlyPointsStrictlyInsideTheBoxAndListEachPageOnce() {
        // Only id 2 lies strictly inside (10, 10) to (30, 30) for u1 on page 7. Ids 3 and 4 sit on
        // the corners and id 5 is past the box on y. Id 6 is on page 8 and id 7 belongs to u2.
        store(point(2, "u1", 7, 3, 20, 20, 1),
                point(3, "u1", 7, 3, 10, 10, 2),
                point(4, "u1", 7, 3, 30, 30, 3),
                point(5, "u1", 7, 3, 20, 40, 4),
                point(6, "u1", 8, 3, 20, 20, 5),
                point(7, "u2", 7, 3, 20, 20, 6));
        // The total counts all six rows, whatever their user or page; numbers come back as doubles
        // through the promise.
        assertEquals(6.0, js.resolve(p -> manager.getAllPointDataCount(p)));
        assertEquals(1.0, js.resolve(p -> manager.getAllPointDataCountScope("u1", 7.0, 3, 10, 10, 30, 30, p)));
        // With the corners swapped the box matches nothing and the count is 0, not 1.
        assertEquals(0.0, js.resolve(p -> manager.getAllPointDataCountScope("u1", 7.0, 3, 30, 30, 10, 10, p)));
        // u1 has several points on page 7 and one on page 8, yet each page is listed once, page 7
        // first.
        List<Object> pages = ((JavaOnlyArray) js.resolve(p -> manager.queryAllPointDataPageId("u1", p))).toArrayList();
        assertEquals(2, pages.size());
        assertEquals(7.0, ((Map<?, ?>) pages.get(0)).get("pi"));
        assertEquals(8.0, ((Map<?, ?>) pages.get(1)).get("pi"));
    }

    @Test
    public void unsyncedPointsAreExportedAsJson() {
        PointDataEntity synced = point(4, "u1", 7, 3, 1, 1, 3);
        synced.sync = true;
        store(point(2, "u1", 7, 3, 1, 1, 1), point(3, "u1", 7, 3, 1, 1, 2), synced);
        // The promise resolves to a file path; the file holds a JSON array of only the two
        // unsynced rows, in id order.
        String path = (String) js.resolve(p -> manager.getAllUnSyncPointData(p));
        JsonArray exported = JsonParser.parseString(FileIOUtils.readFile2String(path)).getAsJsonArray();
        assertEquals(2, exported.size());
        assertEquals(2, exported.get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals("u1", exported.get(1).getAsJsonObject().get("userId").getAsString());
    }

    @Test
    public void oldPointsAreUploadedAndMarkedSyncedWhileNewOnesWait() {
        long now = new Date().getTime();
        setUploadUrl(server.url("/stroke/upload"));
        store(point(2, "u1", 7, 3, 1, 1, now - 5000), point(3, "u1", 7, 3, 2, 2, now - 4000),
                point(4, "u1", 7, 3, 3, 3, now - 3000), point(5, "u1", 7, 3, 4, 4, now + 60000));
        js.call(manager::bindServiceListener);
        // The await polls all three conditions together: two points kept by the server, two rows
        // still unsynced and at least two syncStatus events.
        JSBridge.await(() -> server.keptPoints().size() == 2 && unsynced() == 2 && js.events("SmartPenManagerEvent", "syncStatus").size() >= 2);
        assertEquals("u1", server.keptPoints().get(0).get("uploader").getAsString());
        assertFalse(js.events("SmartPenManagerEvent", "unSyncCount").isEmpty());
        List<Object> statuses = new ArrayList<>();
        for (Map<String, Object> event : js.events("SmartPenManagerEvent", "syncStatus")) {
            statuses.add(event.get("syncStatus"));
        }
        // syncStatus is reported true and then false in the first two events.
        assertEquals(Arrays.asList(true, false), statuses.subList(0, 2));
    }

    @Test
    public void anUnreachableServerLeavesPointsUnsyncedAndShowsItsMessage() {
        long now = new Date().getTime();
        // The server is stopped before the URL is set, so the upload fails; the toast text is only
        // checked to be present.
        server.stop();
        setUploadUrl(server.url("/stroke/upload"));
        store(point(2, "u1", 7, 3, 1, 1, now - 5000), point(3, "u1", 7, 3, 2, 2, now - 4000));
        js.call(manager::bindServiceListener);
        JSBridge.await(() -> ShadowToast.getLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, unsynced());
    }

    @Test
    public void anErrorStatusLeavesPointsUnsyncedAndShowsIt() {
        long now = new Date().getTime();
        // The server answers 404 there.
        setUploadUrl(server.url("/files/upload"));
        store(point(2, "u1", 7, 3, 1, 1, now - 5000), point(3, "u1", 7, 3, 2, 2, now - 4000));
        js.call(manager::bindServiceListener);
        JSBridge.await(() -> ShadowToast.getLatestToast() != null);
        // The failed status appears in the toast as "HTTP 404", and both rows stay unsynced.
        assertEquals("HTTP 404", ShadowToast.getTextOfLatestToast());
        assertEquals(2, unsynced());
    }

    @Test
    public void checkIntervalRestartsAStoppedTimerAndCheckUploadPointDataUploadsAtOnce() throws Exception {
        long now = new Date().getTime();
        setUploadUrl(server.url("/stroke/upload"));
        js.call(manager::bindServiceListener);
        // Removing the listener straight after binding leaves nothing uploaded 1.5 seconds after
        // the points are stored.
        js.call(manager::removeServiceListener);
        store(point(2, "u1", 7, 3, 1, 1, now - 5000), point(3, "u1", 7, 3, 2, 2, now - 4000));
        Thread.sleep(1500);
        assertEquals(0, server.keptPoints().size());
        // checkInterval starts uploading again, and the server's kept count reaches 1.
        js.call(manager::checkInterval);
        JSBridge.await(() -> server.keptPoints().size() == 1);

        js.call(manager::removeServiceListener);
        store(point(4, "u1", 7, 3, 1, 1, now - 3000), point(5, "u1", 7, 3, 2, 2, now - 2000));
        // With the listener removed again, checkUploadPointData still uploads and the kept count
        // goes from 1 to 3.
        js.call(manager::checkUploadPointData);
        JSBridge.await(() -> server.keptPoints().size() == 3);
    }

    @Test
    public void downloadStoresStudentAndTeacherStrokesAndTheNextTimestamps() throws Exception {
        // Student u1 uploads three points, two on page 7 and one on page 8; t9 uploads one point
        // on page 7 whose sid is u1.
        JSBridge.post(server.url("/stroke/upload"), "{\"userOrStudentId\":\"u1\",\"online\":1,\"strokes\":["
                + "{\"id\":11,\"pi\":7,\"pt\":3,\"x\":1,\"y\":1,\"ts\":100,\"sid\":\"1\"},"
                + "{\"id\":12,\"pi\":7,\"pt\":3,\"x\":2,\"y\":2,\"ts\":200,\"sid\":\"1\"},"
                + "{\"id\":13,\"pi\":8,\"pt\":3,\"x\":2,\"y\":2,\"ts\":200,\"sid\":\"1\"}]}");
        JSBridge.post(server.url("/stroke/upload"), "{\"userOrStudentId\":\"t9\",\"online\":1,\"strokes\":["
                + "{\"id\":21,\"pi\":7,\"pt\":3,\"x\":5,\"y\":5,\"ts\":300,\"sid\":\"u1\"}]}");
        String downloadUrl = server.url(StrokeServer.QUERY_PATH);
        // Downloading page 7 for u1 resolves true and stores three rows: u1's two page-7 points
        // and t9's point, saved with an empty userId and sid u1.
        assertEquals(true, js.resolve(p -> manager.downloadPointData("token", "u1", 7.0, 3, "3", null, downloadUrl, 1, p)));
        List<PointDataEntity> stored = js.get(() -> DataBaseSingleton.getInstance().pointDataDao.queryAllUnSyncPointData(true));
        assertEquals(3, stored.size());
        assertEquals("u1", stored.get(0).userId);
        assertEquals("1", stored.get(0).sid);
        assertEquals("", stored.get(2).userId);
        assertEquals("u1", stored.get(2).sid);
        // The next timestamps are one past the newest of each kind: 200 + 1 = "201" for the
        // student and 300 + 1 = "301" for the teacher, stored as strings.
        QueryTimeStampEntity next = js.get(() -> DataBaseSingleton.getInstance().pointDataDao.queryDownloadTimeStamp("u1", 7, "3"));
        assertEquals("201", next.studentLastTimeStamp);
        assertEquals("301", next.teacherLastTimeStamp);

        // An empty token resolves false, and so does a later download for page 8 once the server
        // is stopped.
        assertEquals(false, js.resolve(p -> manager.downloadPointData("", "u1", 7.0, 3, "3", null, downloadUrl, 1, p)));
        server.stop();
        assertEquals(false, js.resolve(p -> manager.downloadPointData("token", "u1", 8.0, 3, "3", null, downloadUrl, 1, p)));
    }
}
