/*
 * Registers with React Native eight native modules and two view managers, each built with the same
 * application context that React Native passes to both methods.
 */
package com.telveria;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.telveria.module.logs.RCTLogsModule;
import com.telveria.module.media.MediaRecord;
import com.telveria.module.pay.RCTPayManager;
import com.telveria.module.pen.RCTBPenManager;
import com.telveria.module.popup.RCTPopupModule;
import com.telveria.module.qrcode.RCTQrcodeManager;
import com.telveria.module.rn_smart_pen.RCTSmartPenManager;
import com.telveria.module.rn_smart_pen.RCTSmartStrokesViewManager;
import com.telveria.module.share.RCTShareManager;
import com.telveria.module.strokes.RCTStrokesManager;

import java.util.Arrays;
import java.util.List;

/**
 * Hands this project's native modules and view managers to React Native.
 */
public class TelveriaReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // New instances are made on each call, so state kept inside a module lasts only as long as
        // the context that asked for it.
        return Arrays.<NativeModule>asList(
                new RCTLogsModule(reactContext),
                new RCTPayManager(reactContext),
                new RCTQrcodeManager(reactContext),
                new MediaRecord(reactContext),
                new RCTPopupModule(reactContext),
                new RCTShareManager(reactContext),
                new RCTBPenManager(reactContext),
                new RCTSmartPenManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // View managers go in their own list: the two strokes views are created as UI views
        // through React Native's UI manager, not called as modules.
        return Arrays.<ViewManager>asList(
                new RCTStrokesManager(reactContext),
                new RCTSmartStrokesViewManager(reactContext));
    }
}
