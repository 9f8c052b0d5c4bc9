// Stand-in for Tencent XG push's manager, which no registry serves: registerPush hands out a
// token that stays the same for this install and calls back onSuccess on its own thread, as XG
// does; XGPushConfig.getToken answers it once the callback has run.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("xg-stand-in", Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        final SharedPreferences prefs = prefs(context);
        new Thread(new Runnable() {
            public void run() {
                String token = prefs.getString("token", "");
                if (token.equals(""))
                    token = "xg-" + UUID.randomUUID();
                callback.onSuccess(token, 0);
                prefs.edit().putString("token", token).commit();
            }
        }).start();
    }
}
