/*
 * Holds the signed-in user as a string map built from the user table, or failing that from a JSON
 * profile kept in settings. init prefers a user row with status 1. Otherwise it restores the saved
 * profile, unless that user was marked logged out with status 4. setProfile writes a profile into
 * the map and the table. updateStatus and logout change the status in both places, and isGuest
 * reads it.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class UserMgr extends SchoolAppDBHelper {
    private String tableName = "user";
    /**
     * Keys copied from a user row or from the profile JSON; a profile missing any of them throws
     * and stops the copy.
     */
    private String[] attr = {"id", "name", "areaCode", "tel", "password","updated", "status"};

    private HashMap<String, String> map;

    /**
     * Set only when init or setProfile parses a profile; it stays null when the user comes
     * straight from the table.
     */
    private JSONObject userProfile;

    public UserMgr(Context cxt) {
        super(cxt);
        init();
    }

    public JSONObject getProfile(){
        return userProfile;
    }

    public String getId() {
        return map.get("id");
    }

    public int getStatus(){
        // A map without a status counts as 1, the same value init looks for in the table.
        return  map.containsKey("status") ? Integer.valueOf(map.get("status")) : 1;
    }

    public String getTel() {
        return map.get("tel");
    }

    /**
     * Retries init once, then falls back to the string "0" rather than null when there is still no
     * user.
     */
    public String getUserId() {
        if (map == null || map.get("id") == null) {
            Log.d(toString(), "user map has no id, call init() ...");
            init();
        }

        if (map == null || map.get("id") == null) {
            Log.d(toString(), "user map still has no id, return 0");
            return "0";
        }
        return map.get("id");
    }

    public void init(){
        // A fresh map is created so that a failed load leaves no id, which isGuest treats as a
        // guest.
        map = new HashMap<String, String>();

        // Only one row is read, so with several active users the first one returned wins.
        Cursor cursor = db.rawQuery("select * from user where `status`=1 limit ?" , new String[] { "1"  });
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                for (String key : attr) {
                    map.put(key, cursor.getString(cursor.getColumnIndex(key)));
                }
            }
        }else{
            // An empty default means no saved profile, which leads to the no-user branch.
            String strUserProfile = settings.getString("profile", "");
            if (!strUserProfile.equals("")){
                Log.d("schoolapp-log", "getSharedPreferences userProfile found");
                try {
                    userProfile= new JSONObject(strUserProfile);
                    // A user who logged out (status 4) stays a guest until signing up again.
                    if (!isExistCompound(tableName, "`status`=4 AND id", userProfile.getString("id"))) {
                        // setProfile fills the map and may insert the row, and the loop below
                        // copies the same keys again.
                        setProfile(strUserProfile);
                        for (String key : attr) {
                            map.put(key, userProfile.getString(key));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("schoolapp-log", e.getMessage()+"  Exception on init userProfile");
                }
            }else{
                Log.d(toString(), "no user in db or SharedPreferences");
            }
        }
        cursor.close();
        Log.d(toString(), "user init id=" + map.get("id"));
    }

    public void setProfile(String profileJson) {
        Log.d(toString(), "setProfile");
        ContentValues values = new ContentValues();

        try {
            userProfile = new JSONObject(profileJson);

            for (String key : attr) {
                map.put(key, userProfile.getString(key));
            }

            // A new user is inserted and init re-reads the map from the table; an existing one is
            // only switched back to status 1.
            if (!isExist(tableName, "id", userProfile.getString("id"))) {
                for (String key : attr) {
                    values.put(key, userProfile.getString(key));
                }
                db.insert("user", null, values);
                init();
            }else{
                updateStatus(1);
                Log.d(toString(), "user already exist id=" + userProfile.getString("id"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(toString(), e.getMessage() + "  Exception on setProfile");
        }
    }



    public boolean isGuest(){
        // Returns true both for an empty map and for a user marked logged out.
        return !map.containsKey("id") || "4".equals(map.get("status"));
    }

    public void logout() {
        updateStatus(4);
    }

    public void updateStatus(int status){
        map.put("status" , ""+status);
        String sql =     "UPDATE user set status=? where id=?;";
        Log.d(toString(), "updateStatus SQL: "+sql);
        // The update targets the id currently in the map, and the map's status is changed first,
        // even when no row matches.
        db.execSQL(sql, new Object[] { ""+status, map.get("id") });
    }

}
