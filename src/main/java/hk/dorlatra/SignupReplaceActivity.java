/*
 * Turns the JSON in the "ret" extra into list rows, then on a tap records the chosen device id
 * with setReplaceDeviceId and runs the device's replace call on a worker thread. A JSON answer
 * with code 1 closes the dialog and finishes the screen. Any other answer, or one that does not
 * parse, closes the dialog and toasts the server's msg or the noNetwork text.
 */
package hk.dorlatra;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shown when the parent has no free device slot: lists the registered devices from the
 * loginTrack answer ("ret"); choosing one replaces it with this device (RESULT_OK when the
 * server agrees), cancel ends with RESULT_CANCELED.
 */
public class SignupReplaceActivity extends SchoolAppAty {
    private ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_replace);
        // A missing extra or bad JSON is only logged: devices keeps the rows read so far, possibly
        // none, and that empty or partial list is still shown.
        try {
            JSONArray ary = new JSONObject(extras.getString("ret")).getJSONArray("devices");
            for (int i = 0; i < ary.length(); i++) {
                HashMap<String, String> map = Config.json2map(ary.getJSONObject(i));
                // For example model A1 and deviceType phone give the title "A1 (phone)"; a key
                // that json2map leaves out shows as null.
                map.put("ItemTitle", map.get("model") + " (" + map.get("deviceType") + ")");
                map.put("ItemDate", map.get("lastLogin"));
                devices.add(map);
            }
        } catch (Exception e) {
            Log.d(Config.LOG_TAG, "SignupReplaceActivity: " + e.getMessage());
        }
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(new SimpleAdapter(this, devices, android.R.layout.simple_list_item_2,
                new String[] { "ItemTitle", "ItemDate" }, new int[] { android.R.id.text1, android.R.id.text2 }));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes devices directly, since the adapter shows that same list in the
                // same order.
                cfg.getDevice().setReplaceDeviceId(devices.get(position).get("id"));
                showProgressDialog();
                new Thread(new ReplaceRunnable()).start();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    class ReplaceRunnable implements Runnable {
        public void run() {
            String msg = getString(R.string.noNetwork);
            try {
                JSONObject json = new JSONObject(cfg.getDevice().replace());
                // msg is read before code is checked, so a refusal shows the server's text; if
                // parsing fails first, the noNetwork text stays.
                msg = json.getString("msg");
                if (json.getInt("code") == 1) {
                    closeProgressDialog();
                    setResult(Activity.RESULT_OK);
                    finish();
                    return;
                }
            } catch (Exception e) {
                Log.d(Config.LOG_TAG, "replace failed: " + e.getMessage());
            }
            closeProgressDialog();
            final String text = msg;
            // The toast is posted to the main thread because this runs on the worker.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SignupReplaceActivity.this, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
