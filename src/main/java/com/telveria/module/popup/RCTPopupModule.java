/*
 * Shows registered React Native components in XToast windows: toasts, alerts and bottom sheets,
 * each keyed by its module name. A global draggable overlay also drives a repeating point-data
 * upload check. showPopup and hidePopup do their work on the UI queue thread. They record each
 * popup in totalPopup once it is shown and run any callback a hide call left in totalCallback once
 * the popup is gone. showGlobal may first send the user to the overlay-permission screen, and the
 * listener then shows the window on return. While the overlay is up, a 100 ms interval runs the
 * pen and database checks and writes the unsynced count into it, until hideGlobal or invalidate
 * disposes it.
 */
package com.telveria.module.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.hjq.xtoast.XToast;
import com.telveria.R;
import com.telveria.smartpen.connect.JZPenSingleton;
import com.telveria.smartpen.db.DataBaseSingleton;
import com.telveria.smartpen.db.PointDataDao;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RCTPopupModule extends ReactContextBaseJavaModule {


    private final int checkInterval =  2000;
    private XToast toast;
    /**
     * Only read and changed inside runnables on the UI queue thread, so a plain HashMap is used.
     */
    private HashMap<String,XToast> totalPopup = new HashMap<String,XToast>();
    /**
     * Synchronized because hideAlert and hideBottomSheet write it from the module thread while the
     * UI thread reads and removes entries.
     */
    private Map<String,Callback> totalCallback = Collections.synchronizedMap(new HashMap<String,Callback>());
    public PointDataDao pointDataDao;
    private Disposable uploadIntervalDisposable = null;
    /**
     * Static, so it holds the context of the most recently built module.
     */
    private static ReactApplicationContext reactContext = null;
    /**
     * Volatile, so other threads see the time of the latest upload tick.
     */
    static volatile long lastCheckUploadTime = new Date().getTime();

    public RCTPopupModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }
    /**
     * These fields keep showGlobal's arguments so the window can still be shown after the
     * permission screen returns.
     */
    public String moduleName;
    private float amount;
    private int inputMode;
    private int width;
    private int height;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        // Request code 10 matches showGlobal's permission request. The window is shown only if
        // overlay drawing is now allowed, and nothing happens if the user refused.
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            //申请SYSTEM_ALERT_WINDOW权限
            if (requestCode == 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(reactContext.getCurrentActivity())) {
                    showGlobalWindow(moduleName,0,amount,android.R.style.Animation_Dialog, inputMode,width,height);
                }
            }
        }
    };
    @Override
    public String getName() {return "PopupModule";}
    @ReactMethod
    public void showToast(String moduleName, int duration, boolean isFullscreen) {
        this.showPopup(moduleName, duration, 0.0f, android.R.style.Animation_Dialog, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,isFullscreen);
    }
    @ReactMethod
    public void hideToast(String moduleName){
        this.hidePopup(moduleName);
    }
    @ReactMethod
    public void showAlert(String moduleName, float amount, int mode, boolean isFullscreen) {
        this.showPopup(moduleName, 0, amount, android.R.style.Animation_Dialog, mode,isFullscreen);
    }
    @ReactMethod
    public void hideAlert(String moduleName,Callback callback){
        // The callback is stored before hiding, so it runs once the popup is gone, or at once when
        // none is shown.
        totalCallback.put(moduleName,callback);
        this.hidePopup(moduleName);
    }

    @ReactMethod
    public void showBottomSheet(String moduleName, float amount, int mode, boolean isFullscreen) {
        this.showPopup(moduleName, 0, amount, android.R.style.Animation_InputMethod, mode,isFullscreen);
    }

    @ReactMethod
    public void hideBottomSheet(String moduleName,Callback callback){
        totalCallback.put(moduleName,callback);
        this.hidePopup(moduleName);
    }

    //显示toast
    public  void showPopup(String moduleName, int duration, float amount, int animStyle, int inputMode, boolean isFullscreen){

        // Hiding first keeps at most one popup per name. Both runnables go to the same UI queue,
        // so the hide runs before the new show.
        hidePopup(moduleName);
        this.reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // With no activity, nothing is shown and no callback runs.
                if(reactContext.getCurrentActivity()==null){
                    return;
                }
                XToast toast = new XToast(reactContext.getCurrentActivity());
                toast.setContentView(viewWithModuleName(moduleName));
                // duration is in seconds, so 3 becomes 3000 ms.
                toast.setDuration(duration*1000);
                toast.setBackgroundDimAmount(amount);
                // The window covers the whole app screen, and viewWithModuleName centres the
                // content inside it.
                toast.setWidth(ScreenUtils.getAppScreenWidth());
                toast.setHeight(ScreenUtils.getAppScreenHeight());
                toast.setAnimStyle(animStyle);
                toast.setOnToastLifecycle(new XToast.OnLifecycle() {
                    @Override
                    public void onShow(XToast<?> toast) {
                        // The popup is recorded only once it is shown, so a hide that runs earlier
                        // finds no entry and goes straight to the callback.
                        totalPopup.put(moduleName,toast);
                    }

                    // remove(key, value) drops the entry only while it still maps to this toast,
                    // so a newer popup shown under the same name stays recorded. Dismissal then
                    // unmounts the React root and runs and clears any callback left by a hide
                    // call.
                    @Override
                    public void onDismiss(XToast<?> toast) {
                        // A timed toast that closed itself is no longer on screen.
                        totalPopup.remove(moduleName, toast);
                        ((ReactRootView)toast.getContentView()).unmountReactApplication();
                        Callback callback = totalCallback.get(moduleName);
                            if(callback!=null){
                                    callback.invoke();
                                    totalCallback.remove(moduleName);
                                }
                            }
                });
                // -1 lets touches outside reach the screen below; any other value is used as the
                // soft input mode, such as the ADJUST_PAN that showToast passes.
                if(inputMode!=-1){
                    toast.setOutsideTouchable(false);
                    toast.setSoftInputMode(inputMode);
                }else{
                        toast.setOutsideTouchable(true);
                    }
                if(isFullscreen){
                    toast.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
                toast.show();
            }
        });
    }
    public void hidePopup(String moduleName){
        this.reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // When a popup is found it is cancelled and its callback waits for onDismiss;
                // otherwise the callback runs here.
                XToast toast = totalPopup.get(moduleName);
                if(toast!=null){
                    totalPopup.remove(moduleName);
                    toast.cancel();
                }else{
                    Callback callback = totalCallback.get(moduleName);
                    if(callback!=null){
                        callback.invoke();
                        totalCallback.remove(moduleName);
                    }
                }
            }
        });
    }
    /**
     * Closes every open popup, the global overlay and its timer on the UI thread when the module
     * is torn down.
     */
    @Override
    public void invalidate() {
        // Every open popup and the global window are cancelled on the UI thread, and the upload
        // interval is disposed.
        if(reactContext!=null && totalPopup!=null){
            reactContext.runOnUiQueueThread(new Runnable() {
                @Override
                public void run() {
                    for (XToast toast: totalPopup.values()) {
                        toast.cancel();
                    }
                    if (toast != null) {
                        toast.cancel();
                    }
                    unSubscribeUploadPointData();
                }
            });

        }

        super.invalidate();
    }

    /**
     * Mounts the JavaScript component registered as moduleName on the app's shared
     * ReactInstanceManager. The application context must be a ReactApplication or the cast throws.
     */
    private ReactRootView viewWithModuleName(String moduleName){
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rootParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ReactRootView reactRootView = new ReactRootView(this.reactContext);
        reactRootView.setLayoutParams(rootParams);
        reactRootView.startReactApplication(((ReactApplication) this.reactContext.getApplicationContext()).getReactNativeHost().getReactInstanceManager(), moduleName);
        return reactRootView;
    }

    public void showGlobalWindow(String moduleName, int duration, float amount, int animStyle, int inputMode, int width,int height){
          this.reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {

                if(reactContext.getCurrentActivity()==null){
                    return;
                }

                // A window shown before is closed first, so hideGlobal can close the one shown.
                if (toast != null) {
                    toast.cancel();
                }
                // The window is built from the Application, not from the activity.
                toast = new XToast(reactContext.getCurrentActivity().getApplication());
                toast.setContentView(R.layout.global_pop);
                toast.setYOffset(200);
                toast.setDraggable();
                toast.setBackgroundDimAmount(amount);
                toast.setOutsideTouchable(true);
                toast.show();

                // Each time the window is shown, the upload interval is started again.
                startUploadInterval();
            }
        });
    }
    @ReactMethod
    public void showGlobal(String moduleName, float amount, int inputMode, int width,int height){

        // The values are stored before the permission check because onActivityResult reads them
        // when the settings screen returns.
        reactContext.addActivityEventListener(mActivityEventListener);
        this.moduleName = moduleName;
        this.amount = amount;
        this.inputMode = inputMode;
        this.width = width;
        this.height = height;
        // Below Android M there is no runtime overlay permission to check, so the window is shown
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(reactContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + reactContext.getPackageName()));
                // The settings screen can only be opened from a screen in front.
                if (reactContext.getCurrentActivity() != null) {
                    reactContext.getCurrentActivity().startActivityForResult(intent,10);
                }
            }else{
                showGlobalWindow(this.moduleName, 0,this.amount,android.R.style.Animation_Dialog,this.inputMode, this.width, this.height);
            }
        }else{
            showGlobalWindow(this.moduleName, 0,this.amount,android.R.style.Animation_Dialog,this.inputMode,this.width, this.height);
        }

    }
    @ReactMethod
    public void hideGlobal(){
        this.reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // The interval is stopped only when a window exists, and the field is kept after
                // cancelling.
                if(toast != null){
                    toast.cancel();
                    unSubscribeUploadPointData();
                }
            }
        });
    }
    /**
     * Needs a current activity, because the subscription is started on its UI thread.
     */
    private void startUploadInterval(){
        // The app's one open database.
        pointDataDao = DataBaseSingleton.getInstance().pointDataDao;
        this.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disposing any earlier subscription keeps only one interval running.
                unSubscribeUploadPointData();
                // Ticks every 100 ms starting at 0, and each tick is handled on the main thread.
                uploadIntervalDisposable = Flowable
                        .interval(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Throwable {

                                Log.e("------>",  aLong+"");
                                Log.e("staticUnSyncCount", DataBaseSingleton.staticUnSyncCount+"");
                                lastCheckUploadTime = new Date().getTime();
                                String st = DataBaseSingleton.staticUnSyncCount+"";
                                JZPenSingleton.getInstance().checkConnectInterval();
                                DataBaseSingleton.getInstance().checkUploadInterval();
                                DataBaseSingleton.getInstance().uploadPointData();
                                // Both views come from the global_pop layout. textValue shows the
                                // unsynced count, and textStatus shows the tick number plus one,
                                // so tick 0 shows 1.
                                TextView value = toast.getContentView().findViewById(R.id.textValue);
                                value.setText(st);
                                TextView status = toast.getContentView().findViewById(R.id.textStatus);
                                status.setText( (aLong+1)+"");
                            }
                        });
            }
        });
    }

    /***
     * 取消订阅
     */
    public void unSubscribeUploadPointData(){
        // Setting the field to null after dispose makes repeated calls do nothing.
        if(uploadIntervalDisposable!=null){
            uploadIntervalDisposable.dispose();
            uploadIntervalDisposable = null;
        }
    }
}
