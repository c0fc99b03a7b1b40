/*
 * Checks that the application's React Native host, as JSBridge reaches it, hands on exactly eight
 * native modules and two view managers under the names JS expects, and that the point store
 * answers a count.
 */
package com.telveria;

import static org.junit.Assert.assertEquals;

import com.telveria.module.logs.RCTLogsModule;
import com.telveria.module.rn_smart_pen.RCTSmartPenManager;
import com.telveria.module.rn_smart_pen.RCTSmartStrokesViewManager;
import com.telveria.module.strokes.RCTStrokesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void hostHandsOnTheModulesAndViewsWithTheDatabaseReady() {
        JSBridge js = new JSBridge();
        assertEquals(8, js.manager.getNativeModules().size());
        assertEquals(2, js.manager.getViewManagers().size());
        assertEquals("RCTLogsModule", js.module(RCTLogsModule.class).getName());
        assertEquals("RCTStrokes", js.viewManager(RCTStrokesManager.class).getName());
        assertEquals("RCTSmartStrokes", js.viewManager(RCTSmartStrokesViewManager.class).getName());
        // The count resolves as the double 0.0, so the store is reachable and starts empty; a Long
        // or Integer zero would fail this assertEquals against a Double.
        assertEquals(0.0, js.resolve(js.module(RCTSmartPenManager.class)::getAllPointDataCount));
        js.close();
    }
}
