// Stand-in for Tencent XG push's config, which no registry serves: the token that
// XGPushManager.registerPush handed out, "" before it.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    public static String getToken(Context context) {
        return XGPushManager.prefs(context).getString("token", "");
    }
}
