/*
 * Shows news as action-bar tabs, one per news menu, each paired with a ViewPager page listing that
 * category's items. updateActionBar rebuilds the tabs, the pager adapter and the pager from
 * MsgMgr's menus, and it runs again whenever a background fetch reports new items. Tab selection
 * and page swipes keep each other in step through the two listener callbacks. On create, a pending
 * push payload opens the matching notice directly. The stored push is cleared afterwards so it
 * opens only once.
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

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsAty extends ModuleAty implements ActionBar.TabListener, ViewPager.OnPageChangeListener{

	private MsgMgr msgMgr;
	private ArrayList<HashMap<String, String>> menus;
	private ArrayList<ActionBar.Tab> mTabs;
	
	private ViewPager myPager;
	private NtcFragment ntcFragment;
	private LayoutInflater myInflater;
	
	/**
	 * Runs on the UI thread: it stops the refresh spinner and rebuilds all tabs and pages only
	 * when the fetch found new items.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			if(cnt>0) updateActionBar();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msgMgr = cfg.getMsgMgr();
		currentAty = "NewsAty";
		myInflater = getLayoutInflater();
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
		updateActionBar();
		
		// a pending push message opens its notice directly
		if(cfg.getPushMsgBundle()!= null){
			String payload = cfg.getPushMsgBundle().getString("payload");
			if (payload != null) {
				Intent intent = new Intent();
				// The notice id is the push payload followed by the student id padded by
				// Config.leftPad to width 5 with '0'.
				String compoundId= payload+Config.leftPad(cfg.getStudentMgr().getId(),5,'0');
				intent.putExtra("id", compoundId);
				intent.setClass(this, NtcDetailAty.class);	
				startActivity(intent);
			}
			// The pending push is cleared even when it has no payload, so a later onCreate does
			// not handle it again.
			cfg.unsetPushMsgBundle();
		}	
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the screen starts a new fetch, not only the first launch.
		populate();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		// Adding the first tab selects it before myPager is assigned on the first build, so the
		// null check skips pager work until the pager exists.
		if(myPager!=null){
			adapter.notifyDataSetChanged();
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
		// Page positions map to tabs by index; both lists are built from menus in the same order.
		actionBar.selectTab(mTabs.get(position));
	}
	
	@Override
	protected void populate(){
		Log.d(this.toString(), "NewsAty populate");
		if(!isNetworkAvailable()){
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();  
		}
		else{
			Thread popThread = new Thread(new MsgRunnable());  
			popThread  .start();  	
		}
	}

	
	private ViewPagerAdapter adapter;

	/**
	 * Rebuilds everything from scratch: old tabs are removed and a new adapter replaces the old
	 * one, so the pager page count follows the current menu count.
	 */
	private void updateActionBar() {

		mTabs = new ArrayList<ActionBar.Tab>();
		actionBar.removeAllTabs();
		
		menus = msgMgr.getNewsMenus();
		for (int i = 0; i < menus.size(); i++) {
			HashMap<String, String> map = menus.get(i);
			// The tab's tag holds the menu id, which instantiateItem later uses as the category
			// key for that page's items.
			ActionBar.Tab tab = actionBar.newTab().setText(map.get("code")).setTabListener(this).setTag(map.get("id"));
			mTabs.add(tab);
			actionBar.addTab(tab);
		}

		adapter = new ViewPagerAdapter(this, menus.size());
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);
		myPager.setOnPageChangeListener(this);
	}	
	
	/**
	 * Page count is fixed when the adapter is built; mapView keeps each inflated page under its
	 * position as a string.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		int size; 
		View layout;
		Activity aty;
		HashMap<String, View> mapView;
		
		public ViewPagerAdapter(Activity _aty, int _size){
			aty = _aty;
			size = _size; 
			mapView = new HashMap<String, View>();
		}
		
		public void removeAllView(){
			Log.d(this.toString(), "mapView removeAllView ");
			mapView.clear();
			notifyDataSetChanged();
		}
		
		public void removeView(String position){
			Log.d(this.toString(), "mapView removeView position="+position);

			mapView.remove(position);
		}		
		
        @Override
        public int getCount() {
            return size;
        }

        @Override
        public Object instantiateItem(View container, final int position) {
        	// A fresh page is inflated on every call; the layout field only holds the most recent
        	// one.
        	layout = myInflater.inflate(R.layout.pager_fragment, null);
			ListView lv = (ListView) layout.findViewById(R.id.list);

			ArrayList<HashMap<String, String>> items;
			// The page at a position lists the category whose id is the tag of the tab at the same
			// position.
			items=msgMgr.getNewsByCate(""+mTabs.get(position).getTag());
			int layoutList=R.layout.list_ntc2;

			// Placeholder rows get no scroll or click listeners, so tapping them opens nothing.
			if(items.size()==0){
				items = getDummyList();
			}
			else{
				
				// Swipe to refresh behavior
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Pull-to-refresh is enabled only while the first row is at the top, so
						// scrolling back up through the list does not trigger a refresh.
						swipeLayout.setEnabled(firstVisibleItem == 0);
						
					}
				});
	        	lv.setTextFilterEnabled(true);
	        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	    @Override
	        	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	    	Log.d(this.toString(), " showDetail position="+position + " id=" + id);
	        			
	        			Intent intent=new Intent();
	    				// The tapped row's id is passed as a string to NewsDetailAty.
	    				intent.putExtra("id", ""+ id);
	    				intent.setClass(aty, NewsDetailAty.class);	
	    				startActivity(intent);
	        	    }
	        	});
			}
    	
			SimpleAdapter listAdapter;
			listAdapter=new SchoolAppAdapter(aty,items,layoutList,new String[] {"icon","bgColor","ItemTitle","ItemDate","signed","attachmentIcon","groupName"},
    				new int[] {R.id.ItemImage,R.id.bgColor,R.id.ItemTitle,R.id.ItemDate,R.id.status,R.id.attachmentIcon,R.id.handinDate  });
    		lv.setAdapter(listAdapter);
        	
            ((ViewPager) container).addView(layout,0);
			mapView.put(""+position, layout);	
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
            // Returning null means the pager saves no adapter state across recreation.
            return null;
        }
    }
	
	/**
	 * Fetches new items off the UI thread and sends their count to msgHandler under "cnt".
	 */
	class MsgRunnable implements Runnable {

	    public void run() {
			 
			Message msg = new Message();
			int cnt = cfg.getMsgMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
	    }  
	}
	  
}
