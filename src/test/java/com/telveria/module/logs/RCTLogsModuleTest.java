package com.telveria.module.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.LogUtils;
import com.facebook.react.bridge.JavaOnlyArray;
import com.telveria.JSBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RCTLogsModuleTest {

    private Object resolve(java.util.function.Consumer<JSBridge.JSPromise> call, JSBridge js) {
        JSBridge.JSPromise promise = new JSBridge.JSPromise();
        js.call(() -> call.accept(promise));
        return promise.await();
    }

    @Test
    public void logsAreConfiguredListedReadAndCleared() throws Exception {
        JSBridge js = new JSBridge();
        RCTLogsModule logs = js.module(RCTLogsModule.class);
        js.call(() -> logs.setLogsConfig(true, 7));
        assertTrue(LogUtils.getConfig().isLogSwitch());
        assertEquals(7, LogUtils.getConfig().getSaveDays());
        LogUtils.file("smart_pen_upload", "hello log");
        JSBridge.await(() -> !((JavaOnlyArray) resolve(logs::getLogFiles, js)).toArrayList().isEmpty());
        String path = (String) ((JavaOnlyArray) resolve(logs::getLogFiles, js)).toArrayList().get(0);
        JSBridge.await(() -> String.valueOf(resolve(p -> logs.getLogFileContent(path, p), js)).contains("hello log"));
        assertNull(resolve(p -> logs.getLogFileContent(null, p), js));
        File other = File.createTempFile("other", ".txt");
        assertNull(resolve(p -> logs.getLogFileContent(other.getPath(), p), js));

        js.call(logs::clearLogs);
        assertTrue(((JavaOnlyArray) resolve(logs::getLogFiles, js)).toArrayList().isEmpty());
        assertFalse(new File(path).exists());
        js.call(() -> logs.setLogsConfig(false, 1));
        assertFalse(LogUtils.getConfig().isLogSwitch());
        js.close();
    }
}
