/*
 * Lists the stored notices and opens one in NtcDetailAty when its row is tapped. The adapter maps
 * the "icon", "ItemTitle", "ItemDate" and "signed" keys of each row map to the row layout's views.
 * If no notices are stored, the activity's dummy list is shown instead. refreshList reloads
 * notices from NtcMgr into the same list the adapter holds.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.parent.skhhcw.R;

import java.util.HashMap;

public class NtcFragment extends SchoolAppListFragment {

    private NtcMgr ntcMgr;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ntcMgr = cfg.getNtcMgr();
        items = ntcMgr.getNotices();
        int layoutList = R.layout.list_hwk;
        // An empty store falls back to the host activity's dummy rows, so the list is not blank.
        if(items.size() == 0){
            items = ((SchoolAppAty)getActivity()).getDummyList();
        }

        listAdapter = new SimpleAdapter(getActivity(), items, layoutList, new String[] { "icon",
                "ItemTitle", "ItemDate", "signed" }, new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.signed });


        setListAdapter(listAdapter);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("schoolapp-log","NtcFragment  onCreateView");
        // The layout id is set before the super call, so it is already in place when that call
        // runs.
        layoutId = R.layout.msg_fragment;
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        super.onListItemClick(parent, v, position, id);

        HashMap<String, String> map = items.get(position);
        Log.d("schoolapp-log","NtcFragment showDetail="+map);

        Intent intent = new Intent();
        // Only the id is passed; the detail screen looks the notice up itself, and a row with no
        // "id" makes it close at once.
        intent.putExtra("id",  map.get("id"));
        intent.setClass(getActivity(), NtcDetailAty.class);
        startActivity(intent);
	}


    public void refreshList(){
        // The list is cleared and refilled in place rather than replaced, because the adapter
        // keeps a reference to this same list object.
        items.clear();
        items.addAll(ntcMgr.getNotices());
        listAdapter.notifyDataSetChanged();
    }
}
