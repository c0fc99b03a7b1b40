// Stand-in for the WeChat Pay SDK (a billing service, not rebuilt here): only the members this
// project calls; no request is ever paid.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
