/*
 * Holds app-wide state as static fields: the current context, the loaded properties, the shared
 * preferences and the external storage directory. It also keeps one eager instance that creates
 * each manager object on first request and caches it. `init` must run before `settings`,
 * `properties` or `appDir` are used, since they stay null until then. The download helpers build a
 * target file under `appDir`, reject paths that resolve outside the target directory, and fetch on
 * a new thread. The rest are small helpers for resources, bundles, JSON, bitmaps and padding.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import hk.dorlatra.parent.skhhcw.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/* Config
 * 
 *   應用程式的變數
 *   (system) Application scope
*/

public class Config {
    /**
     * Tag shared by the log calls in both Config and Device.
     */
    final public static  String LOG_TAG = "schoolapp-log";

    /**
     * Name of the private SharedPreferences file opened in init; Device stores its
     * "registrationId" key there.
     */
    final public static String SHARE_TAG="SchoolAppSettings";
    /**
     * Folder name under the public external storage directory; appDir and appBgFilename are built
     * from it.
     */
    final public static String  APP_NAME="SchoolApp";

    /**
     * Set by init with a trailing slash, so callers append a relative dir directly, e.g. appDir +
     * "img/".
     */
    public static String appDir;
    public static  String appBgFilename;
    public static SharedPreferences settings;

    /**
     * Replaced on every init call, even after the first; managers created later get the new
     * context, while cached ones keep the one they were built with.
     */
    public static Context ctx;
    private static Config cfg = new Config();
    public static Properties properties;
    /**
     * Filled only during the first init; getMeta reads its metaData, so it needs that lookup to
     * have succeeded.
     */
    private ApplicationInfo meta;
    private HwkMgr hwkMgr=null;
    private AttMgr attMgr=null;
    private MsgMgr msgMgr=null;
    private NtcMgr ntcMgr=null;
    private UserMgr userMgr=null;
    private StudentMgr stuMgr=null;
    private SchoolMgr schoolMgr=null;
    private LveMgr lveMgr=null;
    private CalMgr calMgr=null;
    private HwkReply hwkReply=null;
    private Device dvc=null;
    /**
     * Guards the one-time part of init; it is set last in that block.
     */
    public static boolean initialized=false;
    private Bundle pushMsgBundle;
    /**
     * screenW and screenH start at 0 and nothing in this class assigns them.
     */
    static public int screenW=0;
    static public int screenH=0;
    public static String currentVersion="0";

    public static final int showStudentReqCode=2;

    private Config() {
    }

    public static Config getConfig() {
        return cfg;
    }

    public static void download(String link, String dir) {
        File path = new File(Config.appDir + dir);
        Log.d(LOG_TAG,"download path: " +path.toString());
        path.mkdirs();
        String[] tmp = link.split("/");

        // split drops trailing empty strings, so a link ending in "/" takes the segment before it
        // as the name; a name like ".." is caught by the check below.
        File file = new File(path, tmp[tmp.length-1]);
        if(!isInsideDir(path, file)) {
            Log.d(LOG_TAG,"stop download, file outside download path: " +link);
            return;
        }
        if(!file.exists()) {
            Log.d(LOG_TAG,"start download link=" +link +" to "+dir);
            Thread thread = new Thread(new DownloadRunnable(link, file));
            thread.start();
        } else {
            Log.d(LOG_TAG,"stop download file.exists: " +file.toString());
        }
    }

    // Assignment attments
    public static void downloadAtt(String link,String dir,String filename){
        File path = new File(Config.appDir + dir);
        path.mkdirs();
        String[] tmp = link.split("/");
        File file = new File(path, filename);
        if(!isInsideDir(path, file)) {
            Log.d(LOG_TAG,"stop download, file outside download path: " +filename);
            return;
        }

        if(!file.exists()) {
            Log.d(LOG_TAG,"start download link=" +link +" to "+dir);
            Thread thread = new Thread(new DownloadRunnable(link, file));
            thread.start();
        }

    }


    /**
     * Compares canonical paths, which resolve ".." and symlinks. Appending the separator keeps a
     * sibling such as ".../img2/x" from matching base ".../img". If canonicalisation fails, the
     * answer is false and the download is skipped.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if(!base.endsWith(File.separator))
                base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Fetches the whole response into memory with getImage, then writes it to the destination file
     * in one go.
     */
    static class DownloadRunnable implements Runnable {
        String link;
        File file;

        public DownloadRunnable(String url, File destination) {
            link = url;
            file = destination;
        }

