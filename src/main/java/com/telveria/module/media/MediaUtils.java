/*
 * Shares screen recording state through static fields: display size and density, the projection
 * manager, and a MediaRecorder already prepared to write one H.264 MPEG-4 file. getInstance fills
 * them from an activity once, setOrientation swaps in a recorder of fixed size, and appendMp4List
 * joins finished files into one.
 */
package com.telveria.module.media;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.blankj.utilcode.util.PathUtils;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen recorder state shared with MediaRecord: the projection manager, and a MediaRecorder
 * prepared to record the screen into PathUrl.
 */
public class MediaUtils {
    private static final String TAG = "MediaUtils";
    /**
     * Output of the current recorder; each prepare picks a new file named by the millisecond
     * clock, and a failed prepare empties it.
     */
    public static String PathUrl = "";
    public static MediaProjectionManager mProjectionManager;
    public static MediaRecorder mMediaRecorder;
    public static MediaUtils mediaUtils;
    public static int DISPLAY_WIDTH;
    public static int DISPLAY_HEIGHT;
    public static int mScreenDensity;

    /**
     * Builds the recorder once; null when there is no activity or the recorder can't be prepared.
     */
    public static MediaUtils getInstance(Activity activity) {
        // Only the first call with an activity builds anything; if prepare fails, mediaUtils stays
        // null, so the next call tries again with fresh metrics.
        if (mediaUtils == null && activity != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            DISPLAY_WIDTH = metrics.widthPixels;
            DISPLAY_HEIGHT = metrics.heightPixels;
            mScreenDensity = metrics.densityDpi;
            mProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (prepareRecorder(DISPLAY_WIDTH, DISPLAY_HEIGHT)) {
                mediaUtils = new MediaUtils();
            }
        }
        return mediaUtils;
    }

    /**
     * A fresh recorder for the vertical display that MediaRecord.setOrien builds.
     */
    public static void setOrientation() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
        }
        // A fixed 1170 x 540 rather than the display size read in getInstance; the old recorder is
        // reset before a new one replaces it.
        prepareRecorder(1170, 540);
    }

    private static boolean prepareRecorder(int width, int height) {
        // Settings follow the order MediaRecorder requires: source, then format, then file, size
        // and encoder, then prepare.
        PathUrl = PathUtils.getExternalAppMoviesPath() + "/" + System.currentTimeMillis() + ".mp4";
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(PathUrl);
            recorder.setVideoSize(width, height);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Five bits per pixel per second: 1170 x 540 gives 3,159,000 bit/s.
            recorder.setVideoEncodingBitRate(5 * width * height);
            recorder.setVideoFrameRate(30);
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            // Releases the half-built recorder and clears the shared path and recorder, so callers
            // see no recorder rather than one that can't record.
            Log.e(TAG, "prepare failed", e);
            recorder.release();
            PathUrl = "";
            mMediaRecorder = null;
            return false;
        }
        mMediaRecorder = recorder;
        return true;
    }

    /**
     * Where doMp4Append writes the joined recording.
     */
    public static String getFilePath() {
        // A fixed name, so each join overwrites the last one.
        return PathUtils.getExternalAppMoviesPath() + "/merge.mp4";
    }

    /**
     * Joins the mp4 files in order, track by track of the same kind (video with video, sound with
     * sound).
     */
    public static void appendMp4List(List<String> paths, String outPath) throws IOException {
        // Groups tracks by handler type, with kinds in the order they first appear; a file that
        // can't be parsed throws before the output is opened.
        Map<String, List<Track>> tracks = new LinkedHashMap<>();
        for (String path : paths) {
            for (Track track : MovieCreator.build(path).getTracks()) {
                if (!tracks.containsKey(track.getHandler())) {
                    tracks.put(track.getHandler(), new ArrayList<>());
                }
                tracks.get(track.getHandler()).add(track);
            }
        }
        Movie result = new Movie();
        for (List<Track> list : tracks.values()) {
            // Each kind becomes one track that plays its pieces back to back in the order of
            // paths.
            result.addTrack(new AppendTrack(list.toArray(new Track[0])));
        }
        Container container = new DefaultMp4Builder().build(result);
        // The stream is closed even if writing fails.
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            container.writeContainer(out.getChannel());
        }
    }
}
