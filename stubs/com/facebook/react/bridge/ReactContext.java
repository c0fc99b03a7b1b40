// Stand-in for React Native (the host that loads these modules; it cannot run here): only the members this project calls.
// What the modules emit to JS is kept in emittedEvents, in the order JS would receive it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /**
     * One event as JS receives it: the emitter's event name, the target view (null for device
     * events) and the payload.
     */
    public static class JSEvent {
        public final String name;
        public final Integer viewId;
        public final Object data;

        JSEvent(String name, Integer viewId, Object data) {
            this.name = name;
            this.viewId = viewId;
            this.data = data;
        }

        @Override
        public String toString() {
            return (viewId == null ? "" : "view " + viewId + " ") + name + " " + data;
        }
    }

    public final List<JSEvent> emittedEvents;
    private final List<ActivityEventListener> mActivityEventListeners;
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
        emittedEvents = new CopyOnWriteArrayList<>();
        mActivityEventListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Shares the events and listeners of another context, as a themed context does.
     */
    protected ReactContext(Context base, ReactContext shared) {
        super(base);
        emittedEvents = shared.emittedEvents;
        mActivityEventListeners = shared.mActivityEventListeners;
        mCurrentActivity = shared.mCurrentActivity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    /**
     * What the host does when an activity started for a result answers.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void runOnUiQueueThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, (proxy, method, args) -> {
            if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class && method.getName().equals("emit")) {
                emittedEvents.add(new JSEvent((String) args[0], null, args[1]));
            } else if (jsInterface == RCTEventEmitter.class && method.getName().equals("receiveEvent")) {
                emittedEvents.add(new JSEvent((String) args[1], (Integer) args[0], args[2]));
            }
            return null;
        });
    }
}
