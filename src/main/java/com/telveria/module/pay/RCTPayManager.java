/*
 * Starts payments from JavaScript through two SDKs. wxPay copies the fields of the wxAppBody map
 * into a WeChat PayReq and sends it through the api held by WXSingleton, and no result is returned
 * from here. zfbPay runs the Alipay PayTask on a new thread because payV2 blocks. It hands the
 * result map to a Handler, which turns the status into a numeric errCode and emits it to
 * JavaScript as a wx_pay_result event through WXSingleton's React context.
 */
package com.telveria.module.pay;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

public class RCTPayManager extends ReactContextBaseJavaModule {

    /**
     * Marks the Message that carries a payV2 result, so handleMessage can tell it apart from any
     * other message.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    ReactApplicationContext reactContext;


    public RCTPayManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering in the constructor gives WXSingleton an api before wxPay can call sendReq.
        WXSingleton.getInstance().registerWXApp(reactContext, "YOUR_WX_APP_ID");
    }

    @Override
    public String getName() {
        return "RCTPayManager";
    }

    //微信支付
    @ReactMethod
    public void wxPay(ReadableMap ob) {
        // wxAppBody must be present; each lowercase key is copied into the matching PayReq field.
        ReadableMap wxAppBody = ob.getMap("wxAppBody");
        PayReq req = new PayReq();
        req.appId         = wxAppBody.getString("appid");
        req.partnerId     = wxAppBody.getString("partnerid");
        req.prepayId      = wxAppBody.getString("prepayid");
        req.packageValue  = wxAppBody.getString("package");
        req.nonceStr      = wxAppBody.getString("noncestr");
        req.timeStamp     = wxAppBody.getString("timestamp");
        req.sign          = wxAppBody.getString("sign");

        // sendReq only hands the request over, and the payment outcome does not come back through
        // this method.
        WXSingleton.getInstance().api.sendReq(req);
    }

    //支付宝支付
    @ReactMethod
    public void zfbPay(ReadableMap ob) {
        // A Handler built without a Looper binds to the calling thread's looper, so the payment
        // result is handled back on the thread that called zfbPay.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SDK_PAY_FLAG: {
                        // msg.obj is the map that payV2 returned. A status such as 4000 matches
                        // neither branch below, so errCode stays -2.
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        int errCode = -2; // 默认支付失败
                        if (TextUtils.equals(resultStatus, "9000")) {
                            errCode = 0; // 支付成功
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            errCode = -1; // 用户取消支付
                        }
                        WritableMap payload = Arguments.createMap();
                        payload.putInt("errCode", errCode);

                        // The event is sent through WXSingleton's context, not the reactContext
                        // field of this module.
                        sendEvent(WXSingleton.getInstance().reactContext, "wx_pay_result", payload);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // body carries the order string that is passed unchanged to payV2.
        final String orderInfo = ob.getString("body");   // 订单信息

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask needs the current activity to show its payment screen.
                PayTask alipay = new PayTask(reactContext.getCurrentActivity());
                // payV2 blocks until the user finishes or cancels, which is why it runs on its own
                // thread.
                Map<String, String> result = alipay.payV2(orderInfo,true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Emits on RCTDeviceEventEmitter, where JavaScript receives it through a DeviceEventEmitter
     * listener on the same event name.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
