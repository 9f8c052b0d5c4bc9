/*
 * Keeps a local table of the current student's leave applications and reads them back as display
 * maps. Rows arrive either one at a time as a JSON string through addNew, or in batches from the
 * server through getNew and updateStatus. Each write advances the per-student sync stamp to the
 * item's updated value, so the next getNew asks only for later changes. fetchBySql turns each row
 * into a map with an approval icon, a leave type label and combined date strings.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LveMgr extends SchoolAppDBHelper {
	private ArrayList<HashMap<String, String>>  leaves;
	private String tableName= "leave";	
	private String[] attr = {"id", "studentId", "content", "startDate", "ampmStartDate", "endDate", "ampmEndDate", "remark", "leaveType", "created", "updated", "status"};		
		
	public LveMgr(Context context){
		super(context);
		Log.d(this.toString(), "LveMgr init");
		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateLve_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = this.getUpdated();
		}
	}
	
	/**
	 * The stamp is advanced only when a new row is inserted; a known id is logged and ignored.
	 */
	public void addNew(String strLeave) {
		try {
			
			      JSONObject jsonObj = new JSONObject(strLeave);
			    if (! isExist(tableName, "id", jsonObj.getString("id"))){
				    ContentValues values = new ContentValues();
				    for (String s : attr) {
				    	values.put(s, jsonObj.getString(s));
				    }
				    db.insert(tableName, null, values);
				    
				    setUpdated(jsonObj.getInt("updated"));
				    
				   	Log.d(this.toString(), "LveMgr addNew id=" + jsonObj.getString("id") + " content=" + jsonObj.getString("content"));
			    } else {
			    	Log.d(this.toString(), "LveMgr addNew isExist id=" + jsonObj.getString("id"));
			    }			    
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(this.toString(), e.getMessage() + "LveMgr addNew Exception found");
		}
	}

	public ArrayList<HashMap<String, String>> fetchBySql(String sql){
		
		leaves 	= new ArrayList<HashMap<String, String>>();
		// Labels are looked up by leaveType as an index, so "2" gives the third entry; a
		// non-numeric or out-of-range value throws and aborts the whole fetch, since nothing here
		// catches it.
		String[] aryLeaveType = Config.getStringArray(R.array.aryLeaveType);
		
		Cursor cursor = db.rawQuery(sql, null);
		 while (cursor.moveToNext()){
			 HashMap<String, String> map = new HashMap<String, String>();
			 for (String s : attr){
				 map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			 }	
			 
			 // Only status "1" gets the approved icon; every other value, including pending ones,
			 // gets the rejected icon.
			 if (cursor.getString(cursor.getColumnIndex("status")).equals("1")) {
				 map.put("icon", ""+R.drawable.leave_approved);
			 } else {
				 map.put("icon", ""+R.drawable.leave_rejected);
			 }
			 
			 map.put("leaveTypeStr", aryLeaveType[Integer.valueOf(map.get("leaveType"))]);
			 map.put("startDateStr", map.get("startDate") + " " + map.get("ampmStartDate"));
			 map.put("endDateStr", map.get("endDate") + " " + map.get("ampmEndDate"));
			 
			 leaves.add(map);
		 }
		 cursor.close();
		 return leaves;
	}
	
	/**
	 * The id is spliced in unquoted, so it must be numeric; get(0) throws
	 * IndexOutOfBoundsException when no row matches.
	 */
	public HashMap<String, String> getLeave(String id){
		String sql = "select * from " + this.tableName + " where id= " + id;
		Log.d("schoolapp-log", " getLeave sql=" + sql);
		
		return fetchBySql(sql).get(0);
	}
	
	public ArrayList<HashMap<String, String>> getLeaves(){
		
		// Filters on the value of cfg.getStudentMgr().getId(), newest update first.
		String sql = "select * from " + this.tableName + " where studentId=" + cfg.getStudentMgr().getId() + " order by updated desc ";
		return fetchBySql(sql);
	}
	
	/**
	 * Expects the response to be a top-level JSON array and returns its length; a parse failure is
	 * logged and 0 is returned.
	 */
	public int getNew(){
		int cnt = 0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				
		nvps.add(new BasicNameValuePair("updated",	"" +  this.getUpdated()));
				
		String ret = httpClient.doPost("leave/getUpdate", nvps);		
		
		try {
			
			JSONArray jsonRet = new JSONArray(ret);
			cnt = jsonRet.length();
			
			if (cnt > 0) {
				Log.d("schoolapp-log", "leave/getUpdate cnt= " + cnt);
				updateStatus(jsonRet);
			}
			
		
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("schoolapp-log", e.getMessage() +  "  Exception found");
		}
		return cnt;
	}
	
	/**
	 * A known id only has sta, status and remark updated; its other columns are kept.
	 */
	public void updateStatus(JSONArray ary) {

		for (int i = 0; i < ary.length(); i++) {
			try {
				JSONObject jsonObj = ary.getJSONObject(i);
			    ContentValues values = new ContentValues();
			    if (! isExist(tableName, "id", jsonObj.getString("id"))){
			    	for (String s : attr) {
				    	values.put(s, jsonObj.getString(s));
				    }
			    	db.insert(tableName, null, values);
			    	Log.d(this.toString(), "LveMgr addNew id=" + jsonObj.getString("id") + " content=" + jsonObj.getString("content"));
			    } else {
			    	values.put("sta",	jsonObj.getString("sta"));
					values.put("status", jsonObj.getString("status"));
					values.put("remark", jsonObj.getString("remark"));
					db.update(tableName, values, "id = ?", new String[] { jsonObj.getString("id") });  
			    	Log.d("schoolapp-log", "LveMgr updateStatus id=" + jsonObj.getString("id"));
			    }
			    
			    // Runs on both paths, so the last item processed sets the final stamp; an item
			    // that throws earlier leaves the stamp untouched.
			    setUpdated(jsonObj.getInt("updated"));
			
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("schoolapp-log", "LveMgr updateStatus Exception found: " + e.getMessage());
			}
		}
		
	}
}
