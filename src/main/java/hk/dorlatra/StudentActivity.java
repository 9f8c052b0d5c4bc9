package hk.dorlatra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.classes.StudentMgr;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the parent's children with the default marked; choosing one makes it the default and
 * ends the screen with RESULT_OK.
 */
public class StudentActivity extends SchoolAppAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final StudentMgr stuMgr = cfg.getStudentMgr();
        // reload, so children added since the manager was made are in its list
        stuMgr.init();
        ArrayList<HashMap<String, String>> items = stuMgr.getStudents();
        ListView lv = new ListView(this);
        lv.setAdapter(new SchoolAppAdapter(this, items, R.layout.list_hwk,
                new String[] { "studentName", "schoolName", "groupName", "status" },
                new int[] { R.id.ItemTitle, R.id.ItemDate, R.id.handinDate, R.id.signed }));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stuMgr.setDefaultStudentById("" + id);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        setContentView(lv);
    }
}
