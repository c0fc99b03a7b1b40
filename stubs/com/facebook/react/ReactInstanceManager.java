// Stand-in for React Native (the host that loads these modules; it cannot run here): only the members this project calls.
// Holds the one ReactApplicationContext and asks each package for its modules and view managers,
// as the host does when JS starts.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext mReactContext;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        mReactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            mNativeModules.addAll(reactPackage.createNativeModules(mReactContext));
            mViewManagers.addAll(reactPackage.createViewManagers(mReactContext));
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return mReactContext;
    }

    public List<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    public List<ViewManager> getViewManagers() {
        return mViewManagers;
    }
}
