/*
 * Lists all homework from the homework manager in one list, built in onCreate, and opens the
 * detail screen for a tapped row. refreshList reloads data into the same list object the adapter
 * holds, so the adapter never needs replacing.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.skhhcw.R;

import java.util.HashMap;

/**
 * List fragment showing the homeworks.
 */

public class HwkFragment extends SchoolAppListFragment {
	private HwkMgr hwkMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hwkMgr = cfg.getHwkMgr();
		items = hwkMgr.getHomeworks();
		int layoutList = R.layout.list_hwk;
		if (items.size() == 0) {
			// With no homework, the host activity's placeholder rows are used instead. This cast
			// requires the host to be a SchoolAppAty.
			items = ((SchoolAppAty) getActivity()).getDummyList();
		}

		listAdapter = new SchoolAppAdapter(getActivity(), items, layoutList,
				new String[] { "bgColor", "code", "ItemTitle", "ItemDate",
						"ItemHandinDate" }, new int[] { R.id.bgColor,
						R.id.code, R.id.ItemTitle, R.id.ItemDate,
						R.id.handinDate });
		setListAdapter(listAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("schoolapp-log", "HwkFragment  onCreateView");
		layoutId = R.layout.msg_fragment;
		return super.onCreateView(inflater, container, savedInstanceState);

	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		// position indexes items directly. The row's "id" is passed on for HwkDetailAty to look
		// up.
		HashMap<String, String> map = items.get(position);
		Log.d("schoolapp-log", "HwkFragment showDetail=" + map);
		Intent intent = new Intent();
		intent.putExtra("id", map.get("id"));
		intent.setClass(getActivity(), HwkDetailAty.class);
		startActivity(intent);
	}

	public void refreshList() {

		// Clears and refills the existing list, not a new one, because the adapter holds this
		// reference. notifyDataSetChanged then redraws it.
		items.clear();
		items.addAll(hwkMgr.getHomeworks());
		listAdapter.notifyDataSetChanged();

	}

}
