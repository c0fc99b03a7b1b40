/*
 * Gives JavaScript access to the log files that LogUtils writes. JavaScript can turn logging on or
 * off and set how many days files are kept, delete every current log file, list their paths, or
 * read one file's text. getLogFileContent reads only a file that LogUtils itself reports. It
 * checks the requested path against that list after canonical resolution and resolves null for
 * anything else.
 */
package com.telveria.module.logs;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RCTLogsModule extends ReactContextBaseJavaModule {

    public RCTLogsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RCTLogsModule";
    }


    @ReactMethod
    public void setLogsConfig(boolean enable, int saveDays) {
        LogUtils.getConfig().setLogSwitch(enable);
        LogUtils.getConfig().setSaveDays(saveDays);
    }

    @ReactMethod
    public void clearLogs() {

        // Deletes only the files LogUtils reports at this moment; an empty list deletes nothing.
        List<File> files = LogUtils.getLogFiles();
        for (File file : files) {
            FileUtils.delete(file);
        }

    }


    @ReactMethod
    public void getLogFiles(Promise promise) {
        List<File> files = LogUtils.getLogFiles();
        WritableArray array = Arguments.createArray();
        for (File file : files) {
            array.pushString(file.getPath());
        }
        // With no log files the promise resolves to an empty array, not null.
        promise.resolve(array);
    }

    @ReactMethod
    public void getLogFileContent(String path, Promise promise) {
        if (path == null) {
            promise.resolve(null);
            return;
        }
        File target = new File(path);
        // A path with ../ that resolves to a listed log file still matches and its text is
        // returned; an unlisted file falls through to null.
        for (File file : LogUtils.getLogFiles()) {
            if (isSameFile(file, target)) {
                promise.resolve(FileIOUtils.readFile2String(file));
                return;
            }
        }
        promise.resolve(null);
    }

    /**
     * Canonical form resolves . and .. segments and symlinks before comparing. An IOException
     * counts as no match, so the caller resolves null.
     */
    private static boolean isSameFile(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }
}
