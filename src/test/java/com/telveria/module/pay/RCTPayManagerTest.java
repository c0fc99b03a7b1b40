/*
 * Checks the payment bridge module. A WeChat order map must reach the registered WeChat API as a
 * PayReq with every field copied. Alipay result statuses must come back to JS as errCode values in
 * wx_pay_result events. Each test gets a fresh JSBridge and module from setUp, and tearDown closes
 * the bridge.
 */
package com.telveria.module.pay;

import static org.junit.Assert.assertEquals;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.telveria.JSBridge;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RCTPayManagerTest {
    private JSBridge js;
    private RCTPayManager pay;

    @Before
    public void setUp() {
        js = new JSBridge();
        pay = js.module(RCTPayManager.class);
    }

    @After
    public void tearDown() {
        js.close();
    }

    @Test
    public void wxPayHandsEachFieldToTheRegisteredApi() {
        // The order fields sit under wxAppBody, and the timestamp is passed as a string and
        // expected unchanged in the request.
        js.call(() -> pay.wxPay(JavaOnlyMap.of("wxAppBody", JavaOnlyMap.of("appid", "wx1", "partnerid", "p2", "prepayid", "pp3",
                "package", "Sign=WXPay", "noncestr", "n4", "timestamp", "1700000000", "sign", "s5"))));
        // The api held by WXSingleton keeps the app id it was registered with and each request
        // sent through it, and the PayReq is the first of these.
        WXAPIFactory.StandInApi api = (WXAPIFactory.StandInApi) WXSingleton.getInstance().api;
        PayReq req = (PayReq) api.sentRequests.get(0);
        // The registered id is the module's own app id, not the order's appid of wx1.
        assertEquals("YOUR_WX_APP_ID", api.registeredAppId);
        assertEquals("wx1", req.appId);
        assertEquals("p2", req.partnerId);
        assertEquals("pp3", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("n4", req.nonceStr);
        assertEquals("1700000000", req.timeStamp);
        assertEquals("s5", req.sign);
    }

    @Test
    public void alipayResultsBecomeErrCodes() {
        // Each event is awaited before the next order is placed, so the errCodes arrive in order:
        // 9000 gives 0 and 6001 gives -1.
        PayTask.setNextResultStatus("9000");
        js.call(() -> pay.zfbPay(JavaOnlyMap.of("body", "order=1")));
        JSBridge.await(() -> js.events("wx_pay_result").size() == 1);
        PayTask.setNextResultStatus("6001");
        js.call(() -> pay.zfbPay(JavaOnlyMap.of("body", "order=2")));
        JSBridge.await(() -> js.events("wx_pay_result").size() == 2);
        // No status is primed for the third order, and the test expects errCode -2 for it.
        js.call(() -> pay.zfbPay(JavaOnlyMap.of("body", "order=3")));
        JSBridge.await(() -> js.events("wx_pay_result").size() == 3);
        List<ReactContext.JSEvent> results = js.events("wx_pay_result");
        assertEquals(0.0, ((JavaOnlyMap) results.get(0).data).getDouble("errCode"), 0);
        assertEquals(-1.0, ((JavaOnlyMap) results.get(1).data).getDouble("errCode"), 0);
        assertEquals(-2.0, ((JavaOnlyMap) results.get(2).data).getDouble("errCode"), 0);
    }
}
