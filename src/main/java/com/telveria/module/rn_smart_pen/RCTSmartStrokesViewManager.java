/*
 * Bridges a native stroke-drawing view to React Native as the RCTSmartStrokes component.
 * createViewInstance wires three callback objects on each StrokeView, so request progress,
 * generated images and empty-state changes reach JavaScript as bubbling events tied to the view's
 * id. Props feed page details and pen width into the view, and three numbered commands let
 * JavaScript reload, clear or export the drawn points. The event names exported here, the names
 * passed to receiveEvent and the ids in getCommandsMap must stay in step with the JavaScript side.
 */
package com.telveria.module.rn_smart_pen;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.telveria.smartpen.view.StrokeView;

import java.util.HashMap;
import java.util.Map;

public class RCTSmartStrokesViewManager extends ViewGroupManager<StrokeView> {

    ReactApplicationContext context;

    public RCTSmartStrokesViewManager(ReactApplicationContext reactApplicationContext) {
        context = reactApplicationContext;
    }

    /**
     * Maps each native event name to the JS prop that receives it: requestCompleted to
     * onRequestCompleted, generateImageCompleted to onGenerateImageRequestCompleted and
     * showEmptyCallback to onShowEmptyCallback; any name passed to receiveEvent below needs an
     * entry here to reach a prop.
     */
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {

        return MapBuilder.<String, Object>of(
                "requestCompleted",
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onRequestCompleted")),
                "generateImageCompleted",
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onGenerateImageRequestCompleted")),
                "showEmptyCallback",
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onShowEmptyCallback")

                )
        );
    }

    @NonNull
    @Override
    protected StrokeView createViewInstance(@NonNull ThemedReactContext reactContext) {


        // The view is built on the application context held by this manager, while events are sent
        // through the themed context passed into this method.
        StrokeView strokeView = new StrokeView(this.context);
        strokeView.requestCallBack = new StrokeView.RequestCallBack() {
            @Override
            public void requestSuccess() {
                // Every request outcome goes out under the same event name: success true here,
                // success false on failure, and requesting true while a request runs, so JS tells
                // them apart by which key is present.
                WritableMap event = Arguments.createMap();
                event.putBoolean("success", true);

                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        strokeView.getId(),
                        "requestCompleted",
                        event
                );

            }

            @Override
            public void requestFailure() {

                WritableMap event = Arguments.createMap();
                event.putBoolean("success", false);

                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        strokeView.getId(),
                        "requestCompleted",
                        event
                );
            }

            @Override
            public void isRequesting() {
                WritableMap event = Arguments.createMap();
                event.putBoolean("requesting", true);

                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        strokeView.getId(),
                        "requestCompleted",
                        event
                );
            }
        };


        strokeView.generateImageCallBack = new StrokeView.GenerateImageCallBack() {


            @Override
            public void generateImageSuccess(String imagePath, String ocrKey) {
                // Only the image path is put into the event sent to JS.
                WritableMap event = Arguments.createMap();
                event.putString("imagePath", imagePath);

                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        strokeView.getId(),
                        "generateImageCompleted",
                        event
                );
            }
        };

        strokeView.showEmptyCallback = new StrokeView.ShowEmptyCallback() {
            @Override
            public void onShowEmpty(Boolean showEmpty) {
                WritableMap event = Arguments.createMap();
                // The Boolean is unboxed by putBoolean, so the view must pass a non-null value.
                event.putBoolean("showEmpty", showEmpty);

                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        strokeView.getId(),
                        "showEmptyCallback",
                        event
                );
            }
        };

        return strokeView;
    }

    @ReactProp(name = "pageInfo")
    public void setPageInfo(StrokeView view, ReadableMap map) {

        // Page info is ignored unless the map exists and holds a non-null pageId; once that
        // passes, the map is always logged, even if nothing is drawn.
        if (map == null) {
            return;
        }


        if (!map.hasKey("pageId")) {
            return;
        }

        if (map.isNull("pageId")) {
            return;
        }

        String token = map.getString("token");
        String userId = map.getString("userId");
        // userName is optional and defaults to an empty string, and transparentBackground below
        // defaults to false; the other keys are read without a presence check.
        String userName = map.hasKey("userName") ? map.getString("userName") : "";

        // JS numbers cross the bridge as doubles, so the id is read as a double and cast, dropping
        // any fraction: 12345.0 becomes 12345.
        long pageId = (long) map.getDouble("pageId");

        int pageTypeInt = map.getInt("pageTypeInt");

        String pageType = map.getString("pageType");
        String pageBgpUrl = map.getString("pageBgpUrl");

        String downloadUrl = map.getString("downloadUrl");
        int isQueryHistory = map.getInt("isQueryHistory");
        boolean transparent = false;
        if (map.hasKey("transparentBackground")) {

            transparent = map.getBoolean("transparentBackground");
        }

        // Drawing only starts when pageType is a non-empty string; an empty or null type leaves
        // the view as it was.
        if (pageType != null && pageType.length() > 0) {
            view.drawPointData(
                    token,
                    userId,
                    userName,
                    pageId,
                    pageTypeInt,
                    pageType,
                    pageBgpUrl,
                    downloadUrl,
                    isQueryHistory,
                    transparent
            );
        }

        Log.d("smart_pen", map.toString());
    }

    @ReactProp(name = "penWidth")
    public void setPenWidth(StrokeView view, float width) {
        view.setPenWidth(width);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // These ids are the values receiveCommand compares against: 0 reloads the points, 1
        // empties them, 2 generates an image.
        HashMap<String, Integer> map = MapBuilder.newHashMap();
        map.put("forceReloadPointData", 0);
        map.put("emptyPointData", 1);
        map.put("generateImage", 2);
        return map;
    }

    @Override
    public void receiveCommand(@NonNull StrokeView root, int commandId, @Nullable ReadableArray args) {

        // Command 0 passes its first argument to forceReloadPointData as a boolean flag.
        if (commandId == 0) {
            root.forceReloadPointData(
                    args.getBoolean(0)
            );

            return;
        }


        if (commandId == 1) {
            if (args != null) {
                // Command 1 runs only with exactly four non-null arguments, read as a string, a
                // number cast to long, an int and a string; any other shape returns without doing
                // anything.
                if (args.size() == 4) {

                    if (args.isNull(0) || args.isNull(1) || args.isNull(2) || args.isNull(3)) {
                        return;
                    }

                    root.emptyPointData(
                            args.getString(0),
                            (long) args.getDouble(1),
                            args.getInt(2),
                            args.getString(3)
                    );
                }
            }

            return;
        }


        // Command 2 takes no arguments; whatever is in args is not read.
        if (commandId == 2) {
            root.generateImage();
            return;
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "RCTSmartStrokes";
    }

}
