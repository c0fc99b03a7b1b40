// Stand-in for the WeChat Pay SDK (a billing service, not rebuilt here): only the members this
// project calls; no request is ever paid.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
