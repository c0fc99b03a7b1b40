package com.telveria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.FileProvider;

import com.bbb.bpen.command.BiBiCommand;
import com.bbb.bpen.delegate.BlueDelegate;
import com.bbb.bpen.model.PointData;
import com.bbb.bpen.service.BluetoothLEService;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.telveria.module.pen.RCTBPenSingleton;
import com.telveria.smartpen.connect.JZPenSingleton;
import com.telveria.smartpen.db.DataBaseSingleton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part in tests: the package's instances from MainApplication's host, an
 * activity as JS's current activity, calls on a JS thread, and the events JS received.
 */
public class JSBridge {
    public final ReactInstanceManager manager = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    public final ReactApplicationContext context = manager.getCurrentReactContext();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final HandlerThread jsThread = new HandlerThread("mqt_native_modules");

    public JSBridge() {
        context.setCurrentActivity(activity);
        jsThread.start();
        // As on a device: external storage is there, and a fresh process has no provider roots
        // cached from another test's data folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
     * Runs a call on the native modules thread (it has a looper), as React Native does, and
     * waits for it.
     */
    public void call(Runnable call) {
        get(() -> {
            call.run();
            return null;
        });
    }

    public <T> T get(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Handler(jsThread.getLooper()).post(task);
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls a method that takes a promise on the JS thread and waits for its value.
     */
    public Object resolve(Consumer<JSPromise> call) {
        JSPromise promise = new JSPromise();
        call(() -> call.accept(promise));
        return promise.await();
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
        }
    }

    /**
     * Posts JSON with a token, as the app's clients do, and expects the server to take it.
     */
    public static void post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "token");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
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
    public List<Map<String, Object>> events(String name, String eventName) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (ReactContext.JSEvent event : events(name)) {
            Map<String, Object> data = ((com.facebook.react.bridge.ReadableMap) event.data).toHashMap();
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

        public Object await() {
            JSBridge.await(value::isDone);
            return value.join();
        }
    }

    /**
     * Makes the pen SDK's service bindable, as the system would, and gives the adapter these
     * pens in reach (mac, name pairs).
     */
    public static void pensInReach(String... macsAndNames) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class), service.onBind(null));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < macsAndNames.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice(macsAndNames[i]);
            shadowOf(device).setName(macsAndNames[i + 1]);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    /**
     * The pen, as the SDK's delegate that the project registered.
     */
    public BlueDelegate pen() {
        await(() -> BluetoothLEService.getblueDelegate() != null);
        return BluetoothLEService.getblueDelegate();
    }

    public static PointData point(long pageId, int paperType, float x, float y, boolean start, boolean end) {
        return new PointData(paperType, pageId, x, y, 0, start, 0, end);
    }

    /**
     * Ends what the singletons keep running across tests.
     */
    public void close() {
        jsThread.quit();
        DataBaseSingleton.getInstance().unSubscribeUploadPointData();
        JZPenSingleton.getInstance().removeServiceListener();
        BiBiCommand.disconnect(context);
        new BluetoothLEService().setblueDelegate(null);
        RCTBPenSingleton.getInstance().totalPointData.clear();
        RCTBPenSingleton.getInstance().setStrokesView(null);
    }
}
