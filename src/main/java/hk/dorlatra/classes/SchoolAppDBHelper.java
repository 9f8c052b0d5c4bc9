/*
 * Opens one SQLite database that every instance shares through a static handle, builds the full
 * schema on a fresh install and migrates older installs step by step. It also offers id-keyed
 * insert, update, existence and dump helpers for subclasses such as SchoolMgr. insert and update
 * both check the id through isExist first, then pass the row's updated value to setUpdated.
 * setUpdated keeps a high-water mark in the app's SharedPreferences under lastUpdateKey. The
 * constructor must set up the preferences editor before opening the database, because opening can
 * run onUpgrade, whose first step clears those preferences.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

// This class is a helper for the SQLite database that creates the various tables for the app data  with the appropriate columns
// Contains a dump method that prints out an entire table, an insert method that adds a new record into a table with given column values and
// an isExist method that checks for an existing record in a specified table.
public class SchoolAppDBHelper extends SQLiteOpenHelper {
  /**
   * Raising this number makes the framework call onUpgrade on existing installs. Each raise needs
   * a new upgradeVn step in onUpgrade and the same change in the onCreate schema, which fresh
   * installs get instead.
   */
  private static final int DATABASE_VERSION = 15;
  private static final String DATABASE_NAME = "schoolapp.db";



  /**
   * Static, so the first helper constructed opens the connection and every later instance, of any
   * subclass, reuses it instead of opening its own.
   */
  protected static SQLiteDatabase db;
  protected SharedPreferences settings;
  protected SharedPreferences.Editor editor;
  /**
   * Empty by default, which makes getUpdated a constant 0 and setUpdated a no-op; a subclass sets
   * its own key to keep a per-table marker.
   */
  protected String lastUpdateKey = "";
  /**
   * In-memory copy of the stored marker; 0 means it has not yet been read from preferences.
   */
  protected int lastUpdate = 0;

  protected int page = 0;
  protected int rpp = 10;
  protected Config cfg = Config.getConfig();

  public SchoolAppDBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    cfg.init(context);

    // Settings come from cfg only after cfg.init(context) has run on the line above.
    settings = cfg.getSettings();
    editor = settings.edit();

    // Only the first instance opens the database. getWritableDatabase can trigger onCreate or
    // onUpgrade, and upgradeV1 uses editor, which is why editor is assigned before this point.
    if (db == null) {
      db = getWritableDatabase();
    }

  }


  //Print table records
  public void dump(String tableName, String[] attr) {
    Log.d("schoolapp-log",tableName + " dump start");
    // Reads every column, but only names listed in attr are logged. A name the table lacks gives
    // index -1 and is skipped, so an empty attr logs one empty map per row.
    Cursor cursor = db.rawQuery("select * from " + tableName + " ", null);
    while (cursor.moveToNext()) {
      HashMap map=new HashMap<>();
      for(String s: attr) {
        int i=cursor.getColumnIndex(s);
        if (i>=0) map.put(s, cursor.getString(i));
      }
      Log.d("schoolapp-log",map.toString());
    }
    cursor.close();
  }

  //Insert method, takes in database table name, inserted column name and column values
  public boolean insert(String tableName, String[] attr, JSONObject jsonObj) {
    boolean ret=false;
    try {
      // Rows are keyed by the JSON id: an existing id leaves the row untouched and returns false,
      // and changing it takes update instead.
      if (!isExist(tableName, "id", jsonObj.getString("id"))) {
        ContentValues values = new ContentValues();
        // Every attr name must exist in jsonObj; otherwise getString throws, nothing is inserted
        // and the catch returns false. Values go in as strings, and SQLite's column affinity
        // stores numeric text as integers in INTEGER columns.
        for(String s: attr) values.put(s, jsonObj.getString(s));
        db.insert(tableName, null, values);
        // Feeds the row's updated value into the marker, which setUpdated only moves forward.
        if (jsonObj.has("updated")) setUpdated(jsonObj.getInt("updated"));
        Log.d(this.toString(), tableName + " addNew id=" + jsonObj.getString("id"));
        ret=true;
      } else {
        Log.d(this.toString(), tableName + " addNew isExist id=" + jsonObj.getString("id"));
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(this.toString(), tableName + " addNew Exception found");
      Log.d(this.toString(), e.getMessage());
    }
    return ret;
  }

  //isExist method, compares whether a value in a column exists in a specified table
  public boolean isExist(String TableName, String dbfield, String fieldValue) {
    boolean isEx = false;
    // Table and column names are joined into the SQL text, so they must be real identifiers; only
    // the value is bound as a parameter. Any count of one or more matching rows gives true.
    String Query = "Select * from " + TableName + " where " + dbfield + "= ?";
    Cursor cursor = db.rawQuery(Query, new String[] { String.valueOf(fieldValue) });
    if (cursor.getCount() > 0) {
      isEx = true;
    }
    cursor.close();
    return isEx;
  }

  /**
   * Runs the same single-column query as isExist.
   */
  public boolean isExistCompound(String TableName, String dbfield, String fieldValue) {
    boolean isEx = false;
    String Query = "Select * from " + TableName + " where " + dbfield + "= ?";
    Cursor cursor = db.rawQuery(Query, new String[] { String.valueOf(fieldValue) });
    if (cursor.getCount() > 0) {
      isEx = true;
    }
    cursor.close();
    return isEx;
  }

  @Override
  public void onCreate(SQLiteDatabase sqliteDb) {
    // Builds the current schema in one pass for a fresh install, so it must match the result of
    // running every upgrade step in onUpgrade. subject and schedule_day have no primary key, and
    // message, notice, homework and leave use text ids.
    String[] ary = {

        "CREATE TABLE user ( id INTEGER PRIMARY KEY, name CHAR, areaCode CHAR, tel CHAR, password CHAR, updated INTEGER, status INTEGER  );",
        "CREATE TABLE student ( id INTEGER PRIMARY KEY, studentName CHAR, schoolId INTEGER, userId INTEGER, groupName CHAR, classNo CHAR, updated INTEGER, isCurrent INTEGER, photo CHAR  );",
        "CREATE TABLE school ( id INTEGER PRIMARY KEY, name CHAR, enName CHAR, areaCode CHAR, tel CHAR, link CHAR, address CHAR, attachmentPath CHAR, schoolPic CHAR, calendar CHAR, schoolCalendar CHAR, updated INTEGER, homeworkSignature INTEGER, sjt CHAR, modules CHAR );",
        "CREATE TABLE subject ( id INTEGER, studentId INTEGER, name CHAR, code CHAR  );",
        "CREATE TABLE message ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, pushType INTEGER, refId INTEGER, updated INTEGER, publishDate CHAR , groupName CHAR, m2sStatus INTEGER, sender CHAR, foto CHAR, fileName CHAR, catId CHAR, title CHAR, attachments CHAR );",
        "CREATE TABLE notice ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, code CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, signDate CHAR, n2sStatus INTEGER, n2sUpdated INTEGER, expiryDate CHAR, expire INTEGER, needReply INTEGER, noticeFieldAnswer CHAR, updated INTEGER, publishDate CHAR, groupName CHAR, sender CHAR, attachments CHAR );",
        "CREATE TABLE homework ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, subjectId INTEGER, groupId INTEGER, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, publishDate CHAR, handinDate CHAR, updated INTEGER, missing INTEGER, remark CHAR, marks CHAR, groupName CHAR );",
        "CREATE TABLE leave ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, startDate CHAR, ampmStartDate CHAR, endDate CHAR, ampmEndDate CHAR, remark CHAR, created CHAR, leaveType INTEGER, status CHAR, sta INTEGER, updated INTEGER );",
        "CREATE TABLE schedule ( id INTEGER PRIMARY KEY, schoolId INTEGER, type CHAR, title CHAR, sDate CHAR, eDate CHAR, created CHAR, updated INTEGER );",
        "CREATE TABLE schedule_day (  scheduleId INTEGER, sDate CHAR );",
        "CREATE TABLE homework_reply ( id INTEGER PRIMARY KEY, studentId INTEGER, publishDate CHAR, userId INTEGER, status INTEGER, updated INTEGER );",
        "CREATE TABLE group2student ( id INTEGER PRIMARY KEY, studentId INTEGER, groupName CHAR, groupId INTEGER );",
        "CREATE TABLE attendance_report ( id INTEGER PRIMARY KEY, studentId INTEGER, payDate CHAR, leaveType INTEGER, inDate CHAR, inTime CHAR, inPic CHAR, outDate CHAR, outTime CHAR, outPic CHAR, exempt CHAR, remark CHAR, late INTEGER, early INTEGER, status INTEGER, updated INTEGER );"

    };

    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqliteDb, int oldVersion, int newVersion) {
    Log.d("schoolapp-log"," DBHelper onUpgrade: oldVersion=" + oldVersion + " newVersion=" + newVersion);
    // Steps are cumulative and run in order, each upgradeVn moving version n to n+1: an install at
    // version 12 runs upgradeV12, upgradeV13 and upgradeV14 to reach 15. Later steps rely on
    // columns that earlier ones created.
    if (oldVersion<2) upgradeV1(sqliteDb);
    if (oldVersion<3) upgradeV2(sqliteDb);
    if (oldVersion<4) upgradeV3(sqliteDb);
    if (oldVersion<5) upgradeV4(sqliteDb);
    if (oldVersion<6) upgradeV5(sqliteDb);
    if (oldVersion<7) upgradeV6(sqliteDb);
    if (oldVersion<8) upgradeV7(sqliteDb);
    if (oldVersion<9) upgradeV8(sqliteDb);
    if (oldVersion<10) upgradeV9(sqliteDb);
    if (oldVersion<11) upgradeV10(sqliteDb);
    if (oldVersion<12) upgradeV11(sqliteDb);
    if (oldVersion<13) upgradeV12(sqliteDb);
    if (oldVersion<14) upgradeV13(sqliteDb);
    if (oldVersion<15) upgradeV14(sqliteDb);
  }

  /**
   * Drops and recreates four tables in their version 2 shape, losing their rows; columns added
   * since then come from the later steps.
   */
  private void upgradeV1(SQLiteDatabase sqliteDb) {
    //upgrade database from v1 to v2
    String[] ary = {
        "DROP TABLE message ",
        "DROP TABLE notice  ",
        "DROP TABLE homework  ",
        "DROP TABLE leave ",
        "CREATE TABLE message ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, pushType INTEGER, refId INTEGER, updated INTEGER, publishDate CHAR )",
        "CREATE TABLE notice ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, code CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, signDate CHAR, n2sStatus INTEGER, n2sUpdated INTEGER, expiryDate CHAR, expire INTEGER, needReply INTEGER, noticeFieldAnswer CHAR, updated INTEGER, publishDate CHAR )",
        "CREATE TABLE homework ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, subjectId INTEGER, groupId INTEGER, fileName CHAR, attachment CHAR, attachmentPath CHAR, publishDate CHAR, handinDate CHAR, updated INTEGER )",
        "CREATE TABLE leave ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, startDate CHAR, ampmStartDate CHAR, endDate CHAR, ampmEndDate CHAR, remark CHAR, created CHAR, leaveType INTEGER, status CHAR, sta INTEGER, updated INTEGER )"
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }

    // Clears every saved preference, not only the last-update markers, so getUpdated then falls
    // back to its "0" default.
    editor.clear();
    editor.commit();
  }

  private void upgradeV2(SQLiteDatabase sqliteDb) {
    // SQLite's ALTER TABLE adds one column per statement, hence three statements; existing rows
    // get NULL in each new column.
    String sql = "ALTER TABLE homework ADD missing INTEGER;";
    sqliteDb.execSQL(sql); Log.d(this.toString(), sql);

    sql = "ALTER TABLE homework ADD remark CHAR;";
    sqliteDb.execSQL(sql); Log.d(this.toString(), sql);

    sql = "ALTER TABLE homework ADD marks CHAR;";
    sqliteDb.execSQL(sql); Log.d(this.toString(), sql);
  }

  private void upgradeV3(SQLiteDatabase sqliteDb) {
    String sql = "ALTER TABLE school ADD modules CHAR;";
    sqliteDb.execSQL(sql); Log.d(this.toString(), sql);

    sql = "ALTER TABLE user ADD status INTEGER;";
    sqliteDb.execSQL(sql); Log.d(this.toString(), sql);

    sql = "ALTER TABLE notice ADD attachmentUrl CHAR;";
    sqliteDb.execSQL(sql); Log.d(this.toString(), sql);

    sql = "ALTER TABLE homework ADD attachmentUrl CHAR;";
    sqliteDb.execSQL(sql); Log.d(this.toString(), sql);
  }

  private void upgradeV4(SQLiteDatabase sqliteDb) {
    // Data-only step that gives every school row the same module list in the modules column
    // created by upgradeV3.
    String sql = "UPDATE school set modules='news,notice,message';";
    sqliteDb.execSQL(sql); Log.d(this.toString(), sql);
  }

  private void upgradeV5(SQLiteDatabase sqliteDb) {
    // Gives every existing user the value 1 in the status column created by upgradeV3.
    String sql = "UPDATE user set status=1;";
    sqliteDb.execSQL(sql); Log.d(this.toString(), sql);
  }

  private void upgradeV6(SQLiteDatabase sqliteDb) {
    // The DEFAULT clause fills existing rows with an empty string rather than NULL, and later
    // steps follow the same pattern.
    String[] ary = {
        "ALTER TABLE message ADD groupName CHAR DEFAULT '' ",
        "ALTER TABLE notice ADD groupName CHAR DEFAULT '' "
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  private void upgradeV7(SQLiteDatabase sqliteDb) {
    String[] ary = {
        "ALTER TABLE message ADD m2sStatus INTEGER DEFAULT 0 ",
        "ALTER TABLE message ADD sender CHAR DEFAULT 'Admin' ",
        "ALTER TABLE notice ADD sender CHAR DEFAULT 'Admin' "
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  private void upgradeV8(SQLiteDatabase sqliteDb) {
    String[] ary = {
        "ALTER TABLE schedule ADD type CHAR DEFAULT '假期' "
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  private void upgradeV9(SQLiteDatabase sqliteDb) {
    // Creates attendance_report without outPic; upgradeV10 adds that column, so together the two
    // steps match the onCreate definition.
    String[] ary = {
        "CREATE TABLE attendance_report ( id INTEGER PRIMARY KEY, studentId INTEGER, payDate CHAR, leaveType INTEGER, inDate CHAR, inTime CHAR, inPic CHAR, outDate CHAR, outTime CHAR, exempt CHAR, remark CHAR, late INTEGER, early INTEGER, status INTEGER, updated INTEGER );"
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  private void upgradeV10(SQLiteDatabase sqliteDb) {
    String[] ary = {
        "ALTER TABLE student ADD photo CHAR DEFAULT 'avatar-240x320.png' ",
        "ALTER TABLE attendance_report ADD outPic CHAR DEFAULT '' "
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  private void upgradeV11(SQLiteDatabase sqliteDb) {
    String[] ary = {
        "ALTER TABLE message ADD foto CHAR DEFAULT '' ",
        "ALTER TABLE message ADD fileName CHAR DEFAULT '' ",
        "ALTER TABLE message ADD catId CHAR DEFAULT '' ",
        "ALTER TABLE message ADD title CHAR DEFAULT '' "
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  private void upgradeV12(SQLiteDatabase sqliteDb) {
    String[] ary = {
        "ALTER TABLE homework ADD groupName CHAR DEFAULT '' "
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  private void upgradeV13(SQLiteDatabase sqliteDb) {
    String[] ary = {
        "ALTER TABLE message ADD attachments CHAR DEFAULT '' "
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  private void upgradeV14(SQLiteDatabase sqliteDb) {
    String[] ary = {
        "ALTER TABLE notice ADD attachments CHAR DEFAULT '' "
    };
    for (int i = 0; i < ary.length; i++) {
      Log.d(this.toString(), ary[i]);
      sqliteDb.execSQL(ary[i]);
    }
  }

  public int getUpdated() {
    int u=0;
    // With a key set and lastUpdate 0, the stored string is parsed and cached, for example "120"
    // gives 120. A stored "0" or a missing key keeps lastUpdate at 0, so preferences are read
    // again on the next call. A non-numeric stored string makes Integer.valueOf throw.
    if (lastUpdateKey.equals("")) {
      u=0;
    } else {
      if (lastUpdate==0) lastUpdate=Integer.valueOf(settings.getString (lastUpdateKey, "0"));
      u=lastUpdate;
    }
    return u;
  }

  public void setUpdated(int updated) {
    if (lastUpdateKey.equals("")) {
    } else {
      // Only raises the marker: with lastUpdate 120, setUpdated(100) changes nothing and
      // setUpdated(150) stores "150". The comparison uses the in-memory field, not the stored
      // preference, and that field is 0 until getUpdated or an earlier setUpdated fills it.
      if (updated>lastUpdate) {
        lastUpdate = updated;
        editor.putString(lastUpdateKey, ""+updated);
        editor.commit();
      }
    }
  }

  public boolean update(String tableName, String[] attr, JSONObject jsonObj) {
    boolean ret=false;
    try {
      // Mirror of insert: a missing id is only logged and returns false, and no row is created. An
      // existing row gets every attr column overwritten, with the same exception handling as
      // insert.
      if (!isExist(tableName, "id", jsonObj.getString("id"))) {
        Log.d(this.toString(), tableName + " update id=" + jsonObj.getString("id"));
      } else {
        ContentValues values = new ContentValues();
        for(String s: attr) values.put(s, jsonObj.getString(s));
        db.update(tableName, values, "id = ?", new String[] { jsonObj.getString("id") } );
        if (jsonObj.has("updated")) setUpdated(jsonObj.getInt("updated"));
        Log.d(this.toString(), tableName + " update success id=" + jsonObj.getString("id"));
        ret=true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(this.toString(), tableName + " update Exception found");
      Log.d(this.toString(), e.getMessage());
    }
    return ret;
  }

}
