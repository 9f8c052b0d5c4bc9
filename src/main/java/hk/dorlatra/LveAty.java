/*
 * Shows the current child's records in a pull-to-refresh list; subclasses such as AttAty change
 * the source, row layout and fetch by overriding getItems, getAdapter and getNew. onCreate draws
 * the stored rows at once, then populate runs getNew on a worker thread and posts the count to
 * msgHandler. msgHandler stops the spinner and rebuilds the list only when something new arrived.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.Toast;

import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The current child's leave records: type, dates and an approved or rejected icon.
 */
public class LveAty extends ModuleAty {

    private ListView lv;

    /**
     * Made while the activity is built, so it is bound to the main thread and handleMessage may
     * touch the views that the worker thread must not.
     */
    Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The spinner stops on every answer, including a count of zero.
            swipeLayout.setRefreshing(false);
            if (msg.getData().getInt("cnt") > 0) showList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_fragment);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        lv = (ListView) findViewById(android.R.id.list);
        // Stored rows are shown before the fetch, so the screen is not blank while the server
        // answers.
        showList();
        cfg.unsetPushMsgBundle();
        populate();
    }

    private void showList() {
        ArrayList<HashMap<String, String>> items = getItems();
        // An empty result becomes the single noRecord row, so the list is never blank.
        if (items.size() == 0) items = getDummyList();
        lv.setAdapter(getAdapter(items));
    }

    protected ArrayList<HashMap<String, String>> getItems() {
        return cfg.getLveMgr().getLeaves();
    }

    protected SchoolAppAdapter getAdapter(ArrayList<HashMap<String, String>> items) {
        return new SchoolAppAdapter(this, items, R.layout.list_hwk,
                new String[] { "icon", "leaveTypeStr", "startDateStr", "endDateStr", "remark" },
                new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate, R.id.signed });
    }

    protected int getNew() {
        return cfg.getLveMgr().getNew();
    }

    @Override
    protected void populate() {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    // getNew does the fetch and returns how many records came, so it runs here and
                    // not on the main thread.
                    bundle.putInt("cnt", getNew());
                    msg.setData(bundle);
                    msgHandler.sendMessage(msg);
                }
            }).start();
        }
    }
}
