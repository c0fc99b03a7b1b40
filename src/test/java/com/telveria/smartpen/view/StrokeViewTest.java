/*
 * Tests the smart strokes view against a StrokeServer that serves a 200 x 300 PAGE-grey PNG and
 * the page-7 strokes uploaded in setUp. Each test shows a page through the pageInfo prop and waits
 * for the view's drawing bitmap to hold the expected pixels. The tests then check the events
 * emitted, the drawing of points stored later, the penWidth prop, the reload, empty and image
 * commands, and the manager's image export. The 400 x 600 view is twice the background's size, so
 * pen (55, 50) lands on pixel (110, 100).
 */
package com.telveria.smartpen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.telveria.JSBridge;
import com.telveria.module.rn_smart_pen.RCTSmartPenManager;
import com.telveria.module.rn_smart_pen.RCTSmartStrokesViewManager;
import com.telveria.smartpen.db.DataBaseSingleton;
import com.telveria.smartpen.db.PointDataEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import strokeserver.StrokeServer;

@RunWith(RobolectricTestRunner.class)
public class StrokeViewTest {
    /**
     * The background's grey marks pixels that no stroke touched.
     */
    private static final int PAGE = Color.rgb(0xEE, 0xEE, 0xEE);
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JSBridge js;
    private StrokeServer server;
    private RCTSmartStrokesViewManager viewManager;
    private StrokeView view;

