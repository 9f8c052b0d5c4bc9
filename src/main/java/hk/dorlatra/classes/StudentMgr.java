/*
 * Manages the signed-in user's students, stored as rows of the student table joined to their
 * school. getStudents loads every student of the user returned by cfg.getUserMgr().getId() into
 * string maps. init then picks one as the selected student, and setDefaultStudent makes that
 * choice persistent through the isCurrent flag. addStudent merges a student object from JSON into
 * the table and passes its school, msg and ntc parts to the other managers reached through cfg.
 * Other getters and getSubjects read from the selected student.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StudentMgr extends SchoolAppDBHelper {
    /**
     * Cached result of getStudents, filled by init; addStudent looks rows up here but does not
     * reload the list itself.
     */
    private ArrayList<HashMap<String, String>> students;
    /**
     * The selected student's row; getSchoolId, getStudentName and getStudentPhoto dereference it,
     * so they need a prior successful init.
     */
    private HashMap<String, String> mapStudent;
    private String tableName = "student";
    /**
     * Columns copied out of each cursor row and handed to insert and update.
     */
    private String[] attr = {"id", "studentName", "schoolId", "userId", "groupName","classNo", "updated","photo","isCurrent"};
    private String[] attrSubject = {"id", "name", "code","studentId"};
    /**
     * Stays empty until a student is selected; setDefaultStudent compares against it to skip
     * repeat selections.
     */
    private String defaultStudentId = "";

    public StudentMgr(Context cxt) {
        super(cxt);
        init();
    }

    public void init(){
        students = getStudents();
        if (students.size() == 0){
            Log.d("schoolapp-log", "Student not found, return ...");
        }else {
            Log.d("schoolapp-log", "init Students="+ students.toString());
            // getStudents may already have set mapStudent to the row flagged isCurrent, so the
            // first row is only a fallback, e.g. with a single student.
            if (mapStudent==null){
                mapStudent = students.get(0);
            }

            setDefaultStudent(mapStudent);
            // The school manager is initialised only after the selection, because it needs that
            // student's schoolId.
            cfg.getSchoolMgr().init(mapStudent.get("schoolId"));

            Log.d("schoolapp-log", "init defaultStudentId= " +defaultStudentId);
            Log.d("schoolapp-log", "init mapStudent= " +mapStudent.toString());
        }
    }

    /**
     * Inserts an unknown student, or overwrites a known one only when the incoming updated value
     * is larger. It then downloads any photo and forwards the nested school, msg and ntc data. Any
     * exception skips the remaining steps, but the init check at the end still runs.
     */
    public void addStudent(JSONObject jsonObj,int updated){
        try {
            Log.d("schoolapp-log", "addStudent="+jsonObj);
            HashMap<String, String> map = getStudentById(jsonObj.getString("id"));
            if (map==null){
                insert(tableName, attr, jsonObj);
            }else if (jsonObj.getInt("updated")>Integer.valueOf(map.get("updated")) ) {
                Log.d("schoolapp-log", "existing updated=" + map.get("updated") + " new=" + jsonObj.getInt("updated") + " going to update");
                update(jsonObj);
            }
            if (!jsonObj.getString("photo").equals("")) {
                Config.download(jsonObj.getString("photoUrl"), "/");
            }

            JSONObject jsonSchool = new JSONObject(jsonObj.getString("school"));
            cfg.getSchoolMgr().addNew(jsonSchool);
            cfg.getMsgMgr().addNew(jsonObj.getJSONArray("msg"));
            cfg.getMsgMgr().setUpdated(updated);
            cfg.getNtcMgr().addNew(jsonObj.getJSONArray("ntc"));
            cfg.getNtcMgr().setUpdated(updated);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("schoolapp-log", e.getMessage()+"  Exception on addStudent");
        }
        // If no student has been selected yet, e.g. on the first student ever added, this reloads
        // the list and selects one.
        if (getId().equals("")) init();
    }

    public String getId(){
        return getStudentId();
    }

    public String getSchoolId(){
        return mapStudent.get("schoolId");
    }

    public String getStudentId(){
        // Lazily fills the id from mapStudent, so after init this returns the selected student's
        // id; with no student at all it stays empty.
        if (defaultStudentId.equals("") && mapStudent!=null) defaultStudentId = mapStudent.get("id");
        return defaultStudentId;
    }

    public HashMap<String,String>getStudentById(String id){
        HashMap<String, String> map;
        for (int i = 0; i < students.size(); i++) {
            map = students.get(i);
            if (map.get("id").equals(id)){
                return map;
            }
        }
        return null;
    }

    public String getStudentName(){
        return mapStudent.get("studentName");
    }

    public String getStudentPhoto(){
        return mapStudent.get("photo");
    }


    /**
     * The joined schoolName is added to each map beyond the attr columns. Students whose school
     * row is absent are dropped by the inner join.
     */
    public ArrayList<HashMap<String, String>> getStudents(){
        ArrayList<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();

        Cursor cursor = db.rawQuery("select stu.*, sch.name as schoolName from student stu join school sch on stu.schoolId=sch.id where userId=?" , new String[] { cfg.getUserMgr().getId() });
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (String key: attr) {
                map.put(key, cursor.getString(cursor.getColumnIndex(key)));
            }
            // Stored photos are relative names, so a non-empty one is prefixed with Config.appDir
            // to form a local path; an empty one stays empty.
            if (!map.get("photo").isEmpty()){
                map.put("photo", Config.appDir+map.get("photo"));
            }

            map.put("schoolName", cursor.getString(cursor.getColumnIndex("schoolName")));

            // The status label and selection from the isCurrent flag apply only when the user has
            // more than one student.
            if (cursor.getInt(cursor.getColumnIndex("isCurrent"))==1 && cursor.getCount()>1) {
                map.put("status", "("+cfg.getStr(R.string.defaultStudent)+")");
                mapStudent = map;
            }
            tmp.add(map);
        }
        cursor.close();
        return tmp;
    }


    public ArrayList<HashMap<String, String>> getSubjects(){
        ArrayList<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = new HashMap<String, String>();
        // Two fixed entries, with ids "0" and "-1" and only id and code set, always head the list
        // ahead of the real subjects.
        map.put("id", "0");
        map.put("code", cfg.getStr(R.string.latest));
        tmp.add(map);
        map = new HashMap<String, String>();
        map.put("id", "-1");
        map.put("code", cfg.getStr(R.string.nearest));
        tmp.add(map);

        // Filters by defaultStudentId, so subjects follow whichever student setDefaultStudent last
        // selected.
        Cursor cursor = db.rawQuery("select * from subject where studentId=?" , new String[] { defaultStudentId });

        while (cursor.moveToNext()) {
            map = new HashMap<String, String>();
            for (String key: attrSubject) {
                map.put(key, cursor.getString(cursor.getColumnIndex(key)));
            }

            tmp.add(map);
        }
        cursor.close();
        return tmp;
    }

    public void setDefaultStudent(HashMap<String, String> map){
        Log.d("schoolapp-log", "setDefaultStudent start, defaultStudentId="+defaultStudentId +" map="+map);

        // Re-selecting the current student does nothing, which avoids rewriting flags and
        // resetting every manager.
        if (!defaultStudentId.equals(map.get("id")) ){
            defaultStudentId =  map.get("id");
            // Both updates together leave exactly one row with isCurrent=1, which getStudents
            // later reads back.
            db.execSQL("update student set isCurrent=1 where id=? " , new String[] { defaultStudentId });
            db.execSQL("update student set isCurrent=0 where id !=? " , new String[] { defaultStudentId });
            mapStudent=map;
            // Update tracking is keyed per student, so switching students switches which
            // last-update value is read.
            lastUpdateKey = "lastUpdateStu_"+defaultStudentId;
            lastUpdate = getUpdated();

            cfg.resetAllManager(false);
            Log.d("schoolapp-log", "setDefaultStudent finish defaultStudentId="+ map.get("id"));

        }
    }

    public void setDefaultStudentById(String id) {
        setDefaultStudent( getStudentById(id) );
    }


    /**
     * Logs one page of rows whose id exceeds lastId, at most limit_no of them; it returns nothing.
     */
    public void showAll(int lastId, int limit_no){
        Log.d("schoolapp-log", tableName+" showAll");
        HashMap<String, String> map ;
        String sqlStr = "select * from " + tableName + " where id>? limit ?";
        Cursor cursor = db.rawQuery(sqlStr , new String[]{lastId + "", limit_no + ""});

        while (cursor.moveToNext()) {
            map = new HashMap<String, String>();
            for (String key: attr) {
                map.put(key, cursor.getString(cursor.getColumnIndex(key)));
            }
            Log.d("schoolapp-log", map.toString());
        }
        cursor.close();
    }


    public void update(JSONObject jsonObj){
        update(tableName,attr, jsonObj);
    }

}
