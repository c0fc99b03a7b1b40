/*
 * Drives the logs module through the JS bridge. The test enables file logging and waits for a
 * written line to appear in a listed file. It then checks that a null path or an unknown path
 * reads as null, and finally clears the files and turns logging off.
 */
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

    @Test
    public void logsAreConfiguredListedReadAndCleared() throws Exception {
        JSBridge js = new JSBridge();
        RCTLogsModule logs = js.module(RCTLogsModule.class);
        js.call(() -> logs.setLogsConfig(true, 7));
        assertTrue(LogUtils.getConfig().isLogSwitch());
        assertEquals(7, LogUtils.getConfig().getSaveDays());
        LogUtils.file("smart_pen_upload", "hello log");
        // The line may reach disk after LogUtils.file returns, so the test polls until a file is
        // listed rather than asserting at once.
        JSBridge.await(() -> !((JavaOnlyArray) js.resolve(logs::getLogFiles)).toArrayList().isEmpty());
        String path = (String) ((JavaOnlyArray) js.resolve(logs::getLogFiles)).toArrayList().get(0);
        JSBridge.await(() -> String.valueOf(js.resolve(p -> logs.getLogFileContent(path, p))).contains("hello log"));
        assertNull(js.resolve(p -> logs.getLogFileContent(null, p)));
        File other = File.createTempFile("other", ".txt");
        // An existing file outside the log folder also reads as null, so content comes back only
        // for the module's own listed files.
        assertNull(js.resolve(p -> logs.getLogFileContent(other.getPath(), p)));

        js.call(logs::clearLogs);
        assertTrue(((JavaOnlyArray) js.resolve(logs::getLogFiles)).toArrayList().isEmpty());
        // clearLogs must delete the file on disk, not only drop it from the list.
        assertFalse(new File(path).exists());
        js.call(() -> logs.setLogsConfig(false, 1));
        assertFalse(LogUtils.getConfig().isLogSwitch());
        js.close();
    }
}
