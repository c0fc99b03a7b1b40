package com.telveria;

import android.app.Activity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part in tests: the package's instances from MainApplication's host, an
 * activity as JS's current activity, calls on a JS thread, and the events JS received.
 */
public class JSBridge {
    public final ReactInstanceManager manager = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    public final ReactApplicationContext context = manager.getCurrentReactContext();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor();

    public JSBridge() {
        context.setCurrentActivity(activity);
    }

    public <T extends NativeModule> T module(Class<T> type) {
        for (NativeModule module : manager.getNativeModules()) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new AssertionError(type);
    }

    public <T extends ViewManager> T viewManager(Class<T> type) {
        for (ViewManager viewManager : manager.getViewManagers()) {
            if (type.isInstance(viewManager)) {
                return type.cast(viewManager);
            }
        }
        throw new AssertionError(type);
    }

    /**
     * Runs a call on the JS thread, as React Native does, and waits for it.
     */
    public void call(Runnable call) {
        get(() -> {
            call.run();
            return null;
        });
    }

    public <T> T get(Callable<T> call) {
        try {
            return jsThread.submit(call).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits, running the main looper, until the condition holds.
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        } catch (AssertionError e) {
            throw e;
        }
    }

    public List<ReactContext.JSEvent> events(String name) {
        List<ReactContext.JSEvent> out = new ArrayList<>();
        for (ReactContext.JSEvent event : context.emittedEvents) {
            if (event.name.equals(name)) {
                out.add(event);
            }
        }
        return out;
    }

    /**
     * Device events carrying eventName, as the pen managers emit them.
     */
    public List<java.util.Map<String, Object>> events(String name, String eventName) {
        List<java.util.Map<String, Object>> out = new ArrayList<>();
        for (ReactContext.JSEvent event : events(name)) {
            java.util.Map<String, Object> data = ((com.facebook.react.bridge.ReadableMap) event.data).toHashMap();
            if (eventName.equals(data.get("eventName"))) {
                out.add(data);
            }
        }
        return out;
    }

    public static class JSPromise implements Promise {
        public final CompletableFuture<Object> value = new CompletableFuture<>();

        @Override
        public void resolve(Object result) {
            value.complete(result);
        }

        @Override
        public void reject(String code, String message) {
            value.completeExceptionally(new Exception(code + " " + message));
        }

        public Object await() {
            JSBridge.await(value::isDone);
            return value.join();
        }
    }

    public void close() {
        jsThread.shutdownNow();
    }
}
