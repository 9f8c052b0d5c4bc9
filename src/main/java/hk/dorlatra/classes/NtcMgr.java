/*
 * Keeps the local notice table in step with the server and maps its rows for list screens. getNew
 * posts the stored sync value, addNew upserts each returned object by id, and the server's new
 * sync value is then stored. fetchBySql adds icon, ItemTitle, ItemDate, signed and attachmentIcon
 * keys from the reply status and attachment fields. deleteOld also removes each old notice's
 * attachment file, but only when its path resolves inside Config.appDir. updateAnswer and
 * updateN2sStatus change reply fields on one row.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

public class NtcMgr extends SchoolAppDBHelper {

	private String tableName = "notice";
	/**
	 * Every key must be present in each server object and every column in each fetched row.
	 */
	private String[] attr = new String[] { "id", "groupName", "studentId", "title", "content", "code", "fileName", "attachment", "attachmentPath", "attachmentUrl", "updated", "publishDate", "signDate", "n2sStatus", "n2sUpdated", "expiryDate", "expire", "needReply", "noticeFieldAnswer", "sender", "attachments" };
	/**
	 * Replaced by a fresh list on each fetchBySql call, so earlier results are not changed by
	 * later queries.
	 */
	private ArrayList<HashMap<String, String>> notices;
	private HashMap<String, String> ntc;

	public NtcMgr(Context ctx) {
		super(ctx);
		Log.d("schoolapp-log", "NtcMgr init");
		// The key carries the student id, e.g. student 42 gives lastUpdateNtc_42, so each student
		// keeps a separate sync point.
		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateNtc_" + cfg.getStudentMgr().getStudentId();

			lastUpdate = this.getUpdated();
		}
	}

	/**
	 * An object missing any attr key throws inside the try, is logged and skipped, and the loop
	 * goes on with the next object.
	 */
	@SuppressWarnings("null")
	public void addNew(JSONArray ary) {

		for (int i = 0; i < ary.length(); i++) {
			try {
				JSONObject jsonObj = ary.getJSONObject(i);
				ContentValues values = new ContentValues();

				for (String s: attr)
					values.put(s, jsonObj.getString(s));

				// insert new rows, update existing ones
				if (!this.isExist(tableName, "id", jsonObj.getString("id"))) {
					db.insert(tableName, null, values);
				} else {
					db.update(tableName, values, "id = ?", new String[] { jsonObj.getString("id") });
					Log.d("schoolapp-log", "NtcMgr update id=" + jsonObj.getString("id"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("schoolapp-log", "NtcMgr addNew Exception found: " + e.getMessage());

			}
		}
	}

	public void dump() {
		super.dump(tableName, attr);
	}

	public HashMap<String, String> getNotice(String id) {
		String sql = "select * from " + tableName + " where id= " + DatabaseUtils.sqlEscapeString(id);
		ArrayList<HashMap<String, String>> a = this.fetchBySql(sql);
		return a.size() > 0 ? a.get(0) : null;
	}

	/**
	 * n2sStatus 6 counts as replied and picks both the icon and, unless needReply is 0, the signed
	 * label; e.g. needReply 1 with status 3 gives the pending icon and Pending, while needReply 0
	 * with status 6 gives the replied icon but NoReply.
	 */
	public ArrayList<HashMap<String, String>> fetchBySql(final String sql) {
		notices = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (String s: attr)
				map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			if (cursor.getString(cursor.getColumnIndex("n2sStatus")).equals("6")) {
				map.put("icon", "" + R.drawable.ntc_replied);
			} else {
				map.put("icon", "" + R.drawable.ntc_pending);
			}
			map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));

			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")).substring(0, 10));
			if (cursor.getString(cursor.getColumnIndex("needReply")).equals("0")) {
				map.put("signed", cfg.getStr(R.string.NoReply));
			} else if (cursor.getString(cursor.getColumnIndex("n2sStatus")).equals("6")) {
				map.put("signed", cfg.getStr(R.string.Replied)); // Replied
			} else {
				map.put("signed", cfg.getStr(R.string.Pending)); // not replied
			}
			// attachmentIcon is set only for a non-empty attachment, so rows without one lack the
			// key.
			if (!cursor.getString(cursor.getColumnIndex("attachment")).equals("")) {
				map.put("attachmentIcon", "" + R.drawable.attached); // file attachment
			}
			notices.add(map);

		}
		cursor.close();
		return notices;

	}

	/**
	 * The ids 0, 1 and 2 are the status values getNoticesByStatus accepts.
	 */
	public ArrayList<HashMap<String, String>> getMenus() {
		ArrayList<HashMap<String, String>> m = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();

		map = new HashMap<String, String>();
		map.put("id", "0");
		map.put("code", cfg.getStr(R.string.all));
		m.add(map);
		map = new HashMap<String, String>();
		map.put("id", "1");
		map.put("code", cfg.getStr(R.string.notSigned));
		m.add(map);
		map = new HashMap<String, String>();
		map.put("id", "2");
		map.put("code", cfg.getStr(R.string.signed));
		m.add(map);
		return m;
	}

	/**
	 * Goes through fetchBySql so each old row, across all students, yields its id, attachmentPath
	 * and attachment; each file is removed before its row.
	 */
	public void deleteOld(long t) {

		// pick out the old notices and delete their attachments
		String sql = "select * from " + tableName + " where updated <" + t + " order by updated  ";
		ArrayList<HashMap<String, String>> items = this.fetchBySql(sql);
		for (int i = 0; i < items.size(); i++) {
			HashMap<String, String> map = items.get(i);
			// file delete
			java.io.File file = new File(Config.appDir + map.get("attachmentPath") + map.get("attachment"));
			// A path that resolves outside appDir leaves the file on disk, but the row below is
			// still deleted.
			if (isInsideAppDir(file) && file.exists()) {
				Log.d("schoolapp-log", "deleting ntc file=" + Config.appDir + map.get("attachmentPath") + map.get("attachment"));
				file.delete();
			}
			// database delete
			db.delete(tableName, "id=" + map.get("id"), null);
		}
	}

	/**
	 * Compares canonical paths, so .. and symbolic links are resolved first; the trailing
	 * separator keeps a sibling from passing, e.g. with base /base/ the path /basex/f fails. Any
	 * IOException gives false, which keeps the file.
	 */
	private static boolean isInsideAppDir(File file) {
		try {
			String base = new File(Config.appDir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Newest update first, with ties broken by the higher id.
	 */
	public ArrayList<HashMap<String, String>> getNotices() {
		String sql = "select * from " + tableName + " where studentId= " + cfg.getStudentMgr().getStudentId();
		sql += " order by updated desc, id desc ";
		return this.fetchBySql(sql);
	}

	/**
	 * publishDate must equal the stored text exactly, so a stored timestamp with a time part only
	 * matches the same full text.
	 */
	public ArrayList<HashMap<String, String>> getNoticesByDate(String publishDate) {
		String sql = "select * from " + tableName + " where studentId= " + cfg.getStudentMgr().getStudentId();
		sql += " AND publishDate= " + DatabaseUtils.sqlEscapeString(publishDate) + " order by id desc ";
		return this.fetchBySql(sql);
	}

	/**
	 * 1 gives notices still awaiting a reply, 2 replied ones, and any other value, such as 0, all
	 * of the student's notices.
	 */
	public ArrayList<HashMap<String, String>> getNoticesByStatus(String id) {
		String sql = "select * from " + tableName + " where studentId= " + cfg.getStudentMgr().getStudentId();
		if (id.equals("1")) {
			sql += " AND needReply=1 AND n2sStatus!=6 ";
		} else if (id.equals("2")) {
			sql += " AND n2sStatus=6";
		}
		sql += " order by publishDate desc, id desc ";
		return this.fetchBySql(sql);
	}

	/**
	 * Returns the count the server sent, or 0 when parsing fails before the array is read, in
	 * which case the sync value stays as it was; unlike the message sync it has no guard against a
	 * second call running.
	 */
	public int getNew() {
		int cnt = 0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("updated", "" + this.getUpdated()));
		String ret = httpClient.doPost("notice/getNew4", nvps);

		try {
			JSONObject json = new JSONObject(ret);
			JSONArray jsonRet = new JSONArray(json.getString("notice"));
			cnt = jsonRet.length();

			if (cnt > 0) {
				this.addNew(jsonRet);
			}
			this.setUpdated(json.getInt("updated"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("schoolapp-log", e.getMessage() + "  Exception found");
		}

		return cnt;
	}

	/**
	 * notice must be a JSON object text carrying n2sStatus, n2sUpdated and noticeFieldAnswer; if
	 * any is missing or parsing fails, nothing is written and the error is only printed.
	 */
	public void updateAnswer(String id, String notice) {
		Log.d(this.toString(), "update notice id=" + id);

		try {
			JSONObject jsonObj = new JSONObject(notice);
			ContentValues values = new ContentValues();
			values.put("n2sStatus", jsonObj.getString("n2sStatus"));
			values.put("n2sUpdated", jsonObj.getString("n2sUpdated"));
			values.put("noticeFieldAnswer", jsonObj.getString("noticeFieldAnswer"));
			db.update(tableName, values, "id = ?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes only n2sStatus on the row with this id; an unknown id changes nothing.
	 */
	public void updateN2sStatus(String id, int status) {

		ContentValues values = new ContentValues();
		values.put("n2sStatus", status);
		db.update(tableName, values, "id = ?", new String[] { id });
	}

}
