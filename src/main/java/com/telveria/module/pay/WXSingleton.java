package com.telveria.module.pay;

import com.facebook.react.bridge.ReactApplicationContext;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Holds the registered WeChat api and the context that payment results are sent through.
 */
public class WXSingleton {
    private final static WXSingleton single = new WXSingleton();
    public IWXAPI api;
    public ReactApplicationContext reactContext;

    private WXSingleton() {}

    public static WXSingleton getInstance() {
        return single;
    }

    public void registerWXApp(ReactApplicationContext context, String appId) {
        reactContext = context;
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }
}
