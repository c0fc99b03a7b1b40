package com.telveria;

import com.bbb.bpen.delegate.BlueDelegate;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.telveria.module.pay.RCTPayManager;
import com.telveria.module.rn_smart_pen.RCTSmartPenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start, run as the host would: MainApplication's React Native host hands on the package's
 * instances, an activity is JS's current activity, JS makes a few calls and a pen writes a stroke;
 * what the modules emitted is printed. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        JSBridge.pensInReach("AA:BB:CC:DD:EE:01", "Pen A");
        JSBridge js = new JSBridge();
        for (NativeModule module : js.manager.getNativeModules()) {
            System.out.println("module " + module.getName());
        }
        for (ViewManager viewManager : js.manager.getViewManagers()) {
            System.out.println("view " + viewManager.getName());
        }
        RCTSmartPenManager pen = js.module(RCTSmartPenManager.class);
        js.call(() -> pen.setOtherData("http://127.0.0.1:9/upload", "token", "u1", null, null, null, JavaOnlyArray.of(), JavaOnlyArray.of(), null, null, null, 600000, JavaOnlyArray.of()));
        js.call(pen::bindService);
        js.call(pen::bindServiceListener);
        BlueDelegate device = js.pen();
        js.call(pen::startScan);
        js.call(pen::stopScan);
        js.call(() -> pen.connect("AA:BB:CC:DD:EE:01", 5000));
        js.call(() -> device.notifyRealTimePointData(Arrays.asList(JSBridge.point(7, 3, 10, 10, true, false), JSBridge.point(7, 3, 20, 20, false, true))));
        System.out.println("stored points " + js.resolve(pen::getAllPointDataCount));
        js.call(() -> js.module(RCTPayManager.class).zfbPay(JavaOnlyMap.of("body", "order=1")));
        JSBridge.await(() -> !js.events("wx_pay_result").isEmpty());
        for (ReactContext.JSEvent event : js.context.emittedEvents) {
            System.out.println("event " + event);
        }
        js.close();
    }
}
