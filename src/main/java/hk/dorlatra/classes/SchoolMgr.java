package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

// Class that uses the schoolId to find the current school data, and has the methods to add new school and update school.
public class SchoolMgr extends SchoolAppDBHelper{

  private String schoolId;
  private String tableName="school";
  private String[] attr={"id","name","enName","areaCode","tel","link","address","attachmentPath","schoolPic","calendar","schoolCalendar","updated","homeworkSignature","modules"};
  private ArrayList <HashMap<String, String>> schools=new ArrayList<>();
  private HashMap<String, String> mapSchool;



  public SchoolMgr(Context context){
    super(context);
    //Load all schools from the SQLite database; the last one becomes the current school.
    Cursor c1 = db.rawQuery("select * from school", null);
    if (c1.getCount()==0) {
      Log.d("schoolapp-log","school not found, return ...");
    } else {
      while (c1.moveToNext()) {
        HashMap<String,String> map=new HashMap<>();
        for(String s: attr) map.put(s, c1.getString(c1.getColumnIndex(s)) );

        mapSchool=map;
        schools.add(map);
      }
      Log.d("schoolapp-log","schools="+schools);
    }
    c1.close();
  }

  //Method to load the school with the given id as the current school
  protected void init(String id){
    Log.d("schoolapp-log","SchoolMgr init");
    schoolId=id;
    mapSchool=new HashMap<>();

    Cursor c1 = db.rawQuery("select * from school where id=?", new String[] {id});
    while (c1.moveToNext()) {
      for(String s: attr) mapSchool.put(s, c1.getString(c1.getColumnIndex(s)) );
    }
    c1.close();
    Log.d("schoolapp-log","mapSchool: "+mapSchool.toString());
  }

//Method to insert a new school
  public void addNew(JSONObject jsonObj){
    Log.d(this.toString(), "addSchool jsonObj=" + jsonObj);
    try {
      if (!isExist(tableName,  "id", jsonObj.getString("id")) ) {

        ContentValues values = new ContentValues();
        for(String s: attr) values.put(s, jsonObj.getString(s));
        db.insert(tableName, null, values);

      } else {
        Log.d(this.toString(),"schoolMgr addNew isExist id="+jsonObj.getString("id") );
        // Compared with this school's stored row; only the current school is loaded again.
        Cursor c1 = db.rawQuery("select updated from school where id=?", new String[] {jsonObj.getString("id")});
        c1.moveToFirst();
        int updated = c1.getInt(0);
        c1.close();
        if (jsonObj.getInt("updated")>updated) {
          Log.d("schoolapp-log","school existing updated="+  updated + " new="+jsonObj.getInt("updated") + " going to update");
          update(jsonObj);
          if (jsonObj.getString("id").equals(schoolId)) init(schoolId);
        }
      }

      if (!jsonObj.getString("schoolPic").equals(""))
        Config.download(jsonObj.getString("schoolPic"),jsonObj.getString("attachmentPath"));

      if (!jsonObj.getString("schoolCalendar").equals(""))
        Config.download(jsonObj.getString("schoolCalendar"),jsonObj.getString("attachmentPath"));

    }catch (Exception e){
      e.printStackTrace();
      Log.d("schoolapp-log",e.getMessage()+"  Exception on addSchool");
    }
  }

  //Method to check subscription on the given school id. If the end date of the subscription is before the current date, the school account is
  //deemed invalid.
  public boolean checkSubscription() {
    boolean letgo=true;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    Calendar currentDate = Calendar.getInstance();
    String now = sdf.format(currentDate.getTime());

    try{
      JSONObject sub=new JSONObject(mapSchool.get("subscription"));
      Date endDate = sdf.parse(sub.getString("endDate"));
      Date today = sdf.parse(now);


      letgo=today.before(endDate);
      if (!letgo) Log.d("schoolapp-log","subscription expired id="+sub.getString("id")  + " endDate="+endDate);

    }catch (Exception e){
      e.printStackTrace();
    }
    return letgo;
  }


  //Get the data within map of school
  public HashMap<String,String> getSchool(){
    return mapSchool;
  }

  //Get the data within the school with the given school id
  public HashMap<String, String> getSchoolById (String schoolId) {

    for (int i = 0; i < schools.size(); i++) {
      HashMap<String, String> map=schools.get(i);
      if (map.get ("id").equals(schoolId) ) return map;
    }
    return null;
  }

  //Get the school id
  public String getSchoolId(){
    return schoolId;
  }

  //Get the path of the schools calendar
  public String getCalendarPath(){
    String path="";
    if(!mapSchool.get("calendar").equals("")){
      path= Config.appDir + mapSchool.get("attachmentPath") + "/"+ mapSchool.get("calendar");
    }
    return path;
  }

  //Method to get the various school modules
  public ArrayList getModules() {
    String modules;
    try{
      modules=mapSchool.get("modules");
    }catch(Exception e){
      Log.d("schoolapp-log", "getModules modules=null, set default values");
      Log.d("schoolapp-log", "SchoolMgr getModules Exception found: " + e.getMessage());
      e.printStackTrace();
      modules="message,notice,homework,leave";
    }


    return new ArrayList(Arrays.asList(modules.split(",")));
  }
  //Method that checks to see if a certain module is enabled within the school
  public boolean enabledModule(String m) {
    return mapSchool.get("modules").indexOf(m) >=0;
  }
  //Method to get the path of the school picture
  public String getPicPath(){
    String path="";
    if(!mapSchool.get("schoolPic").equals("")){
      // addNew downloads schoolPic, a link, under the last part of its path.
      String[] tmp = mapSchool.get("schoolPic").split("/");
      path=Config.appDir + mapSchool.get("attachmentPath") + "/"+ tmp[tmp.length-1];
    }
    return path;
  }
  //Method to update school information
  public void update(JSONObject jsonObj){
    update(tableName, attr, jsonObj);
  }



}