        public void run() {
            OutputStream os = null;
            try {
                // Opening the stream creates or truncates the file before the fetch, which is why
                // the catch below deletes it when anything fails.
                os = new FileOutputStream(file);

                // On a non-200 response getImage returns null, and writing null throws; that lands
                // in the catch, which deletes the file.
                byte[] data = getImage(link);

                os.write(data);
                os.close();
                Log.d(Config.LOG_TAG,"getImage ok: "+link +" save to: "+file);
            } catch (Exception e) {
                Log.d(Config.LOG_TAG,"getImage Error writing " + file, e);
                try {
                    if (os != null) os.close();
                } catch (IOException ignored) {
                }
                // remove the partial file so a later download can retry
                file.delete();
            }
        }
    }


    /**
     * Sends a GET with a 10-second connect timeout and reads the body in 1 KB chunks into memory.
     * It returns the bytes only for status 200 and null for other statuses the stream lets
     * through. getInputStream throws for error statuses before the status check runs.
     */
    public static byte[] getImage(String path) throws Exception{
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setRequestMethod("GET");
        InputStream inStream = conn.getInputStream();

        try {
            if(conn.getResponseCode() == 200){
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while((len = inStream.read(buffer)) != -1){
                    outStream.write(buffer, 0, len);
                }
                outStream.close();
                inStream.close();
                return outStream.toByteArray();
            }
            return null;
        } finally {
            // also on another status or a read error
            inStream.close();
            conn.disconnect();
        }
    }




    // GCM ---------------
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    // --------------------------    

	// gobal manager access
    public CalMgr getCalMgr(){
        // Each manager getter follows one pattern: build the manager with the static ctx on first
        // call, then return the cached instance until resetAllManager clears it.
        if(calMgr==null)
            calMgr=new CalMgr(this.ctx);
        return calMgr;
    }
    public Device getDevice(){
        if(dvc==null){
            dvc = new Device(this.ctx);
        }
        return dvc;
    }
    public HwkMgr getHwkMgr(){
        if(hwkMgr==null)
            hwkMgr = new HwkMgr(this.ctx);
        return hwkMgr;
    }
    public HwkReply getHwkReply(){
        if(hwkReply==null)
            hwkReply = new HwkReply(this.ctx);
        return hwkReply;
    }
    public AttMgr getAttMgr(){
        if(attMgr==null)
            attMgr = new AttMgr(this.ctx);
        return attMgr;
    }

    public MsgMgr getMsgMgr(){
        if(msgMgr==null)
            msgMgr = new MsgMgr(this.ctx);
        return msgMgr;
    }
    public NtcMgr getNtcMgr(){
        if(ntcMgr==null)
            ntcMgr = new NtcMgr(this.ctx);
        return ntcMgr;
    }
    public StudentMgr getStudentMgr(){
        if(stuMgr==null)
            stuMgr = new StudentMgr(this.ctx);
        return stuMgr;
    }
    public UserMgr getUserMgr(){
        if(userMgr==null)
            userMgr = new UserMgr(this.ctx);
        return userMgr;
    }
    public SchoolMgr getSchoolMgr(){
        if(schoolMgr==null)
            schoolMgr = new SchoolMgr(this.ctx);
        return schoolMgr;
    }
    public LveMgr getLveMgr(){
        if(lveMgr==null)
            lveMgr = new LveMgr(this.ctx);
        return lveMgr;
    }
    /**
     * Drops the cached managers so the next getter call builds fresh ones. The att, school,
     * hwkReply and Device instances are kept, and the student manager is cleared only when
     * resetStu is true.
     */
    public void resetAllManager(boolean resetStu){
        hwkMgr=null;
        msgMgr=null;
        ntcMgr=null;
        userMgr=null;
        lveMgr=null;
        calMgr=null;
        if(resetStu)
            stuMgr=null;
    }


    // end get manager
    // -------------------------------------------------

    public String getMeta(String key){
        return meta.metaData.getString(key);
    }
    
    public SharedPreferences getSettings(){
        return settings;
    }
    /**
     * getProperty and getPty do the same lookup; a missing key yields null.
     */
    public String getProperty(String key){
        return properties.getProperty(key);
    }
    public String getPty(String key){
        return properties.getProperty(key);
    }

    // 取回　Properties
    public Properties getProperties(){
        return properties;
    }

