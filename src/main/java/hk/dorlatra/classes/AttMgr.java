/*
 * Keeps the current child's attendance records in the local database and syncs them with the
 * server. getNew posts the last update stamp to attendance/getNew and passes the returned records
 * to addNew, which inserts or overwrites them by id and downloads their pictures. getNew then
 * stores the server's new stamp. getAttendances reads the rows back with display keys added. The
 * stamp key depends on the student id read in the constructor.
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

/**
 * Local store for the "attendance_report" table, synced like the other modules with its own key
 * "lastUpdateAtt_<studentId>". The in and out pictures are downloaded to the "attendance" folder.
 */
public class AttMgr extends SchoolAppDBHelper {
	private String tableName = "attendance_report";
	private String picDir = "attendance";
	/**
	 * Each name is both a column and a key that every server record must have; a missing key makes
	 * getString throw and that record is skipped.
	 */
	private String[] attr = {"id", "studentId", "payDate", "leaveType", "inDate", "inTime", "inPic", "outDate", "outTime", "outPic", "exempt", "remark", "late", "early", "status", "updated"};

	public AttMgr(Context context) {
		super(context);
		Log.d("schoolapp-log", "AttMgr init");
		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateAtt_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = this.getUpdated();
		}
	}

	public void addNew(JSONArray ary) {
		for (int i = 0; i < ary.length(); i++) {
			// The try is per record, so one bad record does not stop the rest of the array.
			try {
				JSONObject jsonObj = ary.getJSONObject(i);
				ContentValues values = new ContentValues();
				for (String s : attr)
					values.put(s, jsonObj.getString(s));

				if (!isExist(tableName, "id", jsonObj.getString("id"))) {
					db.insert(tableName, null, values);
				} else {
					db.update(tableName, values, "id = ?", new String[] { jsonObj.getString("id") });
					Log.d("schoolapp-log", "AttMgr update id=" + jsonObj.getString("id"));
				}
				// An empty link means no picture; a download that throws is caught after the row
				// is already written.
				if (!jsonObj.getString("inPic").equals(""))
					Config.download(jsonObj.getString("inPic"), picDir);
				if (!jsonObj.getString("outPic").equals(""))
					Config.download(jsonObj.getString("outPic"), picDir);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("schoolapp-log", "AttMgr addNew Exception found: " + e.getMessage());
			}
		}
	}

	/**
	 * The current child's records, newest first, with the keys SchoolAppAdapter binds.
	 */
	public ArrayList<HashMap<String, String>> getAttendances() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery("select * from " + tableName + " where studentId=? order by payDate desc, id desc",
				new String[] { cfg.getStudentMgr().getStudentId() });
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (String s : attr)
				map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			map.put("ItemDate", map.get("payDate"));
			map.put("inTitle", cfg.getStr(R.string.attIn) + ": " + map.get("inTime"));
			// Only a late value of "1" adds the late label; any other value leaves it empty.
			map.put("inLate", "1".equals(map.get("late")) ? cfg.getStr(R.string.late) : "");
			map.put("outTitle", cfg.getStr(R.string.attOut) + ": " + map.get("outTime"));
			map.put("inPicPath", picPath(map.get("inPic")));
			map.put("outPicPath", picPath(map.get("outPic")));
			list.add(map);
		}
		cursor.close();
		return list;
	}

	// where Config.download saved the picture of this link
	private String picPath(String link) {
		// The file name is the link's last segment: "pics/7/a.jpg" gives appDir +
		// "attendance/a.jpg".
		String[] tmp = link.split("/");
		return Config.appDir + picDir + "/" + tmp[tmp.length - 1];
	}

	public int getNew() {
		int cnt = 0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("updated", "" + this.getUpdated()));
		String ret = httpClient.doPost("attendance/getNew", nvps);

		try {
			JSONObject json = new JSONObject(ret);
			JSONArray jsonRet = new JSONArray(json.getString("attendance"));
			cnt = jsonRet.length();
			if (cnt > 0) {
				Log.d("schoolapp-log", "attendance/getNew cnt= " + cnt);
				addNew(jsonRet);
			}
			// The stamp moves on even when no records came; if anything above throws first it
			// stays, so the next call asks from the same point.
			setUpdated(json.getInt("updated"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("schoolapp-log", e.getMessage() + "  Exception found");
		}
		// cnt counts the records received, including any that addNew failed to store.
		return cnt;
	}
}
