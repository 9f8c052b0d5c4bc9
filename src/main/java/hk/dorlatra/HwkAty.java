/*
 * Homework screen. It has one action-bar tab per subject, then one per homework group, and a
 * ViewPager with one page per tab listing that tab's homework. Tabs and pages share indices both
 * ways: selecting a tab moves the pager, and swiping selects the tab at the same index in mTabs.
 * On each resume, a worker thread asks the homework manager for new items and posts the count to
 * msgHandler on the main thread. A positive count shows a toast and rebuilds tabs and pager
 * through updateActionBar.
 */
package hk.dorlatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HwkAty extends ModuleAty implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener {
	private ArrayList<ActionBar.Tab> mTabs;
	private ArrayList<HashMap<String, String>> subjects; // array, holding the data for the Panel list
	private HwkMgr hwkMgr;
	private LayoutInflater myInflater;
	private ViewPagerAdapter adapter;
	private ViewPager myPager;
	private HwkFragment hwkFragment;
	private int tabIndex = 0; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentAty = "HwkAty";
		hwkMgr = cfg.getHwkMgr();
		myInflater = getLayoutInflater();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		updateActionBar();
		// Opening this screen consumes any pending push payload held in the shared config, so it
		// is not acted on again.
		if (cfg.getPushMsgBundle() != null) {
			cfg.unsetPushMsgBundle();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("schoolapp-log", "HwkAty onResume");
		populate();
	}

	private void updateActionBar() {
		// Rebuilds from scratch: all tabs are removed and a new adapter replaces the old one along
		// with its page cache. Subject tabs come first and group tabs after. With 3 subjects and 2
		// groups, the adapter gets 5 pages, and pages 3 and 4 are groups.
		mTabs = new ArrayList<ActionBar.Tab>();
		actionBar.removeAllTabs();
		subjects = cfg.getStudentMgr().getSubjects();
		Log.d("schoolapp-log", "HwkAty updateActionBar() subjects=" + subjects);
		for (int i = 0; i < subjects.size(); i++) {
			HashMap<String, String> map = subjects.get(i);
			ActionBar.Tab tab = actionBar.newTab().setText(map.get("code"))
					.setTabListener(this).setTag(map.get("id"))
					.setContentDescription("bySubject");
			tab.setIcon(R.drawable.ic_menu_archive);
			mTabs.add(tab);
			actionBar.addTab(tab);
		}
		ArrayList<HashMap<String, String>> groups = hwkMgr.getHwkGroup();
		for (int i = 0; i < groups.size(); i++) {
			HashMap<String, String> map = groups.get(i);
			ActionBar.Tab tab = actionBar.newTab().setText(map.get("groupName"))
					.setTabListener(this).setTag(map.get("groupId"))
					.setContentDescription("byGroup");
			tab.setIcon(R.drawable.ic_menu_cc_am);
			mTabs.add(tab);
			actionBar.addTab(tab);
		}
		adapter = new ViewPagerAdapter(this, subjects.size() + groups.size());

		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);
		myPager.setOnPageChangeListener(this);
	}

	@Override
	protected void populate() {
		Log.d("schoolapp-log", "HwkAty populate");
		// Without a network no thread starts, so msgHandler gets no message for this call.
		if (!isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noNetwork),
					Toast.LENGTH_LONG).show();
		} else {
			// getNew runs off the main thread. Its result comes back only through msgHandler.
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}
	public class ViewPagerAdapter extends PagerAdapter {
		View layout;
		Activity aty;
		int size;
		HashMap<String,View> mapView;
		/**
		 * Size is fixed here and must match the number of action-bar tabs, because instantiateItem
		 * calls getTabAt(position) for every page.
		 */
		public ViewPagerAdapter(Activity _aty, int _size) {
			aty = _aty;
			size = _size;
			mapView= new HashMap();
		}
		/**
		 * Keys are positions as strings, the same form instantiateItem uses, e.g. "2".
		 */
		public void removeView(String position){
                        Log.d(toString(),"mapView removeView position="+position);

			mapView.remove(position);
			}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			// Pages are cached by position and reused once built
			if(mapView.containsKey(""+position)){
			   Log.d(toString(),"return from mapView cache: "+position);
			   ((ViewPager) container).addView(mapView.get(""+position), 0);
			   return mapView.get(""+position);
			}

			layout = myInflater.inflate(R.layout.pager_fragment, null);
			ListView lv = (ListView) layout.findViewById(R.id.list);
			ArrayList homeworks;
			ActionBar.Tab tab = actionBar.getTabAt(position);
			if (tab.getContentDescription().equals("byGroup")) {
				homeworks = hwkMgr.getHomeworksByGroup(tab.getTag().toString());
			} else {
				homeworks = hwkMgr.getHomeworksBySubject(tab.getTag()
						.toString());
			}
			int layoutList = R.layout.list_hwk;
			// An empty result is replaced by the activity's placeholder rows, and neither listener
			// is attached. Placeholder rows therefore do not open details, and the list leaves the
			// refresh gesture alone.
			if (homeworks.size() == 0) {
				homeworks = getDummyList();
			}else{
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
						}
						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// Pull-to-refresh is enabled only while the first row is visible, so
							// dragging down inside a scrolled list scrolls rather than refreshes.
							swipeLayout.setEnabled(firstVisibleItem == 0);
						}
					});
			lv.setTextFilterEnabled(true);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Log.d(toString(), " showDetail position=" + position
							+ " id=" + id);
					Intent intent = new Intent();
					// The adapter's item id for the tapped row is sent as a string "id" extra,
					// which HwkDetailAty reads to look up the homework.
					intent.putExtra("id", "" + id);
					intent.setClass(aty, HwkDetailAty.class);
					startActivity(intent);
				}
			});}
			SimpleAdapter listAdapter = new SchoolAppAdapter(aty, homeworks,
					layoutList, new String[] { "icon", "bgColor", "code",
							"ItemTitle", "ItemDate", "ItemHandinDate",
							"attachmentIcon" }, new int[] { R.id.ItemImage,
							R.id.bgColor, R.id.code, R.id.ItemTitle,
							R.id.ItemDate, R.id.handinDate,
							R.id.attachmentIcon });
			lv.setAdapter(listAdapter);
			((ViewPager) container).addView(layout, 0);
			// Cached under the position string so later calls re-add this view instead of
			// inflating again.
			mapView.put(""+position,layout);
			return layout;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager stores no adapter state across recreation.
			return null;
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// myPager is null until updateActionBar has assigned it, so tab callbacks that arrive
		// before then leave the pager alone.
		if (myPager != null) {
			myPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		tabIndex = position;
		// Page i and mTabs[i] describe the same subject or group, because both were filled in the
		// same order.
		actionBar.selectTab(mTabs.get(position));
	}

	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The refresh indicator stops whatever the count is. Only a count above zero triggers
			// the toast and the rebuild.
			swipeLayout.setRefreshing(false);
			Bundle b = msg.getData();
			int cnt = b.getInt("cnt");
			if (cnt > 0) {
				Toast.makeText(HwkAty.this,
						cnt + " " + getString(R.string.newHomeworks),
						Toast.LENGTH_LONG).show();
				updateActionBar();
			}
		}
	};

	class MsgRunnable implements Runnable {
		public MsgRunnable() {
		}

		@Override
		public void run() {
			Message msg = new Message();
			int cnt = cfg.getHwkMgr().getNew();
			Bundle bundle = new Bundle();
			// The count travels in the message bundle under "cnt", the key handleMessage reads.
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);

		}
	}

}
