package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

import java.util.List;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code MyBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    private Config cfg;

    public GcmIntentService() {
        super("GcmIntentService");
        cfg = Config.getConfig();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        Config.prBundle(extras);

        // Only a non-empty bundle triggers anything; an empty one skips straight to the wake lock
        // release.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
	    String pushType=extras.getString("pushType");

            // The bundle is stored in Config before the refresh thread starts; HwkAty clears it
            // once that screen opens.
            cfg.setPushMsgBundle(extras);
		// The new-item count is fetched on its own thread, so onHandleIntent does not wait for it
		// before releasing the wake lock.
		MsgRunnable r =new MsgRunnable();
		r.setPushType(pushType);
                Thread popThread = new Thread(r);
		popThread.start();

            // The count refresh above runs for every message type; only MESSAGE_TYPE_MESSAGE goes
            // on to post a notification.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.d(toString(), "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.d(toString(), "Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        MyBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    @SuppressLint("NewApi")
	private void sendNotification(Bundle extras) {
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
	// An unset "notification_receive" preference counts as on, so new installs get notifications.
	if(sp.getBoolean("notification_receive", true) ){
	  mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
	  boolean isRunning=false;
	  // Must match the channel created below on API 26 and later, or the notification is not shown
	  // there.
	  String channelId = "2002";
	  ActivityManager activityManager = (ActivityManager)getSystemService(
                          Context.ACTIVITY_SERVICE);
	  List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
	  // isRunning is true only if the app's process is listed in the foreground, so with a screen
	  // shown (this service runs in that process too). A running app opens the module screen for
	  // pushType; otherwise the tap opens MainActivity.
	  for(int j = 0; j < procInfos.size(); j++)
	  {
		  if(procInfos.get(j).processName.equals("hk.dorlatra.parent.skhhcw")
				  && procInfos.get(j).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
		  {
		      Log.d(toString(),"isRunning is true");
		      isRunning=true;
		      break; //跳出循环，节省资源
		  }
	  }
	  Intent i ;
		if(isRunning){
		  // pushType codes: "2" notices, "3" homework, "4" leave, "6" attendance, anything else
		  // messages. MsgRunnable counts "6" under messages.
		  if ("2".equals(extras.getString("pushType"))) {
			 i = new Intent(this, NtcAty.class);
		  } else if ("3".equals(extras.getString("pushType"))) {
			 i = new Intent(this, HwkAty.class);
		  } else if ("4".equals(extras.getString("pushType"))) {
			 i = new Intent(this, LveAty.class);
		  } else if ("6".equals(extras.getString("pushType"))) {
			 i = new Intent(this, AttAty.class);
		  } else {
			 i = new Intent(this, MsgAty.class);
		  }
		}else{
		  i = new Intent(this, MainActivity.class);
		}
	  i.putExtra("pushNotification", true);
	  i.putExtras(extras);
	  // FLAG_ONE_SHOT lets this PendingIntent fire only once.
	  PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i,  PendingIntent.FLAG_ONE_SHOT);
	  NotificationCompat.Builder builder=new NotificationCompat.Builder(this,channelId);
	  builder.setSmallIcon(R.drawable.ic_notification2)
		.setContentTitle("SchoolApp")
		.setContentText(extras.getString("pushMsg", "New message arrived"))
		.setContentIntent(contentIntent);
	Notification notification = builder.build();
	if (sp.getBoolean("notification_sound", true)){
		Log.d(toString(),"notification_pref sound is true");
		notification.defaults |= Notification.DEFAULT_SOUND;
	}
	if (sp.getBoolean("notification_receive", true)){ 
		Log.d(toString(),"notification_pref vibrate is true");
		notification.defaults |= Notification.DEFAULT_VIBRATE;
	}
	Log.d(toString(),Build.VERSION.SDK_INT+" == "+ Build.VERSION_CODES.O);
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		Log.d(toString(),"create channel");
		NotificationChannel channel=new NotificationChannel(channelId,"SchoolApp",NotificationManager.IMPORTANCE_DEFAULT);
		// Creating a channel whose id already exists does not reset the settings the user chose
		// for it.
		mNotificationManager.createNotificationChannel(channel);
	}
	notification.flags |= Notification.FLAG_AUTO_CANCEL; 
	// The id is the same for every push, so a new notification replaces the previous one.
	mNotificationManager.notify(Config.GCM_NOTIFICATION_ID, notification);
	return;
	}
	Log.d(toString(),"notification_receive is false");
    }
    /**
     * Refreshes the new-item count for the module named by pushType; the result is kept only in
     * cnt.
     */
    class MsgRunnable implements Runnable {
	 int cnt=0;
	 String pushType;
	 public MsgRunnable(){}
	 public void setPushType(String t){
		pushType=t;
		} 
	 @Override
         public void run() {
            if ("2".equals(pushType)) {
               cnt=cfg.getNtcMgr().getNew();
            } else if ("3".equals(pushType)) {
               cnt=cfg.getHwkMgr().getNew();
            } else if ("4".equals(pushType)) {
               cnt=cfg.getLveMgr().getNew();
            }else {
               cnt=cfg.getMsgMgr().getNew();
            }
	}
    }
}
