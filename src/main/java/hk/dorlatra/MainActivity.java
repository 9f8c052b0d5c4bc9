/*
 * Decides the app's first screen from the user's registration state and the server's replies. A
 * guest goes to signup. A registered device with network registers for push and runs a device
 * login track on a worker thread. A code-1 reply goes through deviceLoginTrackHandler's version
 * check to InitRunnable, whose user/init7 reply reaches msgHandler; code 2 opens the
 * replace-device screen; anything else shows home at once. showHome adds HomeFragment and, when
 * extras exist, goNext opens the module screen named by the push message's pushType. Worker
 * threads hand results to the main thread through the Handler fields, which must run in that
 * order.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.classes.StudentMgr;
import hk.dorlatra.classes.UserMgr;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main class which is a sub class of {@link Activity}. If it is called by MyBroadcastReceiver, the content of the
 * push message will be set in extras. This class checks the status of device with server and will do either one of the
 * following action base on the status :
 * <ol>
 * <li>ask user to input registration code, if the device is not registed ;</li>
 * <li>ask user to choose one action(replace/cancel), if there is no empty slot available to register the device ;</li>
 * <li>show a dialog with text message if due to some reason the current device is not allowed to use the service ;</li>
 * <li>go to {@link MsgAty} for showing the list of messages, if there isn't push message or display next fragment base on
 * push message type ;
 * </ol>
 *
 */

public class MainActivity extends SchoolAppAty {
    /**
     * Holds the HomeFragment added by showHome; it is assigned only when the container had no
     * fragment yet.
     */
    private HomeFragment firstFragment;
    public static AppHttpClient httpClient;
    private UserMgr userManager;
    /**
     * Request code for SignupCodeActivity; a RESULT_OK reply resets isPopulated and runs init
     * again.
     */
    private final int signupCodeReqCode = 1;
    /**
     * Request code for SignupReplaceActivity, which DeviceLoginTrackRunnable starts when the
     * server replies with code 2.
     */
    private final int showReplaceReqCode = 3;
    /**
     * Being static, the flag outlives this activity instance, so a later onCreate for a registered
     * user finds 1 and init goes straight to showHome without registering or tracking again.
     */
    private static int isPopulated = 0; // 1 once the home screen has been populated
    /**
     * Stays true only when onCreate found a guest user; msgHandler then shows home without looking
     * for a userMsg.
     */
    private boolean newInstall = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, pairing one registration with one
     * removal per instance.
     */
    private MyBroadcastReceiver mMyReceiver;

    ArrayAdapter<String> adapter;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadPrefLanguage();
        
        Log.d("schoolapp-log","MainActivity onCreate");

        // A push bundle held in Config takes precedence over the launching intent's extras, so
        // goNext routes by the pushed pushType however this activity was started.
        if (cfg.getPushMsgBundle() != null) {
            extras = cfg.getPushMsgBundle();
            Log.d(toString() , "cfg.getPushMsgBundle() != null");
        } else {
            extras = getIntent().getExtras();
        }
        
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        // check if device is registed
        // if not reg, tell user and start signup activity
        userManager = cfg.getUserMgr();
        // For a guest with no network only a toast is shown: no fragment is added and signup is
        // not started.
        if (userManager.isGuest()) {
            Log.d("schoolapp-log","userProfile is empty, starting signup activity");
            if(!isNetworkAvailable()){
                Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.setClass(this, SignupCodeActivity.class);
                startActivityForResult(intent, signupCodeReqCode);
            }
        } else {
            // Marks an existing user, so msgHandler will check the server's userMsg before showing
            // home.
            newInstall = false;

            // Offline, a registered user still gets the home fragment, but init is skipped, so
            // neither registration nor the login track runs.
            if(!isNetworkAvailable()){
                Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
                showHome();
            } else {
                init();
            }
        }
        
