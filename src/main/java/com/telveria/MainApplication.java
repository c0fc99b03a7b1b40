/*
 * Process entry point: on create it sets up the utility library and then the pen point database,
 * and it gives React Native a host whose only package is TelveriaReactPackage.
 */
package com.telveria;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.telveria.smartpen.db.DataBaseSingleton;

import java.util.Collections;
import java.util.List;

/**
 * The app's start: its React Native host lists the package of this project's modules and views.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * Built once for the application and returned by every getReactNativeHost call.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new TelveriaReactPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any Utils.getApp call, which JZPenSingleton uses to get its context.
        Utils.init(this);
        // 智能笔的所有查询都依赖数据库
        DataBaseSingleton.getInstance().initDatabase(this);
    }
}
