/*
 * Stores homework reply records that HwkMgr.getNew receives and lets callers read a reply, or mark
 * it, by student and publish date. The sync stamp key is per student, as in the other managers.
 * Records are insert-only: addNew writes a row only for an id the table lacks.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HwkReply extends SchoolAppDBHelper {
	private String tableName= "homework_reply";
	private String[] attr = {"id", "studentId", "publishDate", "userId", "status", "updated"};

	
	public HwkReply(Context context){
		
		super(context);
		Log.d("schoolapp-log", "HwkReply init");
		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateHwkReply_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = this.getUpdated();
		}
	}
	
	/**
	 * An existing id is logged and left unchanged, so later server changes to a known reply are
	 * not written here.
	 */
	public void addNew(JSONArray ary) {

		for (int i = 0; i < ary.length(); i++) {
			try {
				JSONObject jsonObj = ary.getJSONObject(i);
			    
			    if (! isExist(tableName, "id", jsonObj.getString("id"))){			    
					    ContentValues values = new ContentValues();
					    for (String s : attr) {
					    	values.put(s, jsonObj.getString(s));
					    }
					    db.insert(tableName, null, values);
					    Log.d("schoolapp-log", "HwkReply addNew id=" + jsonObj.getString("id"));
			    } else {
			    	Log.d("schoolapp-log", "HwkReply addNew isExist id=" + jsonObj.getString("id"));
			    }			    
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("schoolapp-log", "HwkReply addNew Exception found: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns an empty map when nothing matches; limit 1 keeps at most one row.
	 */
	public HashMap<String, String> getHomeworkReply(String studentId, String publishDate){
		HashMap<String, String> map = new HashMap<String, String>();
    	
        Cursor cursor = db.rawQuery("select * from homework_reply  where studentId=? AND publishDate=? limit 1", new String[] { studentId , publishDate});
		 while (cursor.moveToNext()){
			 for (String s : attr){
				 map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			 }
		 }
		 cursor.close();
		 return map;
	}
	
	/**
	 * Sets status 2 on every row matching the student and date, not just one.
	 */
	public void setHomeworkReply(String studentId, String publishDate){
       	
		db.execSQL("update homework_reply set status=2  where studentId=? AND publishDate=? ", new String [] {studentId, publishDate});
	}
	

}
