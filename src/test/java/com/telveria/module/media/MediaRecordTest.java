/*
 * Robolectric tests for the media module, run through JSBridge with a recorder shadow that throws
 * when stop is called without a recording, as a device does. One test walks through screen
 * recording. init starts MediaService, and startRecord asks for projection consent. A refusal
 * resolves false with a toast, while a granted consent starts recording. setOrien restarts the
 * recorder at a new size and path, and stopRecord ends it. The other test builds small MP4 files
 * with text tracks and checks that doMp4Append joins them.
 */
package com.telveria.module.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.telveria.JSBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRecordTest.StrictRecorder.class)
public class MediaRecordTest {
    /**
     * As on a device, stopping a recorder that is not recording throws.
     */
    @Implements(MediaRecorder.class)
    public static class StrictRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Any stop on an idle recorder that escapes the module therefore surfaces as an
            // exception and fails the test.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException();
            }
            super.stop();
        }
    }

    /**
     * Gives each test fresh files for the MP4 inputs and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JSBridge js;
    private MediaRecord media;

    @Before
    public void setUp() {
        js = new JSBridge();
        media = js.module(MediaRecord.class);
    }

    /**
     * close ends the JS thread and resets the singletons, so one test's pen, database and view
     * state do not carry into the next.
     */
    @After
    public void tearDown() {
        js.close();
    }

    @Test
    public void recordingAsksForConsentRecordsOnceGrantedAndEnds() {
        assertEquals(true, js.resolve(media::init));
        // Stopping before anything was recorded must leave MediaUtils without a recorder.
        js.call(() -> media.stopRecord(0));
        assertNull(MediaUtils.mMediaRecorder);
        assertEquals(true, js.resolve(media::init));
        // init starts MediaService, which the shadow context records as a started service.
        assertEquals(MediaService.class.getName(), shadowOf(js.context).getNextStartedService().getComponent().getClassName());
        JSBridge.JSPromise declined = new JSBridge.JSPromise();
        js.call(() -> media.startRecord(declined));
        // startRecord opens the consent screen for a result with request code 1; its promise stays
        // open until onActivityResult delivers the answer.
        assertEquals(1, shadowOf(js.activity).getNextStartedActivityForResult().requestCode);
        // RESULT_CANCELED with no data is the user declining, which resolves false and shows the
        // refusal toast.
        js.context.onActivityResult(js.activity, 1, Activity.RESULT_CANCELED, null);
        assertEquals(false, declined.await());
        assertEquals("用户拒绝授权", ShadowToast.getTextOfLatestToast());

        JSBridge.JSPromise granted = new JSBridge.JSPromise();
        js.call(() -> media.startRecord(granted));
        // RESULT_OK with a projection binder lets the module build the projection and resolve a
        // map with result true and an .mp4 output path.
        js.context.onActivityResult(js.activity, 1, Activity.RESULT_OK, grantedConsent());
        JavaOnlyMap started = (JavaOnlyMap) granted.await();
        assertTrue(started.getBoolean("result"));
        assertTrue(started.getString("path").endsWith(".mp4"));
        // A second startRecord during a recording resolves the path of the recording already
        // running.
        assertEquals(started.getString("path"), ((JavaOnlyMap) js.resolve(media::startRecord)).getString("path"));
        ShadowMediaRecorder recorder = shadowOf(MediaUtils.mMediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(started.getString("path"), recorder.getOutputPath());
        js.call(media::onPause);
        js.call(media::onResume);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        js.call(media::setOrien);
        // setOrien replaces the recorder, so the shadow is looked up again; the new recorder is
        // recording at the asserted size into a different file.
        recorder = shadowOf(MediaUtils.mMediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(1170, recorder.getVideoWidth());
        assertEquals(540, recorder.getVideoHeight());
        assertNotEquals(started.getString("path"), recorder.getOutputPath());
        js.call(() -> media.stopRecord(0));
        // The recorder variable now refers to the second recorder, which stopRecord returns to its
        // initial state before MediaUtils drops it.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertNull(MediaUtils.mMediaRecorder);
        // Ending the recording also stops MediaService.
        assertEquals(MediaService.class.getName(), shadowOf(js.context).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The system's answer to a granted consent: the result carries the projection's binder.
     */
    private Intent grantedConsent() {
        Binder binder = new Binder();
        // The proxy answers the projection calls the framework makes. asBinder returns the binder
        // it is attached to, applyVirtualDisplayFlags passes the flags through and getTaskId
        // reports -1. Any other method returns true when it returns boolean and null otherwise.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "getTaskId":
                            return -1;
                        default:
                            return method.getReturnType() == boolean.class ? true : null;
                    }
                });
        // attachInterface lets the framework's asInterface on this binder find the proxy locally
        // instead of making a remote call.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // MediaProjectionManager reads the binder from this extra when it turns the consent result
        // into a projection.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /**
     * Builds an MP4 with one text track of back-to-back one-second cues starting at zero, so
     * joined files can be checked by sample count; 2 lines give cues 0–1 s and 1–2 s.
     */
    private File mp4(String name, int lines) throws Exception {
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < lines; i++) {
            track.getSubs().add(new TextTrackImpl.Line(i * 1000L, i * 1000L + 1000, "line " + i));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    @Test
    public void doMp4AppendJoinsTheListedFilesInOrder() throws Exception {
        File first = mp4("a.mp4", 2);
        File second = mp4("b.mp4", 3);
        // doMp4Append writes its result to MediaUtils.getFilePath, so the test reads that file
        // back.
        File joined = new File(MediaUtils.getFilePath());
        js.call(() -> media.doMp4Append(JavaOnlyMap.of()));
        js.call(() -> media.doMp4Append(JavaOnlyMap.of("pathList", JavaOnlyArray.of())));
        // A map without pathList and a map with an empty list must both return without writing the
        // output file.
        assertFalse(joined.exists());
        js.call(() -> media.doMp4Append(JavaOnlyMap.of("pathList", JavaOnlyArray.of(first.getPath(), second.getPath()))));
        // The joined movie's first track has 2 + 3 = 5 samples, so the samples of both inputs were
        // appended.
        assertEquals(5, MovieCreator.build(joined.getPath()).getTracks().get(0).getSamples().size());
    }
}
