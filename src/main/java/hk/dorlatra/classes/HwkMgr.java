/*
 * Keeps a local SQLite copy of the current student's homework and serves it to screens as lists of
 * string maps. getNew posts the stored sync stamp to the server and passes the returned homework
 * array to addNew, which inserts new rows, overwrites known ones and adds missing subjects. It
 * then hands the reply array to the reply manager and saves the server's new stamp. The query
 * methods build SQL filtered by the current student id and run it through fetchBySql, which adds
 * display fields such as colour, subject code and attachment icon. The subjectId field set by
 * getHomeworksBySubject also steers later getHomeworks calls.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.parent.skhhcw.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HwkMgr extends SchoolAppDBHelper {
	private ArrayList<HashMap<String, String>>  homeworks;
	private HashMap<String, String> hwk;	
	private String tableName= "homework";	
	/**
	 * Keys copied from each server object into the homework table and read back into each result
	 * map; addNew needs every key present, or getString throws and that item is skipped.
	 */
	private String[] attr = {"id", "studentId", "title", "subjectId", "groupId", "fileName", "attachment", "attachmentPath", "attachmentUrl", "publishDate", "handinDate", "updated", "marks", "remark", "missing", "groupName"};	
	private String[] attrSubject = {"id", "studentId", "name", "code"};
	/**
	 * Picked by subjectId modulo the array length, so subject 13 gets index 3 and shares its
	 * colour with subject 3.
	 */
	private String[] subjectColors = {
	            "#2C6644",
	            "#6D3131",
	            "#F074D9",
	            "#6DCA48",
	            "#C64A6D",
	            "#858E88",
	            "#4B59D0",
	            "#EBBA29",
	            "#BB65EA",
	            "#65B0EA"
	    };
	
	/**
	 * Filter mode shared by getHomeworksBySubject and getHomeworks: a positive value selects one
	 * subject, -1 selects homework due today or later, and 0 or any other value lists everything
	 * by publish date.
	 */
	private int  subjectId= 0;

	
	public HwkMgr(Context context){
		super(context);
		
		Log.d("schoolapp-log", "HwkMgr init");
		
		// The sync stamp key is per student, so each student keeps a separate stamp; with no
		// student id, lastUpdateKey and lastUpdate keep whatever the parent set.
		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateHwk_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = this.getUpdated();
		}
	
	}
	
	/**
	 * Each element is handled in its own try, so a malformed element is logged and skipped while
	 * the rest are still written.
	 */
	public void addNew(JSONArray ary) {

		for (int i = 0; i < ary.length(); i++) {
			try {
				JSONObject jsonObj = ary.getJSONObject(i);
				
				Log.d("schoolapp-log", "HwkMgr addNew jsonObj : " + jsonObj);

			    ContentValues values = new ContentValues();
			    for (String s : attr) {
			    	values.put(s, jsonObj.getString(s));
			    }

			    // Known ids are overwritten with every column; a subject row is only considered on
			    // first insert, and subjectId "0" means none, so no subject is added for it.
			    if (! isExist(tableName, "id", jsonObj.getString("id"))){   
			    	db.insert(tableName, null, values);
			    	
			    	// add subject if not exist
			    	if (! jsonObj.getString("subjectId").equals("0") && (! isExistSubject(jsonObj.getString("subjectId"), jsonObj.getString("studentId")))){
			    		values = new ContentValues();
					    values.put("id", jsonObj.getString("subjectId"));
					    values.put("studentId", jsonObj.getString("studentId"));
					    values.put("name", jsonObj.getString("subjectName"));
					    values.put("code", jsonObj.getString("subjectCode"));
					    db.insert("subject", null, values);
			    	}			    
			    } else {    
			    	 db.update(tableName, values, "id = ?", new String[] { jsonObj.getString("id") });
				    Log.d("schoolapp-log", "HwkMgr update id=" + jsonObj.getString("id"));
			    }			    
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("schoolapp-log", "HwkMgr addNew Exception found: " + e.getMessage());
			}
		}
		
	}
	
	/**
	 * Removes rows whose updated stamp is strictly below the argument: with 1000, a row stamped
	 * 999 goes and one stamped 1000 stays.
	 */
	public void deleteOld(long updated){	
						
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id WHERE hwk.updated < " + updated + " order by updated  ";
		Log.d("schoolapp-log", "HwkMgr deleteOld sql: " + sql);
		
		ArrayList<HashMap<String, String>> items = this.fetchBySql(sql);
		
		for (int i = 0; i < items.size(); i++) {
			HashMap<String, String> map = items.get(i);
			
			// An empty attachment name means no file; otherwise the file path is appDir, then
			// attachmentPath, then the attachment name joined with no separator added.
			if (! map.get("attachment").equals("")){
				File file = new File(Config.appDir + map.get("attachmentPath") + map.get("attachment"));
				if (file.exists() && isInsideAppDir(file)) {
					Log.d("schoolapp-log", "deleting homework file=" + Config.appDir + map.get("attachmentPath") + map.get("attachment"));
					file.delete();
				}
			}
			
			// The row is deleted whether or not a file was found or removed.
			db.delete(tableName, "id=" + map.get("id"), null);
		}
		
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator so
	 * a sibling such as "/data/app2" does not match base "/data/app"; an IOException returns false
	 * and the file is kept.
	 */
	private boolean isInsideAppDir(File file) {
		try {
			String base = new File(Config.appDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void dump(){
		super.dump(tableName, attr);
	}
	
	/**
	 * Returns an empty map when the id is not found; subjectName comes from the subject join and
	 * is null when no subject row matches.
	 */
	public HashMap<String, String> getHomework(String id){
		HashMap<String, String> hwk = new HashMap<String, String>();
    	
    	Cursor cursor = db.rawQuery("select hwk.*, sjt.code, sjt.name as subjectName from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id where hwk.id=? ", new String[] { id } );
		 while (cursor.moveToNext()){

			 for (String s : attr){
				 hwk.put(s, cursor.getString(cursor.getColumnIndex(s)));
			 }
			 
			int subjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
			int i = subjectId % subjectColors.length;
		    
		    hwk.put("bgColor", subjectColors[i]);
		    hwk.put("code", cursor.getString(cursor.getColumnIndex("code")));
		    hwk.put("subjectName", cursor.getString(cursor.getColumnIndex("subjectName")));
		 }
		 cursor.close();
		 return hwk;
	}
	
	/**
	 * Replaces the homeworks field on each call; attr columns missing from the result are skipped,
	 * but subjectId, code, title, publishDate, handinDate and attachment are looked up unguarded,
	 * so the query must return them.
	 */
	public ArrayList<HashMap<String, String>> fetchBySql(String sql){
		homeworks 	= new ArrayList<HashMap<String, String>>();
		
    	Cursor cursor = db.rawQuery(sql, null);
		 while (cursor.moveToNext()){
			 HashMap<String, String> map = new HashMap<String, String>();
			 for (String s : attr){
				 int i = cursor.getColumnIndex(s);
				 if (i >= 0)
					 map.put(s, cursor.getString(i));
			 }	
			 
			 int subjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
			 int i = subjectId % subjectColors.length;
		    
			 map.put("bgColor", subjectColors[i]);
			 map.put("code", cursor.getString(cursor.getColumnIndex("code")));
			 
			 map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));
			 map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")));
			 // The hand-in line is the localized label, a colon, a space and the raw date text.
			 map.put("ItemHandinDate", cfg.getStr(R.string.handinDate) +": " + cursor.getString(cursor.getColumnIndex("handinDate")));
			
			 if (! cursor.getString(cursor.getColumnIndex("attachment")).equals("")){
					// The icon is stored as a resource id in string form because every map value
					// is a String.
					map.put("attachmentIcon", "" + R.drawable.attached);
			}
			 
			 homeworks.add(map);
		 }
		 cursor.close();
		 return homeworks;
	}
	
	/**
	 * Also joins homework2student, so a homework with several rows there yields several maps.
	 */
	public ArrayList<HashMap<String, String>> getHomeworks(){
		homeworks 	= new ArrayList<HashMap<String, String>>();
		
		String sql = "select hwk.*, sjt.code, h2s.* from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId LEFT JOIN homework2student h2s ON hwk.id=h2s.homeworkId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId() +"'";

		if (subjectId > 0) {
			sql += " AND subjectId= " + subjectId + " order by id desc ";
		} else if (subjectId == -1){
			// date('now') is SQLite's current UTC date compared as text, so handinDate must be
			// stored as YYYY-MM-DD for this to order and filter correctly.
			sql += " AND handinDate >= date('now')  order by handinDate ";
		} else {
			sql += " order by publishDate desc ";
		}
		return fetchBySql(sql);
		
	}
	
	public ArrayList<HashMap<String, String>> getHomeworksByDate(String publishDate){		
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId() +"'";
		// publishDate must match the stored text exactly.
		sql += " AND publishDate= '" + publishDate + "' order by id desc ";
		return fetchBySql(sql);		
	}
	
	public ArrayList<HashMap<String, String>> getHomeworksByHandin(String handinDate){		
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId() +"'";
		sql += " AND handinDate= '" + handinDate + "' order by id desc ";
		return fetchBySql(sql);		
	}
	
	public ArrayList<HashMap<String, String>> getHomeworksByGroup(String id){		
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId() +"'";
		// An empty id lists homework from every group, with no ordering clause.
		if (! id.isEmpty()) {
			sql += " AND groupId= " + id + " order by id desc ";
		}
		return fetchBySql(sql);
	}
	
	public ArrayList<HashMap<String, String>> getHomeworksBySubject(String id){
		// Integer.valueOf throws NumberFormatException for non-numeric text; the parsed value
		// stays in subjectId and steers later getHomeworks calls.
		subjectId = Integer.valueOf(id);
		
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId() +"'";
		if (subjectId > 0) {
			sql += " AND subjectId= " + subjectId + " order by id desc ";
		} else if (subjectId == -1){
			sql += " AND handinDate >= date('now')  order by handinDate ";
		} else {
			sql += " order by publishDate desc ";
		}
		return fetchBySql(sql);
		
	}
	
	public ArrayList<HashMap<String, String>> getHwkGroup(){		
		ArrayList<HashMap<String, String>> l = new ArrayList<HashMap<String, String>>();
		

		HashMap<String, String> map = new HashMap<String, String>();
		// DISTINCT applies to the pair, so one groupId stored under two names yields two entries.
		String sql = "select DISTINCT groupId, groupName from homework where studentId= '" + cfg.getStudentMgr().getStudentId() +"'  ORDER BY groupName";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			map = new HashMap<String, String>();
			map.put("groupId", cursor.getString(cursor.getColumnIndex("groupId")));
			map.put("groupName", cursor.getString(cursor.getColumnIndex("groupName")));
			l.add(map);
		}	
		cursor.close();
		return l;
	}
	
	/**
	 * Returns the number of homework items received, not rows changed. If parsing fails before
	 * setUpdated, the stamp stays unchanged and the next call asks for the same range again.
	 */
	public int getNew(){
		int cnt = 0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				
		nvps.add(new BasicNameValuePair("updated",	"" +  this.getUpdated()));
				
		String ret = httpClient.doPost("homework/getNew3", nvps);		
		
		try {
			JSONObject json = new JSONObject(ret);
			
			JSONArray jsonRet = new JSONArray(json.getString("homework"));
			cnt = jsonRet.length();
			if (cnt > 0) {
				Log.d("schoolapp-log", "homework/getNew3 homework cnt= " + cnt);
				addNew(jsonRet);
			}
			
			// A missing homework_reply key throws here, after homework rows are saved but before
			// the stamp is advanced.
			JSONArray jsonReply = new JSONArray(json.getString("homework_reply"));
			
			if (jsonReply.length() > 0){
				 cfg.getHwkReply().addNew(jsonReply);
			}
			
			setUpdated(json.getInt("updated"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("schoolapp-log", e.getMessage() +  "  Exception found");
		}
		return cnt;
	}
	
	/**
	 * A subject is identified by the pair of subject id and student id, so the same subject id may
	 * exist once per student.
	 */
	public boolean isExistSubject(String subjectId, String studentId)
    {
		 boolean isEx = false;
		 String Query = "Select * from subject  where id=? and studentId= ?";
		 Cursor cursor = db.rawQuery(Query, new String[] { subjectId, studentId });
	        if(cursor.getCount() > 0)
	        {
	          isEx = true;
	        }
	        cursor.close();
	        return isEx;       
    }	
	
}
