/*
 * Records the screen to a file through MediaProjection and exposes the steps to JavaScript. The
 * recorder, projection manager, output path and display metrics live in static MediaUtils fields
 * shared across calls. init must run first: it starts MediaService, checks that MediaUtils has an
 * output path, and registers the activity listener that receives the capture consent. startRecord
 * then asks for consent, and the listener builds a virtual display that mirrors the screen onto
 * the recorder's surface and starts recording. stopRecord ends the projection, resets the
 * recorder, clears the shared fields and stops the service, while doMp4Append joins finished MP4
 * files.
 */
package com.telveria.module.media;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class MediaRecord extends ReactContextBaseJavaModule {
    private static final String TAG = "MediaUtils";
    /**
     * Ties the consent request in startRecord to the check in onActivityResult; any other request
     * code resolves false.
     */
    private static final int PERMISSION_CODE = 1;

    /**
     * Non-null once consent was granted. startRecord uses this to choose between asking again and
     * answering at once, and stopRecord sets it back to null.
     */
    private MediaProjection mMediaProjection;

    private VirtualDisplay mVirtualDisplay;

    /**
     * Holds only the latest call's promise. init and startRecord overwrite it, and
     * onActivityResult resolves whichever was stored last.
     */
    private Promise _promise;


    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            Log.i(TAG, "1");
            MediaUtils.getInstance(reactContext.getCurrentActivity());
            if (requestCode != PERMISSION_CODE) {
                _promise.resolve(false);
                Log.e(TAG, "Unknown request code: " + requestCode);
                return;
            }

            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(reactContext,
                        "\u7528\u6237\u62d2\u7edd\u6388\u6743", Toast.LENGTH_SHORT).show();
                _promise.resolve(false);
                return;
            }
            mMediaProjection = MediaUtils.mProjectionManager.getMediaProjection(resultCode, data);
            // Recent Android versions require a callback to be registered before
            // createVirtualDisplay, which otherwise throws.
            mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
            // false keeps the display at the measured DISPLAY_WIDTH by DISPLAY_HEIGHT.
            mVirtualDisplay = createVirtualDisplay(false);
            if (mVirtualDisplay != null) {
                MediaUtils.mMediaRecorder.start();
                WritableMap payload = Arguments.createMap();
                payload.putBoolean("result", true);
                payload.putString("path", MediaUtils.PathUrl);
                _promise.resolve(payload);
            } else {
                // When the display cannot be built, the service started by init is stopped and the
                // promise gets a plain false, not the result map.
                reactContext.stopService(new Intent(reactContext, MediaService.class));
                _promise.resolve(false);
            }

        }
    };

    ReactApplicationContext reactContext;

    public MediaRecord(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Nonnull
    @Override
    public String getName() {
        return "MediaRecord";
    }

    @ReactMethod
    public void init(Promise promise) {
        _promise = promise;
        // The listener is added only here, so a consent result reaches onActivityResult only if
        // init ran before startRecord.
        reactContext.addActivityEventListener(mActivityEventListener);
        reactContext.startService(new Intent(this.reactContext, MediaService.class));
        MediaUtils mediaUtils = MediaUtils.getInstance(reactContext.getCurrentActivity());

        // Fails when MediaUtils cannot be built or has no output path; the service started just
        // above is then stopped again.
        if (mediaUtils == null || MediaUtils.PathUrl.isEmpty()) {
            _promise.resolve(false);
            reactContext.stopService(new Intent(this.reactContext, MediaService.class));
            return;

        }
        _promise.resolve(true);
    }

    @ReactMethod
    public void setOrien() {
        // Needs the display from a running recording. It releases that display, builds a new one
        // at the fixed vertical size and starts the recorder again.
        MediaUtils.getInstance(reactContext.getCurrentActivity());
        MediaUtils.setOrientation();
        mVirtualDisplay.release();
        mVirtualDisplay = createVirtualDisplay(true);
        MediaUtils.mMediaRecorder.start();
    }

    /**
     * With no projection yet, this launches the consent screen; onActivityResult starts recording
     * and resolves with result true and the path, or with false when consent or the display fails.
     * With a projection already, it resolves at once with whether its display records.
     */
    @ReactMethod
    public void startRecord(Promise promise) {
        _promise = promise;
        MediaUtils mediaUtils = MediaUtils.getInstance(reactContext.getCurrentActivity());
        // Without MediaUtils the promise gets a map with result false and the current path, and
        // the service is stopped.
        if (mediaUtils == null) {
            WritableMap payload = Arguments.createMap();
            payload.putBoolean("result", false);
            payload.putString("path", MediaUtils.PathUrl);
            _promise.resolve(payload);
            reactContext.stopService(new Intent(this.reactContext, MediaService.class));
            return;
        }
        if (mMediaProjection == null) {
            Log.i(TAG, "3");
            // Needs a current activity to host the consent screen; the answer arrives in
            // mActivityEventListener.
            reactContext.getCurrentActivity().startActivityForResult(MediaUtils.mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
        } else {
            WritableMap payload = Arguments.createMap();
            payload.putBoolean("result", mVirtualDisplay != null);
            payload.putString("path", MediaUtils.PathUrl);
            _promise.resolve(payload);
        }
    }

    @ReactMethod
    public void stopRecord(int status) {
        // Ending the projection and setting it to null makes the next startRecord ask for consent
        // again; the output path is cleared with it.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            MediaUtils.PathUrl = "";
            mMediaProjection = null;
            stopScreenSharing();
        }
        if (MediaUtils.mMediaRecorder != null) {
            // MediaRecorder.stop throws when it is in the wrong state or no data was captured.
            // Such failures are swallowed; the recorder is still reset and the state cleared, and
            // the service is stopped below.
            try {
                MediaUtils.mMediaRecorder.stop();
            } catch (Exception e) {

            }
            MediaUtils.mMediaRecorder.reset();
            // Clearing the shared static fields keeps any later call from reusing this recorder or
            // projection manager.
            MediaUtils.mMediaRecorder = null;
            MediaUtils.mediaUtils = null;
            MediaUtils.mProjectionManager = null;

        }
        reactContext.stopService(new Intent(this.reactContext, MediaService.class));
    }

    @ReactMethod
    public void onPause() {
        // MediaRecorder pause and resume exist only from API 24, so on older devices these calls
        // do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (MediaUtils.mMediaRecorder != null) {
                MediaUtils.mMediaRecorder.pause();
            }

        }
    }

    @ReactMethod
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (MediaUtils.mMediaRecorder != null) {
                MediaUtils.mMediaRecorder.resume();
            }
        }
    }

    private void stopScreenSharing() {

        if (mVirtualDisplay == null) {
            return;
        }

        mVirtualDisplay.release();

    }

    /**
     * Returns null when the projection throws IllegalStateException; both callers in
     * onActivityResult treat null as failure.
     */
    private VirtualDisplay createVirtualDisplay(boolean isVertical) {
        Log.i(TAG, "2");
        MediaUtils.getInstance(reactContext.getCurrentActivity());
        VirtualDisplay vd = null;
        int screenWidth = MediaUtils.DISPLAY_WIDTH;
        int screenHeight = MediaUtils.DISPLAY_HEIGHT;
        // Vertical mode uses a fixed 1170 by 540 size in place of the measured display size.
        if (isVertical) {
            screenWidth = 1170;
            screenHeight = 540;
        }
        try {
            // AUTO_MIRROR copies the default display, and rendering into the recorder's surface
            // writes the frames to the output file.
            vd = mMediaProjection.createVirtualDisplay(reactContext.getCurrentActivity().toString(),
                    screenWidth, screenHeight, MediaUtils.mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    MediaUtils.mMediaRecorder.getSurface(), null, null);
        } catch (IllegalStateException e) {
            Log.i(TAG, e.toString());
        }
        return vd;
    }

    @ReactMethod
    public void doMp4Append(ReadableMap ob) {
        // Starts as an empty array, so a map without pathList appends nothing.
        ReadableArray pathList = Arguments.createArray();
        List<String> filePathList = new ArrayList<>();
        if (ob.hasKey("pathList")) {
            pathList = ob.getArray("pathList");
        }
        if (pathList != null && pathList.size() > 0) {
            for (int i = 0; i < pathList.size(); i++) {
                String url = pathList.getString(i);
                filePathList.add(url);
            }
            try {
                // Joins the files in list order into MediaUtils.getFilePath(). An IOException is
                // only printed, and JavaScript gets no result either way.
                MediaUtils.appendMp4List(filePathList, MediaUtils.getFilePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