    @Before
    public void setUp() throws Exception {
        js = new JSBridge();
        server = new StrokeServer(folder.getRoot());
        // The PNG is written into the server's root, and showPage points pageBgpUrl at it as
        // "/files/bg.png".
        background("bg.png", 200, 300);
        // Page 7: a red stroke (fc 2) of width tk 3 at y 50, and a blue one (fc 3) of width tk 0 at y 100.
        JSBridge.post(server.url("/stroke/upload"), "{\"userOrStudentId\":\"u1\",\"online\":1,\"strokes\":[{\"id\":11,\"pi\":7,\"pt\":3,\"x\":50,\"y\":50,\"si\":0,\"ei\":1,\"fc\":2,\"tk\":3,\"ts\":100,\"online\":1},"
                + "{\"id\":12,\"pi\":7,\"pt\":3,\"x\":60,\"y\":50,\"si\":1,\"ei\":1,\"fc\":2,\"tk\":3,\"ts\":101,\"online\":1},"
                + "{\"id\":13,\"pi\":7,\"pt\":3,\"x\":60,\"y\":50,\"si\":1,\"ei\":0,\"fc\":2,\"tk\":3,\"ts\":102,\"online\":1},"
                + "{\"id\":14,\"pi\":7,\"pt\":3,\"x\":50,\"y\":100,\"si\":0,\"ei\":1,\"fc\":3,\"tk\":0,\"ts\":103,\"online\":1},"
                + "{\"id\":15,\"pi\":7,\"pt\":3,\"x\":60,\"y\":100,\"si\":1,\"ei\":1,\"fc\":3,\"tk\":0,\"ts\":104,\"online\":1}]}");
        viewManager = js.viewManager(RCTSmartStrokesViewManager.class);
        // The view gets id 5, which the emitted events carry as viewId.
        view = viewManager.createView(5, new ThemedReactContext(js.context, js.activity));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 600);
    }

    private void background(String name, int width, int height) throws Exception {
        Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        background.eraseColor(PAGE);
        // try-with-resources closes the stream; PNG is lossless, so the quality value has no
        // effect on the pixels.
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name))) {
            background.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        js.close();
        server.stop();
    }

    private void showPage(Object pageId, String pageType, String downloadUrl, boolean transparentBackground) {
        viewManager.updateProperties(view, JavaOnlyMap.of("pageInfo", JavaOnlyMap.of("token", "token", "userId", "u1", "pageId", pageId,
                "pageTypeInt", 3, "pageType", pageType, "pageBgpUrl", server.url("/files/bg.png"), "downloadUrl", downloadUrl,
                "isQueryHistory", 1, "transparentBackground", transparentBackground)));
    }

    private void showPage() {
        showPage(7, "3", server.url(StrokeServer.QUERY_PATH), false);
        // Waits for the exact red the view draws at (110, 100) and for a mostly blue pixel at
        // (110, 200), where only the blue channel is checked.
        JSBridge.await(() -> pixel(110, 100) == Color.rgb(0xFF, 0x04, 0x00) && Color.blue(pixel(110, 200)) > 0xC0);
    }

    private int pixel(int x, int y) {
        // Reads drawView's bitmap directly, without drawing the view itself.
        return view.drawView.bitmap.getPixel(x, y);
    }

    private List<Object> eventValues(String name, String key) {
        List<Object> values = new ArrayList<>();
        for (ReactContext.JSEvent event : js.events(name)) {
            // Collects one key from each event's data map, in the order the events were emitted.
            values.add(((JavaOnlyMap) event.data).toHashMap().get(key));
        }
        return values;
    }

    /**
     * A red (fc 2), wide (tk 3) point of user u1 on page type 3.
     */
    private static PointDataEntity stored(long id, long pageId, float x, float y, int online) {
        // No ts or sid is set, so those fields keep their defaults.
        PointDataEntity point = new PointDataEntity();
        point.id = id;
        point.userId = "u1";
        point.pi = pageId;
        point.pt = 3;
        point.x = x;
        point.y = y;
        point.si = 1;
        point.ei = 1;
        point.fc = 2;
        point.tk = 3;
        point.online = online;
        return point;
    }

    private int rows(long pageId) {
        // Counts u1's rows for the page at page type 3; the commands' effects are measured through
        // this count.
        return js.get(() -> DataBaseSingleton.getInstance().pointDataDao.queryUpdatePointDataById("u1", pageId, 3, 0).size());
    }

    @Test
    public void aPageShowsItsStrokesInTheirColourAndWidthOnItsBackground() {
        showPage();
        // Row 99 is red as well, so the tk 3 stroke is more than one pixel wide. Row 198, two
        // above the blue line, is still background, and so is the far corner.
        assertEquals(Color.rgb(0xFF, 0x04, 0x00), pixel(110, 99));
        assertEquals(PAGE, pixel(110, 198));
        assertEquals(PAGE, pixel(300, 500));
        assertTrue(eventValues("requestCompleted", "requesting").contains(true));
        JSBridge.await(() -> eventValues("requestCompleted", "success").contains(true));
        // Page 7 has strokes, so the first showEmpty is false; each event carries the view's id 5.
        assertEquals(false, eventValues("showEmptyCallback", "showEmpty").get(0));
        assertEquals(5, js.events("requestCompleted").get(0).viewId.intValue());

        // With transparentBackground true, the corner (300, 500) turns transparent while the
        // stroke stays red.
        showPage(7, "3", server.url(StrokeServer.QUERY_PATH), true);
        JSBridge.await(() -> pixel(300, 500) == Color.TRANSPARENT && pixel(110, 100) == Color.rgb(0xFF, 0x04, 0x00));
    }

    @Test
    public void emptyMissingAndUnreachablePages() {
        // Page 9 has no strokes, so showEmpty true is emitted.
        showPage(9, "3", server.url(StrokeServer.QUERY_PATH), false);
        JSBridge.await(() -> eventValues("showEmptyCallback", "showEmpty").contains(true));
        int events = js.context.emittedEvents.size();
        showPage(null, "3", server.url(StrokeServer.QUERY_PATH), false);
        showPage(7, "", server.url(StrokeServer.QUERY_PATH), false);
        // A null pageId or an empty pageType emits no event at all, as the unchanged event count
        // shows.
        assertEquals(events, js.context.emittedEvents.size());
        server.stop();
        // Once the server is stopped, loading page 8 ends with success false.
        showPage(8, "3", server.url(StrokeServer.QUERY_PATH), false);
        JSBridge.await(() -> eventValues("requestCompleted", "success").contains(false));
    }

    @Test
    public void pointsStoredForTheShownPageAreDrawnLive() {
        showPage();
        // Page 8 rows are not drawn. Page 7 rows at pen (100 to 110, 140) appear at pixel (210,
        // 280), while pen y 150, pixel row 300, stays background.
        js.call(() -> DataBaseSingleton.getInstance().insertPointData(Arrays.asList(stored(100, 8, 100, 150, 0), stored(101, 8, 110, 150, 0))));
        js.call(() -> DataBaseSingleton.getInstance().insertPointData(Arrays.asList(stored(102, 7, 100, 140, 0), stored(103, 7, 110, 140, 0))));
        JSBridge.await(() -> pixel(210, 280) == Color.rgb(0xFF, 0x04, 0x00));
        assertEquals(PAGE, pixel(210, 300));
    }

    @Test
    public void rowsStoredWhileADrawRunsOrAnotherViewLoadsAPageAreDrawn() {
        showPage(9, "3", server.url(StrokeServer.QUERY_PATH), false);
        JSBridge.await(() -> eventValues("showEmptyCallback", "showEmpty").contains(true));
        StrokeView other = viewManager.createView(6, new ThemedReactContext(js.context, js.activity));
        // The original callback is kept so that the replacement can still forward to it.
        StrokeView.ShowEmptyCallback showEmpty = view.showEmptyCallback;
        // Told, as its draw starts, that the page is no longer empty: meanwhile another view
        // loads a page and more rows of this page are stored.
        view.showEmptyCallback = show -> {
            showEmpty.onShowEmpty(show);
            other.drawPointData("token", "u1", "", 8, 3, "3", null, server.url(StrokeServer.QUERY_PATH), 1, false);
            DataBaseSingleton.getInstance().insertPointData(Arrays.asList(stored(302, 9, 100, 150, 0), stored(303, 9, 110, 150, 0)));
            // Parking for 0.3 seconds holds the callback while the other view loads and the extra
            // rows are stored.
            LockSupport.parkNanos(300_000_000L);
        };
        js.call(() -> DataBaseSingleton.getInstance().insertPointData(Arrays.asList(stored(300, 9, 100, 140, 0), stored(301, 9, 110, 140, 0))));
        // Both the first rows (pen y 140, row 280) and those stored inside the callback (pen y
        // 150, row 300) must end up drawn.
        JSBridge.await(() -> pixel(210, 280) == Color.rgb(0xFF, 0x04, 0x00) && pixel(210, 300) == Color.rgb(0xFF, 0x04, 0x00));
    }

    @Test
    public void penWidthRedrawsThePage() {
        showPage();
        // At the starting width row 96 is background; penWidth 5 redraws the page until row 97 is
        // red.
        assertEquals(PAGE, pixel(110, 96));
        viewManager.updateProperties(view, JavaOnlyMap.of("penWidth", 5));
        JSBridge.await(() -> pixel(110, 97) == Color.rgb(0xFF, 0x04, 0x00));
    }

    @Test
    public void commandsReloadEmptyAndGenerateImage() {
        showPage();
        PointDataEntity local = stored(200, 7, 0, 0, 0);
        PointDataEntity localOnline = stored(201, 7, 0, 0, 1);
        js.call(() -> DataBaseSingleton.getInstance().insertPointData(Arrays.asList(local, localOnline)));
        // The five page-7 rows from the download plus the two inserted here make seven.
        assertEquals(7, rows(7));
        viewManager.receiveCommand(view, 1, JavaOnlyArray.of("u1", 7, 3));
        viewManager.receiveCommand(view, 0, JavaOnlyArray.of(false));
        // After command 1 names user, page and type, command 0 with false takes the count from 7
        // to 6.
        JSBridge.await(() -> rows(7) == 6);
        viewManager.receiveCommand(view, 0, JavaOnlyArray.of(true));
        // Command 0 with true then takes the count from 6 to 5.
        JSBridge.await(() -> rows(7) == 5);
        js.call(() -> DataBaseSingleton.getInstance().insertPointData(Arrays.asList(localOnline)));
        viewManager.receiveCommand(view, 1, JavaOnlyArray.of("u1", 7, 3));
        // With only three arguments, command 1 removes nothing, so the count stays at 6.
        assertEquals(6, rows(7));
        viewManager.receiveCommand(view, 1, JavaOnlyArray.of("u1", 7, 3, "3"));
        // Adding the page type string "3" as a fourth argument brings the count back to 5.
        JSBridge.await(() -> rows(7) == 5);

        JSBridge.await(() -> pixel(110, 100) == Color.rgb(0xFF, 0x04, 0x00));
        viewManager.receiveCommand(view, 2, null);
        // Command 2 emits generateImageCompleted with a path, read without waiting, to a ".jpeg"
        // file that decodes to a bitmap.
        String path = (String) eventValues("generateImageCompleted", "imagePath").get(0);
        Bitmap image = BitmapFactory.decodeFile(path);
        assertNotNull(image);
        assertTrue(path.endsWith(".jpeg"));
    }

    @Test
    public void managerGenerateImageSavesThePagesStoredStrokes() throws Exception {
        showPage();
        // A second background of 400 x 300 is served for the export.
        background("wide.png", 400, 300);
        String background = server.url("/files/wide.png");
        Bitmap image = BitmapFactory.decodeFile((String) js.resolve(p -> js.module(RCTSmartPenManager.class).generateImage("u1", 7.0, 3, background, p)));
        assertNotNull(image);
        int red = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int p = image.getPixel(x, y);
                // Counts clearly red pixels; more than ten shows that the stored strokes were
                // drawn into the exported image.
                if (Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80) {
                    red++;
                }
            }
        }
        assertTrue(red > 10);
        // Below the page's background the image is white.
        assertTrue(Color.red(image.getPixel(0, image.getHeight() - 1)) > 0xF0);
    }
}
