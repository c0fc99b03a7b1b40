// Stand-in for the privacy-proxy library (not served by the registries here): only the member
// this project calls, handed on to the PackageManager.
package com.yl.lib.privacy_proxy;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PrivacyProxyCall {
    public static class Proxy {
        public static List<ResolveInfo> queryIntentActivities(PackageManager manager, Intent intent, int flags) {
            return manager.queryIntentActivities(intent, flags);
        }
    }
}
