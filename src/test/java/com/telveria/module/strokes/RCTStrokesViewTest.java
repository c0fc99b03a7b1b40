/*
 * Renders the strokes view into a 320 x 470 bitmap and probes single pixels. The probes check that
 * files of pen points are drawn in their colours and that commands 3 and 0 redraw either only
 * appended lines or the whole file. They also check that showing a new page stops the old page's
 * read, and that live pen points appear in the strokes or the correcting colour. setUp loads page
 * 7 with a red file and a bound blue file, then waits for red before any test runs; tearDown
 * closes the bridge. Because of the page size set in showPage, each pen coordinate is doubled on
 * screen.
 */
package com.telveria.module.strokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.bbb.bpen.delegate.BlueDelegate;
import com.blankj.utilcode.util.FileIOUtils;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.telveria.JSBridge;
import com.telveria.module.pen.RCTBPenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class RCTStrokesViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JSBridge js;
    private RCTStrokesManager viewManager;
    private RCTStrokesView view;
    private File red;
    private File blue;

    @Before
    public void setUp() throws Exception {
        js = new JSBridge();
        viewManager = js.viewManager(RCTStrokesManager.class);
        // View id 3 is created through the manager, so props and commands reach it the way the
        // bridge delivers them.
        view = viewManager.createView(3, new ThemedReactContext(js.context, js.activity));
        // The pixel probes and the two-pixels-per-unit scale both assume exactly this 320 x 470
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 470);
        red = folder.newFile("red");
        blue = folder.newFile("blue");
        // The red file's timestamps start at 1000, far from the phone's clock, unlike the bound
        // blue file below.
        FileIOUtils.writeFileFromString(red, stroke(50, 1000));
        // A bound file holds the phone's milliseconds from a minute ago, as PenPointData writes them.
        FileIOUtils.writeFileFromString(blue, stroke(80, System.currentTimeMillis() - 60000));
        showPage(7, JavaOnlyArray.of(JavaOnlyMap.of("path", red.getPath(), "color", "#FF0000"),
                JavaOnlyMap.of("path", blue.getPath(), "color", "#0000FF", "isBind", true)));
        // Pen (55, 50) lands on pixel (110, 100); red there means the page's files have been read
        // before a test begins.
        JSBridge.await(() -> pixel(110, 100) == Color.RED);
    }

    /**
     * A page of 160 x 235 pen units fills the 320 x 470 display: each unit is two pixels.
     */
    private void showPage(int pageId, JavaOnlyArray files) {
        viewManager.updateProperties(view, JavaOnlyMap.of("pageInfo", JavaOnlyMap.of("pageId", pageId, "paperType", 3, "width", 160, "height", 235,
                "userId", "u1", "topHeight", 0, "statusBarHeight", 1, "files", files)));
    }

    private boolean reading() throws Exception {
        // The private isReadFile flag is read by reflection, because no public member tells when
        // the background read of the files has ended.
        Field isReadFile = RCTStrokesView.class.getDeclaredField("isReadFile");
        isReadFile.setAccessible(true);
        return isReadFile.getBoolean(view);
    }

    @After
    public void tearDown() {
        js.close();
    }

    /**
     * File lines of a stroke from x 50 to 60 at height y, ended by an end point.
     */
    private static String stroke(int y, long ts) {
        // Each stroke is three JSON lines on page 7, type 3: si is 0 on the first point and ei is
        // 0 on the last. For example, stroke(50, 1000) runs from pen x 50 to 60 at y 50, which is
        // pixels 100 to 120 on row 100, with ts 1000, 1001 and 1002.
        return "{\"pi\":7,\"pt\":3,\"x\":50,\"y\":" + y + ",\"w\":1,\"si\":0,\"ei\":1,\"ts\":" + ts + "}\n"
                + "{\"pi\":7,\"pt\":3,\"x\":60,\"y\":" + y + ",\"w\":1,\"si\":1,\"ei\":1,\"ts\":" + (ts + 1) + "}\n"
                + "{\"pi\":7,\"pt\":3,\"x\":60,\"y\":" + y + ",\"w\":1,\"si\":1,\"ei\":0,\"ts\":" + (ts + 2) + "}\n";
    }

    private int pixel(int x, int y) {
        // Each probe draws the whole view into a fresh bitmap, so it shows the view's state at
        // that moment.
        Bitmap shot = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    /**
     * The colour a thin live line leaves, whatever its coverage.
     */
    private int hue(int x, int y) {
        int p = pixel(x, y);
        // Forcing full alpha lets an antialiased edge compare equal to the pure colour; for
        // example, a pixel 0x8000FF00 becomes 0xFF00FF00, which is Color.GREEN.
        return Color.alpha(p) == 0 ? Color.TRANSPARENT : p | 0xFF000000;
    }

    @Test
    public void filesAreDrawnInTheirColoursAndUpdatesDrawOnlyNewLines() {
        // The bound file's stroke at pen y 80 shows blue on pixel row 160.
        assertEquals(Color.BLUE, pixel(110, 160));
        // An update with no new lines keeps the files' offsets.
        viewManager.receiveCommand(view, 3, null);
        JSBridge.await(() -> !reading());
        // The red file now holds six lines, a stroke at pen y 120 followed by one at y 100, where
        // it held three before.
        FileIOUtils.writeFileFromString(red, stroke(120, 1000) + stroke(100, 3000));
        viewManager.receiveCommand(view, 3, null);
        // Command 3 resumes at the saved offset, which falls after the first three lines. Only the
        // y 100 stroke (pixel 200) is drawn; the rewritten y 120 stroke (pixel 240) is skipped.
        JSBridge.await(() -> pixel(110, 200) == Color.RED);
        assertNotEquals(Color.RED, pixel(110, 240));
        // Command 0 reads the files from the start, so the y 120 stroke appears and the y 50
        // stroke, no longer in the file, is gone from row 100.
        viewManager.receiveCommand(view, 0, null);
        JSBridge.await(() -> pixel(110, 240) == Color.RED);
        assertNotEquals(Color.RED, pixel(110, 100));
    }

    @Test
    public void aNewPageStopsTheReadOfTheOldPagesFiles() throws Exception {
        // One io thread: the new page's read starts once the old one has ended.
        Scheduler io = Schedulers.from(Executors.newSingleThreadExecutor());
        // The RxJava hook routes every io task in this test to one thread; RxJavaPlugins.reset in
        // finally restores the normal scheduler for the other tests.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            File big = folder.newFile("big");
            StringBuilder lines = new StringBuilder();
            // The 3000 copies of one stroke come before a final stroke at pen y 150, and that
            // final stroke is what must never be drawn.
            for (int i = 0; i < 3000; i++) {
                lines.append(stroke(50, 1000));
            }
            FileIOUtils.writeFileFromString(big, lines + stroke(150, 1000));
            showPage(7, JavaOnlyArray.of(JavaOnlyMap.of("path", big.getPath(), "color", "#FF0000")));
            JSBridge.await(() -> pixel(110, 100) == Color.RED);
            showPage(8, JavaOnlyArray.of());
            JSBridge.await(() -> !reading());
            // Row 300 is pen y 150; if the old read had run to the end of its file, the last
            // stroke would show here.
            assertNotEquals(Color.RED, pixel(110, 300));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void boundViewsDrawLivePointsInTheOwnOrCorrectingColour() throws Exception {
        JSBridge.pensInReach("AA:BB:CC:DD:EE:01", "Pen A");
        RCTBPenManager manager = js.module(RCTBPenManager.class);
        js.call(manager::startObserving);
        BlueDelegate pen = js.pen();
        String buffered = folder.newFolder("buffered").getPath();
        String immediate = folder.newFolder("immediate").getPath();
        js.call(() -> manager.setStrokesFolderPath(buffered));
        js.call(() -> manager.setStrokesFolderPath2(immediate));
        js.call(() -> manager.connect("AA:BB:CC:DD:EE:01", "u1", 2));
        // A null colour and an unparsable one are sent first. Only the valid pair that follows is
        // relied on later, so this update just has to be accepted.
        viewManager.updateProperties(view, JavaOnlyMap.of("strokesColor", null, "correctingColor", "no colour"));
        viewManager.updateProperties(view, JavaOnlyMap.of("strokesColor", "#00FF00", "correctingColor", "#FF00FF"));
        // Command 1 binds the view to live points; with no student mask set, pen (55, 140) draws
        // green at pixel (110, 280).
        viewManager.receiveCommand(view, 1, null);
        js.call(() -> pen.notifyRealTimePointData(Arrays.asList(JSBridge.point(7, 3, 50, 140, true, false), JSBridge.point(7, 3, 60, 140, false, false))));
        assertEquals(Color.GREEN, hue(110, 280));
        // Once the mask maps key "7-3" to u1, the same kind of stroke draws in the correcting
        // colour, magenta.
        js.call(() -> manager.setStudentMask(JavaOnlyMap.of("7-3", "u1")));
        js.call(() -> pen.notifyRealTimePointData(Arrays.asList(JSBridge.point(7, 3, 50, 150, true, false), JSBridge.point(7, 3, 60, 150, false, false))));
        assertEquals(Color.MAGENTA, hue(110, 300));

        // After command 2 the live stroke at pen y 170 is not drawn at once; it appears in magenta
        // only after the full redraw of command 0.
        viewManager.receiveCommand(view, 2, null);
        js.call(() -> pen.notifyRealTimePointData(Arrays.asList(JSBridge.point(7, 3, 50, 170, true, false), JSBridge.point(7, 3, 60, 170, false, false))));
        assertNotEquals(Color.MAGENTA, hue(110, 340));
        viewManager.receiveCommand(view, 0, null);
        JSBridge.await(() -> hue(110, 340) == Color.MAGENTA);
    }
}
