/*
 * Keeps the local message table in step with the server and turns its rows into maps for list
 * screens. getNew posts the stored sync value, hands the returned array to addNew, which inserts
 * or updates rows by id, and then stores the server's new sync value. The read methods build SQL
 * and pass it to fetchBySql, which copies every attr column into a map and adds the display keys
 * icon, ItemTitle and ItemDate. The db, cfg and sync fields come from SchoolAppDBHelper, and the
 * constructor ties the sync key to the current student id.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MsgMgr extends SchoolAppDBHelper {

	/**
	 * Table used by every query, insert and update in this class.
	 */
	private String tableName = "message";
	/**
	 * Column list shared by addNew, fetchBySql, getLastMessage and dump; each server object must
	 * carry every key, and fetchBySql reads each one by name from every row.
	 */
	private String[] attr = new String[] { "id", "studentId", "content", "pushType", "refId", "updated", "publishDate",
			"groupName", "m2sStatus", "sender", "foto", "fileName", "catId", "title", "attachments" };
	/**
	 * Replaced by a fresh list on each fetchBySql call, so a list returned earlier is not changed
	 * by a later query.
	 */
	private ArrayList<HashMap<String, String>> messages;
	private HashMap<String, String> msg;

	/**
	 * While set, a second getNew call returns 0 at once without posting; it is cleared after the
	 * try block, so a caught exception still clears it.
	 */
	private boolean getNewRunning = false;

	public MsgMgr(Context ctx) {
		super(ctx);
		Log.d(this.toString(), "MsgMgr new");
		// The key carries the student id, e.g. student 42 gives lastUpdateMsg_42, so each student
		// keeps a separate sync point; with no student id both fields are left as the base class
		// set them.
		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateMsg_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = this.getUpdated();
		}
	}

	/**
	 * Upserts each object by id. Every attr key must be present, because getString throws on a
	 * missing one. That object is then skipped, and the objects before and after it are stored.
	 */
	public void addNew(JSONArray ary) {
		
		for (int i = 0; i < ary.length(); i++) {
			try {
				
				JSONObject jsonObj = ary.getJSONObject(i);
				ContentValues values = new ContentValues();
				
				// Every value is stored as text, numbers such as pushType included, and a JSON
				// null comes back from getString as the text null, which fetchBySql later treats
				// as a missing title.
				for (String s: attr)
					values.put(s, jsonObj.getString(s));

				// insert new rows, update existing ones
				if (!this.isExist(tableName, "id", jsonObj.getString("id"))) {
					db.insert(tableName, null, values);
				} else {
					db.update(tableName, values, "id = ?", new String[] { jsonObj.getString("id") });
					Log.d("schoolapp-log", "MsgMgr update id=" + jsonObj.getString("id"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(this.toString(), e.getMessage() + "MsgMgr addNew Exception found");
			}
		}
	}

	/**
	 * Removes every row whose updated value is below t, for all students and not just the current
	 * one.
	 */
	public void deleteOld(long t) {
		String sql = "delete from " + tableName + " where updated < '" + t + "'";
		db.execSQL(sql);
	}

	public void dump() {
		super.dump(tableName, attr);
	}

	/**
	 * Needs every attr column in the result, since getColumnIndex gives -1 for a missing column
	 * and getString then fails; an empty result gives an empty list, never null.
	 */
	public ArrayList<HashMap<String, String>> fetchBySql(final String sql) {
		messages = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {

			HashMap<String, String> map = new HashMap<String, String>();

			for (String s: attr)
				map.put(s, cursor.getString(cursor.getColumnIndex(s)));

			// pushType must be an integer string, or Integer.valueOf throws out of this method;
			// e.g. 3 gives the homework icon and 5 falls to the default, stored as the resource
			// number in text form.
			switch (Integer.valueOf(cursor.getString(cursor.getColumnIndex("pushType")))) {
				case 2:
					map.put("icon", "" + R.drawable.knotes);
					break;
				case 3:
					map.put("icon", "" + R.drawable.msg_homework);
					break;
				case 4:
					map.put("icon", "" + R.drawable.msg_leave);
					break;
				case 6:
					map.put("icon", "" + R.drawable.msg_attendance);
					break;
				case 7:
					map.put("icon", "" + R.drawable.news);
					break;
				default:
					map.put("icon", "" + R.drawable.ksirc);
			}

			// A title counts as missing when it is empty or the text null, which is what a JSON
			// null becomes in addNew.
			if (!cursor.getString(cursor.getColumnIndex("title")).equals("null")
					&& !cursor.getString(cursor.getColumnIndex("title")).equals("")
					&& !cursor.getString(cursor.getColumnIndex("title")).isEmpty()) {

				map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));

			} else {

				// no title: use the content without markup, shortened
				String content = cursor.getString(cursor.getColumnIndex("content"));
				// Drops everything from a < to the next >, so <b>Hi</b> there becomes Hi there; a
				// 40-character result is then cut to its first 30 characters plus " ...".
				String strRegEx = "<[^>]*>";
				content = content.replaceAll(strRegEx, "");

				if (content.length() > 30) {
					content = content.substring(0, 30) + " ...";
				}

				map.put("ItemTitle", content);
			}

			// the full content, markup kept
			map.put("content", cursor.getString(cursor.getColumnIndex("content")));

			// publishDate must be at least 10 characters or substring throws; a value such as
			// yyyy-MM-dd HH:mm:ss keeps only yyyy-MM-dd.
			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")).substring(0, 10));
			messages.add(map);

		}
		cursor.close();
		return messages;

	}

	/**
	 * Returns the row with the highest updated value across all students, or null for an empty
	 * table; unlike fetchBySql it skips columns it cannot find and adds no display keys, and with
	 * limit 1 the loop runs once.
	 */
	public HashMap<String, String> getLastMessage() {

		HashMap<String, String> map = new HashMap<String, String>();

		String sql = "select * from " + tableName + " order by updated desc limit 1 ";

		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.getCount() == 0) {
			map = null;
			cursor.close();
		} else {

			while (cursor.moveToNext()) {
				for (String s: attr) {
					int i = cursor.getColumnIndex(s);

					if (i >= 0)
						map.put(s, cursor.getString(i));
				}
			}

			cursor.close();
		}

		return map;
	}

	/**
	 * Exact id match, with the id quoted by sqlEscapeString; returns the first mapped row or null
	 * when none matches.
	 */
	public HashMap<String, String> getMessage(String id) {

		HashMap<String, String> m = null;

		String sql = "select * from " + tableName + " where id= " + DatabaseUtils.sqlEscapeString(id);

		ArrayList<HashMap<String, String>> a = this.fetchBySql(sql);

		if (a.size() > 0) {
			Log.d(this.toString(), "a= " + a.toString());
			m = a.get(0);
		} else {
			Log.d(this.toString(), "return null ");
		}

		return m;
	}

	/**
	 * Matches ids starting with the given text, e.g. 12 matches 12, 120 and 12a; with several
	 * matches the first row SQLite returns is used, as the query sets no order.
	 */
	public HashMap<String, String> getMessageByPrefix(String id) {

		HashMap<String, String> m = null;

		String sql = "select * from " + tableName + " where id like " + DatabaseUtils.sqlEscapeString(id + "%");

		ArrayList<HashMap<String, String>> a = this.fetchBySql(sql);

		Log.d(this.toString(), "a.size()= " + a.size());

		if (a.size() > 0) {
			Log.d(this.toString(), "a= " + a.toString());
			m = a.get(0);
		} else {
			Log.d(this.toString(), "return null ");
		}

		return m;
	}

	/**
	 * The current student's messages other than pushType 7, newest update first; getNews and
	 * getNewsByCate take the pushType 7 rows instead.
	 */
	public ArrayList<HashMap<String, String>> getMessages() {

		String sql = "select * " + "from " + tableName + " where pushType != 7 AND studentId="
				+ cfg.getStudentMgr().getStudentId() + " order by updated desc ";

		return this.fetchBySql(sql);
	}

	public ArrayList<HashMap<String, String>> getNews() {

		String sql = "select * " + "from " + tableName + " where pushType = 7 AND studentId="
				+ cfg.getStudentMgr().getStudentId() + " order by updated desc ";

		return this.fetchBySql(sql);
	}

	/**
	 * cate 1 or 2 narrows to that catId, matching the ids from getNewsMenus; any other value, such
	 * as 0, returns all of the student's news.
	 */
	public ArrayList<HashMap<String, String>> getNewsByCate(String cate) {

		String sql = "select * " + "from " + tableName + " where pushType = 7 AND studentId="
				+ cfg.getStudentMgr().getStudentId();

		if (cate.equals("1")) {
			sql += " AND catId=1  ";
		} else if (cate.equals("2")) {
			sql += " AND catId=2 "; 
		}

		sql += " order by updated desc ";

		return this.fetchBySql(sql);
	}

    /**
     * Two fixed entries whose id values are the categories getNewsByCate accepts, labelled with
     * strings from cfg.
     */
    public ArrayList<HashMap<String, String>> getNewsMenus() {

        ArrayList<HashMap<String, String>> m = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        map = new HashMap<String, String>();
        map.put("id", "1");
        map.put("code", cfg.getStr(R.string.StudentActivities));
        m.add(map);

        map = new HashMap<String, String>();
        map.put("id", "2");
        map.put("code", cfg.getStr(R.string.ParentNews));
        m.add(map);

        return m;
    }

	/**
	 * Returns the number of objects the server sent, counted before addNew, so skipped objects
	 * still count; returns 0 when another call is running or the reply cannot be parsed.
	 */
	public int getNew() {

		int cnt = 0;

		if (getNewRunning) {
			Log.d("schoolapp-log", "  getNewRunning ");
			return cnt;
		}
		this.getNewRunning = true;

		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("updated", "" + this.getUpdated()));
		String ret = httpClient.doPost("message/getNewHcw", nvps);
		try {
			JSONObject json = new JSONObject(ret);
			// getString gives the value's text whether message is a JSON array or a string holding
			// one, and that text is parsed again here.
			JSONArray jsonRet = new JSONArray(json.getString("message"));
			cnt = jsonRet.length();

			if (cnt > 0) {
				Log.d("schoolapp-log", "message/getNewHcw cnt= " + cnt);
				this.addNew(jsonRet);
			}

			// The sync point advances only if parsing reaches here. addNew skips only the objects it
			// cannot store, so the rest of the batch is stored before it moves forward.
			this.setUpdated(json.getInt("updated"));

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("schoolapp-log", e.getMessage() + "  Exception found");
		}

		this.getNewRunning = false;
		return cnt;
	}

	/**
	 * Changes only m2sStatus on the row with this id; an unknown id changes nothing.
	 */
	public void updateM2sStatus(String id, int status) {

		ContentValues values = new ContentValues();
		values.put("m2sStatus", status);
		db.update(tableName, values, "id = ?", new String[] { id });

	}

}
