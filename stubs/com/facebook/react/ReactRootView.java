// Stand-in for React Native (the host that loads these modules; it cannot run here): only the members this project calls.
// Shows a JS component by name; with no JS here it stays an empty frame that records the name.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private String mJSModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        mJSModuleName = moduleName;
    }

    public void unmountReactApplication() {
        mJSModuleName = null;
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }
}