        // The receiver is registered for the push receive action for as long as this activity
        // exists.
        IntentFilter itFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        mMyReceiver = new MyBroadcastReceiver();
        registerReceiver(mMyReceiver, itFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mMyReceiver);
        super.onDestroy();
    }
    

    @Override
    public void onBackPressed() {
        Log.d("schoolapp-log","MainActivity onBackPressed finish");
        finish();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status, even one the user could
     * resolve, makes init take the registerQQ path.
     */
    public boolean checkPlayServices() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.d("schoolapp-log", "This device is not supported Google Play Service.");
            return false;
        }
        return true;

    }

    /**
     * Called only from showHome after its null check, so extras is non-null here.
     */
    @SuppressLint("NewApi")
    private void goNext() {

        // cancel the push notification before starting the next activity,
        // otherwise it stays there
        if (!extras.getString("pushMsg", "none").equals("none")) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(Config.GCM_NOTIFICATION_ID);
        }

        // Without a pushType key nothing is started and the home fragment stays on screen. Values
        // 2, 3, 4 and 6 open their module screens; any other value, for example "1" or "5", opens
        // MsgAty.
        if (extras.containsKey("pushType")) {
            Intent intent = new Intent();
            if (extras.getString("pushType").equals("2")) { // show ntcAty
                intent = new Intent(this, NtcAty.class);
            } else if (extras.getString("pushType").equals("3")) { // show hwkAty
                intent = new Intent(this, HwkAty.class);
            } else if (extras.getString("pushType").equals("4")) { // show lveAty
                intent = new Intent(this, LveAty.class);
            } else if (extras.getString("pushType").equals("6")) { // show attAty
                intent = new Intent(this, AttAty.class);
            } else { // otherwise go to msgAty
                intent = new Intent(this, MsgAty.class);
            }
            startActivity(intent);
        }
    }

    /**
     * Registration and the login track run only while isPopulated is 0; msgHandler sets it to 1,
     * and onActivityResult puts it back to 0 before calling init after a successful signup.
     */
    private void init() {

        if (isPopulated == 0) { 
            if (checkPlayServices()) {
                // Push registration goes through Play services when available; otherwise the
                // device type is set first and registerQQ is used.
                cfg.getDevice().registerInBackground();
            } else {
                cfg.getDevice().setDeviceType("Android QQ");
                cfg.getDevice().registerQQ();
            }

            // The dialog opened here is closed by deviceLoginTrackHandler, or by
            // DeviceLoginTrackRunnable on an unknown code or an exception; on code 2 it stays open
            // until msgHandler closes it after a replace.
            showProgressDialog();
            new Thread(new DeviceLoginTrackRunnable()).start();
            
        } else {
            showHome();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(toString(), "MainActivity onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Every cancelled result except the Play services request finishes this activity.
        switch (requestCode) {
            case signupCodeReqCode:
                if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(toString(), "MainActivity onActivityResult quit signupCodeReqCode");
                    finish();
                } else if (resultCode == Activity.RESULT_OK) {
                    // Resetting the static flag makes init re-register and re-run the login track
                    // for the newly signed-up user instead of jumping to showHome.
                    isPopulated = 0;
                    init();
                }
                break;
            case showReplaceReqCode:
                if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(toString(), "MainActivity onActivityResult quit showReplaceReqCode");
                    finish();
                } else if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, getString(R.string.replaceSuccess), Toast.LENGTH_LONG).show();
                    // After a replace, the login track and version check are not repeated;
                    // InitRunnable runs directly and msgHandler closes the dialog left open for
                    // code 2.
                    new Thread(new InitRunnable()).start();
                }
                break;
            // The Play services resolution result is ignored and nothing is retried.
            case Config.PLAY_SERVICES_RESOLUTION_REQUEST:

                break;
            default:
                if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(toString(), "MainActivity onActivityResult quit default");
                    finish();
                } else if (resultCode == Activity.RESULT_OK) {
                    isPopulated = 0; // wont know how Main be create but still
                                     // reset the setting.
                    init();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = new Intent();

        switch (item.getItemId()) {
            case R.id.action_student:
                intent.setClass(this, StudentActivity.class);
                break;

            case R.id.action_settings:
                // SettingActivity serves API levels below 11, SettingAty level 11 and above.
                if (Build.VERSION.SDK_INT < 11) {
                    // show old version settings here
                    intent.setClass(this, SettingActivity.class);
                } else {
                    // show new API 11 settings here
                    intent.setClass(this, SettingAty.class);
                }
                break;
        }
        startActivity(intent);
        return true;

    }

    @SuppressLint("NewApi")
    private void showHome() {
        Log.d(toString(), "MainActivity showHome ");
        // The fragment is added only while the activity is not finishing and has none restored from
        // before a recreation. goNext still runs either way.
        if (!isFinishing() && getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            firstFragment = new HomeFragment();
            // The fragment gets the launching intent's extras, not the extras field, so a push
            // bundle taken from Config is not passed to it.
            firstFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, firstFragment).commit();
        }

        if (extras != null) {
            goNext();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates without attaching to the container, leaving attachment to the fragment
            // manager.
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }

    /**
     * Handles the login track's code-1 reply on the main thread. Config.currentVersion, set by
     * DeviceLoginTrackRunnable just before posting, is JSON with versionCode, description and
     * level; a versionCode above the installed one shows a non-cancelable update dialog, otherwise
     * InitRunnable starts at once.
     */
    Handler deviceLoginTrackHandler = new Handler() {

        public void handleMessage(Message msg) {

            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                JSONObject json = new JSONObject(Config.currentVersion);
                if(json.getInt("versionCode") > pinfo.versionCode){
                    Log.d(toString() , "current version=" + pinfo.versionCode + " found new version=" + json.getInt("versionCode"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.new_version_available).setMessage(json.getString("description")).setCancelable(false)
                            .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                  Intent intent = new Intent(Intent.ACTION_VIEW);
                                  intent.setData(Uri.parse("market://details?id=com.example.schoolapp"));
                                  startActivity(intent);
                              }
                              
                            });
                    // Only level 1 adds Cancel, which carries on with InitRunnable; at any other
                    // level Install is the only button. For example, installed 5 against server 6
                    // at level 2 leaves the user at the dialog with no way to continue.
                    if(json.getInt("level") == 1) {
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                 dialog.cancel();
                                 new Thread(new InitRunnable()).start();
                            }
                        });
                    }
                    AlertDialog alert = builder.create();
                    alert.show(); 
                } else {
                    new Thread(new InitRunnable()).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The progress dialog closes as soon as this message is handled, whether or not the
            // update dialog is showing.
            closeProgressDialog();

        }
    };  

    /**
     * Receives GoNextRunnable's bundle; a positive changeStudent warns that the default student
     * was switched before MsgAty opens. The cnt value in the bundle is not read here.
     */
    Handler GoNextHandler = new Handler() { // handle the message and start
                                            // activity

        public void handleMessage(Message msg) {
            if (msg.getData().getInt("changeStudent") > 0) {
                Toast.makeText(MainActivity.this, cfg.getStr(R.string.newMessageChangeStudent), Toast.LENGTH_LONG)
                        .show();
            }
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, MsgAty.class);
            startActivity(intent);
        }
    };

    /**
     * Last step of the startup chain: closes the progress dialog and sets isPopulated so later
     * init calls go straight to showHome.
     */
    Handler msgHandler = new Handler() {

        public void handleMessage(Message msg) {
            closeProgressDialog();
            isPopulated = 1;
            // A new install shows home directly. An existing user first gets the server's userMsg,
            // present only when InitRunnable saw userStatus 0; showHome still runs, so the home
            // fragment sits behind the dialog.
            if (newInstall) {
                showHome();
            } else { // existing user
                String userMsg = msg.getData().getString("userMsg");
                if (userMsg != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(userMsg);
                    builder.setTitle("Information");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                showHome();
            }
        }
    };

    /**
     * Posts the last-updated values of messages and notices to user/init7 and turns the JSON reply
     * into either a blocked-user message or student records.
     */
    class InitRunnable implements Runnable {

        public void run() {

            String ret;

            StudentMgr stuManager = cfg.getStudentMgr();
            MsgMgr msgMgr = cfg.getMsgMgr();

            AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            // Appending "" turns the updated values into strings for the form parameters.
            nvps.add(new BasicNameValuePair("msgUpdated", msgMgr.getUpdated() + ""));
            nvps.add(new BasicNameValuePair("ntcUpdated", cfg.getNtcMgr().getUpdated() + ""));

            ret = httpClient.doPost("user/init7", nvps);

            Message msg = new Message();

            try {

                JSONObject json = new JSONObject(ret);
                // userStatus 0 stores status 0, which ModuleAty.onRefresh checks before
                // refreshing, and passes userMsg on. Any other status adds each entry of the
                // students array, each tagged with the reply's updated value.
                if (json.getInt("userStatus") == 0) {
                    userManager.updateStatus(0);
                    Bundle bundle = new Bundle();
                    bundle.putString("userMsg", json.getString("userMsg"));
                    msg.setData(bundle);
                } else {
                    JSONArray students = new JSONArray(json.getString("students"));
                    for (int i = 0; i < students.length(); i++) {
                        stuManager.addStudent(students.getJSONObject(i), json.getInt("updated"));
                    }
                }
            } catch (Exception e) {
                Log.d(toString(), "MainActivity user/init failed");
                e.printStackTrace();
            }
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Compares the student of the last stored message with the current default student and
     * switches the default when they differ, so MsgAty opens on that student's messages.
     */
    class GoNextRunnable implements Runnable {

        public void run() {

            Message msg = new Message();
            int cnt = cfg.getMsgMgr().getNew();
            int changeStudent = 0;

            HashMap<String, String> map = cfg.getMsgMgr().getLastMessage();

            Bundle bundle = new Bundle();
            bundle.putInt("cnt", cnt);
            if (!map.get("studentId").equals(cfg.getStudentMgr().getStudentId())) {
                Log.d("schoolapp-log","getLastMessage=" + map);
                Log.d("schoolapp-log","GoNextRunnable going to switch default Student");
                cfg.getStudentMgr().setDefaultStudentById(map.get("studentId"));
                changeStudent = 1;
            }
            bundle.putInt("changeStudent", changeStudent);
            msg.setData(bundle);

            GoNextHandler.sendMessage(msg);

        }
    }
    
    /**
     * Runs loginTrack off the main thread and routes by the reply's code; currentVersion goes into
     * the static Config field before deviceLoginTrackHandler reads it.
     */
    class DeviceLoginTrackRunnable  implements Runnable {
        
        public void run() {
            Log.d("schoolapp-log","MainActivity DeviceLoginTrackRunnable");

            Message trackMsg = new Message();
            
            try {
                String ret = cfg.getDevice().loginTrack();
                JSONObject json = new JSONObject(ret);
                
                Config.currentVersion = json.getString("currentVersion");
                int code = json.getInt("code");
                // The msg value is read and dropped; a reply without it throws and ends in the
                // catch below, which shows home.
                json.getString("msg");
                if(code == 1) { // go 
                    // Code 1 continues to the version check, and code 2 asks the user to replace a
                    // registered device. Any other code shows home as a failure does.
                    deviceLoginTrackHandler.sendMessage(trackMsg);
                } else if(code == 2) { // show choice
                    Log.d("schoolapp-log","no more device allow, going to show choice  ");
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, SignupReplaceActivity.class);
                    Bundle bundle = new Bundle();
                    // SignupReplaceActivity receives the whole raw reply under "ret".
                    bundle.putString("ret", ret);
                    intent.putExtras(bundle);

                    startActivityForResult(intent,showReplaceReqCode);
                } else {
                    closeProgressDialog();
                    showHome();
                }
                
                
            }  catch (Exception e) {
                Log.d(toString() , "DeviceLoginTrackRunnable Exception");
                e.printStackTrace();
                closeProgressDialog();
                showHome();
            }
            
        }
    }

}
