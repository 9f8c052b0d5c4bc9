package hk.dorlatra;

import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The current child's attendance records: in and out times, late, and the pictures; listed and
 * refreshed as LveAty does for leave.
 */
public class AttAty extends LveAty {

    @Override
    protected ArrayList<HashMap<String, String>> getItems() {
        return cfg.getAttMgr().getAttendances();
    }

    @Override
    protected SchoolAppAdapter getAdapter(ArrayList<HashMap<String, String>> items) {
        return new SchoolAppAdapter(this, items, R.layout.list_att, new String[] { "ItemDate" },
                new int[] { R.id.ItemDate });
    }

    @Override
    protected int getNew() {
        return cfg.getAttMgr().getNew();
    }
}
