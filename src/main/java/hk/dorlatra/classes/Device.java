/*
 * Holds this install's identity (ANDROID_ID and the app versionCode) and its push registration id,
 * which it restores from and saves to Config.settings. Tokens arrive either from XGPush through
 * registerQQ or from GCM through registerInBackground. Both routes go through setRegistrationId,
 * which saves and reports the id only when it changes. loginTrack and replace post device details
 * through AppHttpClient and return the server's reply. The constructor reads Config.settings, so
 * Config.init must have run first.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Device {

	public static final String EXTRA_MESSAGE = "message";
    private GoogleCloudMessaging gcm;
	private Context ctx;
	private Config cfg;
    /**
     * Sent as "id" by replace; it stays empty unless setReplaceDeviceId was called.
     */
    private String replaceDeviceId="";
	private String registrationId="";
	private String deviceId="";
    private String signupCode="";
    /**
     * Stays empty if the package lookup fails.
     */
    private String versionCode="";
    private String phoneNumber="";
    private String deviceType="Android";
    /**
     * Set on the first id change and never cleared, so every later sendRegistrationIdToBackend
     * call on this instance posts again.
     */
    private boolean registrationIdChanged=false;
    private boolean registrationIdSent=false;
    private TelephonyManager tm;


	public Device(Context context){
		ctx=context;
		cfg=Config.getConfig();

		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // ANDROID_ID identifies the device in every backend post from this class.
        deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.d(Config.LOG_TAG,"Device init deviceId: "+deviceId + " ANDROID_ID="+Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pinfo.versionCode+"";
        }catch (PackageManager.NameNotFoundException e){
            Log.d(Config.LOG_TAG,"NameNotFoundException: ");
            e.printStackTrace();
        }



		gcm = GoogleCloudMessaging.getInstance(ctx);
		// Restoring the saved id lets setRegistrationId skip tokens that match what was already
		// stored and reported.
		registrationId = Config.settings.getString("registrationId", "");
		if (registrationId.equals("")) {
			Log.d(Config.LOG_TAG, "registrationId is empty ");
		} else {
			Log.d(Config.LOG_TAG, "registrationId is " + registrationId);
		}
	}

    public String getDeviceId(){
        return deviceId;
    }
    public String getDeviceType(){
        return deviceType;
    }
    // ------------------------------------------------------------
    //  tencent
    // -------------------------------------------------------------

    public void registerQQ() {
        Log.d(Config.LOG_TAG, " 注册 registerQQ");

        // 注册方法1: - 自定义推送消息通知注册
        XGPushManager.registerPush(ctx, new XGIOperateCallback() {
           @Override
            public void onSuccess(Object data, int flag) {
                Log.d(Config.LOG_TAG, " 注册 registerQQ token: "+data.toString());
                setRegistrationId(data.toString());
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d(Config.LOG_TAG, " 注册失败，错误码：" + errCode
                    + ",错误信息：" + msg);
            }
        });

        String token = XGPushConfig.getToken(ctx);
        // An empty cached token is skipped, leaving the callback to supply it.
        if(!token.equals("")){
            Log.d(Config.LOG_TAG, " 注册 XGPushConfig token: "+token);
            setRegistrationId(token);
        }

    }





    // ------------------------------------------------------------
	public void registerInBackground() {
		Log.d(Config.LOG_TAG, " 注册 google");
		new RegTokenTask().execute(null, null, null);
	}

	/**
	 * doInBackground registers with Config.GCM_SENDER_ID and passes the id to setRegistrationId,
	 * so the backend post also runs on the worker thread. The returned msg is always empty, so
	 * onPostExecute logs an empty string.
	 */
	private class RegTokenTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			
			Log.d(Config.LOG_TAG, "registerInBackground start ");
			String msg = "";
			try {
                if(gcm==null)
				    gcm = GoogleCloudMessaging.getInstance(ctx);
				String rid = gcm.register(Config.GCM_SENDER_ID);
				setRegistrationId(rid);
			} catch (IOException ex) {
				Log.d(Config.LOG_TAG, "Error :" + ex.getMessage());
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			Log.d(Config.LOG_TAG, msg);
		}
	}
	
	/**
	 * Does nothing for an unchanged id. Otherwise it saves the id with commit, a synchronous
	 * write, then posts it on the caller's thread.
	 */
	public void setRegistrationId(String rid) {
		if (!registrationId.equals(rid)) {
			registrationIdChanged = true;
			registrationId = rid;
			Config.settings.edit().putString("registrationId", registrationId).commit();
			sendRegistrationIdToBackend();
		}
	}
	
	/**
	 * Posts deviceId, registrationId and deviceType to "device/updateRegistrationId", but only
	 * after this instance has seen an id change.
	 */
	public void sendRegistrationIdToBackend() {
		if (registrationIdChanged) {
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("deviceId", deviceId));
			nvps.add(new BasicNameValuePair("registrationId", registrationId));
			nvps.add(new BasicNameValuePair("deviceType", deviceType));
			String ret = httpClient.doPost("device/updateRegistrationId", nvps);
			Log.d(Config.LOG_TAG, "sendRegistrationIdToBackend registrationId=" + registrationId + " deviceId="+deviceId + " ret="+ret);
		}
	}
	
	public void setDeviceType(String s){
		deviceType = s;
	}

    public void setSignupCode(String s){
        signupCode=s;
    }
    /**
     * Reports a login with the version code, signup code, device id and type, model, OS release
     * and current registration id; returns doPost's reply.
     */
    public String loginTrack(){
        AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("versionCode", versionCode));
        nvps.add(new BasicNameValuePair("signupCode", signupCode));
        nvps.add(new BasicNameValuePair("deviceId", deviceId));
        nvps.add(new BasicNameValuePair("deviceType", deviceType));
        nvps.add(new BasicNameValuePair("model", Build.MODEL));
        nvps.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
        nvps.add(new BasicNameValuePair("registrationId", registrationId));
        return httpClient.doPost("device/loginTrack",nvps);
    }

	// 更換新機
    public String replace(){
        AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("id", replaceDeviceId));
        nvps.add(new BasicNameValuePair("versionCode", versionCode));
        nvps.add(new BasicNameValuePair("signupCode", signupCode));
        nvps.add(new BasicNameValuePair("deviceId", deviceId));
        nvps.add(new BasicNameValuePair("deviceType", deviceType));
        nvps.add(new BasicNameValuePair("model", Build.MODEL));
        nvps.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
        nvps.add(new BasicNameValuePair("registrationId", registrationId));
        return httpClient.doPost("device/replace",nvps);
    }
    public void setReplaceDeviceId(String id){
        replaceDeviceId=id;
    }

}