    /**
     * Always stores the context; the rest runs once. Properties come from R.raw.prod when the
     * envMode meta-data is "prod", and from R.raw.dev otherwise. If the meta-data lookup or the
     * file read fails, properties stays empty, but settings, appDir and the initialized flag are
     * still set.
     */
    public void init(Context context){
        ctx=context;
        if(!initialized) {

            Log.d(LOG_TAG,"Config init properties");

            properties = new Properties();
            try {
                meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Log.d(LOG_TAG,"envMode="+meta.metaData.getString("envMode"));
                if(meta.metaData.getString("envMode").equals("prod"))
                    properties.load(ctx.getResources().openRawResource(R.raw.prod));
                else
                    properties.load(ctx.getResources().openRawResource(R.raw.dev));
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            } catch (IOException e) {
                Log.d(LOG_TAG, "Failed to open property file");
            }

            Log.d(LOG_TAG,"Config init SharedPreferences");
            settings = ctx.getSharedPreferences(SHARE_TAG, Context.MODE_PRIVATE);

            // 用外部儲存的公用目錄
            File path = Environment.getExternalStoragePublicDirectory(APP_NAME);

            // The trailing slash lets download and downloadAtt concatenate a relative dir without
            // a separator.
            appDir = path.getPath()+"/";
            Log.d(LOG_TAG,"appDir="+appDir);
            appBgFilename=appDir+"bg.jpg";

            // Later init calls skip the whole block and only update ctx.
            initialized=true;
        }


    }

    public String getStr(int id){
        return ctx.getResources().getString(id);
    }


    static public String getYearAndMonth(Calendar cal){
        // Pattern gives a four-digit year, a hyphen and the short month name in the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM");
        return sdf.format(cal.getTime());
    }

    /**
     * Static twin of getStr; both read from the static ctx.
     */
    static public String getString(int id){
        return ctx.getResources().getString(id);
    }

    static public String[] getStringArray(int id){
        return ctx.getResources().getStringArray(id);
    }

    public static String GCM_SENDER_ID="YOUR_GCM_SENDER_ID";


    public static final String GCM_MESSAGE_EXTRA="pushMsg";

    public Bundle getPushMsgBundle(){
        return pushMsgBundle;
    }
    /**
     * Holds a pushed message's extras until the caller clears them with unsetPushMsgBundle.
     */
    public void setPushMsgBundle(Bundle b){
        pushMsgBundle=b;
    }
    public void unsetPushMsgBundle(){
        pushMsgBundle=null;
    }

    public static final int GCM_NOTIFICATION_ID=2002;
    // ---------------



    // 檢查網絡是否連線
    public boolean isNetworkAvailable() {
        // True whenever an active network record exists; isConnected is not consulted.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    //  顯示 BUNDLE 內容
    static public void prBundle(Bundle b){
        // Calls toString on each value, so every value in the bundle must be non-null.
        for (String key : b.keySet()) {
            Log.d(LOG_TAG,key +": "+(b.get(key)).toString());
        }
    }

    /**
     * Each value goes through getString, which turns numbers and booleans into text. If an
     * exception occurs, the loop stops and the entries collected so far are returned.
     */
    public static HashMap<String, String> json2map(JSONObject json){
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            Iterator<String> nameItr = json.keys();
            while(nameItr.hasNext()) {
                String k = nameItr.next();
                map.put(k,json.getString(k));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }


    // 旋轉圖片
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        // A degree of 0 or a null bitmap returns the input unchanged.
        if(degree!=0 && bitmap != null) {
            Matrix m = new Matrix();
            // Rotates about the centre, so a 90-degree turn of a 200x100 bitmap yields 100x200.
            m.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // When a new bitmap is produced the input is recycled, so callers must use only
                // the returned bitmap.
                if (bitmap != b2) {
                    bitmap.recycle();
                    bitmap = b2;
                }
            } catch (OutOfMemoryError ex) {
                throw ex;
            }
        }
        return bitmap;
    }

    public static String rightPad(String originalString, Integer length, char padCharacter) {
        // Width is the shortfall. For example, "ab", 5, '0' formats "%3s" as three spaces, which
        // become "000", giving "ab000".
        return originalString + String.format("%" + (length - originalString.length()) + "s", "").replace(" ", String.valueOf(padCharacter));
    }


    public static String leftPad(String originalString, Integer length, char padCharacter) {
        String padding = "";
        // Skips formatting when lengths match, since "%0s" is not a valid format; "7", 3, '0'
        // gives "007".
        if (length != originalString.length())
            padding = String.format("%" + (length - originalString.length()) + "s", "").replace(" ", String
                    .valueOf(padCharacter));
        return padding + originalString;
    }


}
