// Stand-in for the WeChat Pay SDK (a billing service, not rebuilt here): only the members this
// project calls; no request is ever paid.
// The api keeps the requests it was handed, where a test reads them.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static class StandInApi implements IWXAPI {
        public final List<BaseReq> sentRequests = new ArrayList<>();
        public String registeredAppId;

        @Override
        public boolean registerApp(String appId) {
            registeredAppId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            sentRequests.add(req);
            return registeredAppId != null;
        }
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi();
    }
}
