/*
 * Receives push broadcasts and hands them to GcmIntentService. It first initialises the shared
 * Config with the context. It then redirects the same intent to the service through
 * startWakefulService, which keeps the device awake while the service starts.
 */
package hk.dorlatra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import hk.dorlatra.classes.Config;

public class MyBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
		Log.d("schoolapp-log", "MyBroadcastReceiver onReceive=" + intent);
		Config cfg = Config.getConfig();
		// Config is set up here because the receiver may run before any activity has initialised
		// it.
		cfg.init(context);
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
        // Marks the broadcast as handled for ordered delivery.
        setResultCode(Activity.RESULT_OK);
    }
}
