/*
 * Builds the home menu. It first keeps, from three known module rows (message, notice, news),
 * those the school manager lists, in the school's order. It then wires three banner images to
 * goNext with fixed indices 0, 1 and 2. Those indices are positions in the filtered list, so each
 * banner opens whichever module landed at its index. The saved position goes into instance state
 * and is read back when the view is created again.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment managing the behaviors, interactions and presentation of the Main
 * menu
 */

public class HomeFragment extends Fragment {

	private GridView gv;
	private SimpleAdapter itemAdapter;
	private View rootView;
	// array, holding the data for the Panel list
	private ArrayList items;
	// Current tab position.
	int mCurrentPosition = -1;
	// Key of the saved position in the instance state.
	static final String ARG_POSITION = "position";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A saved bundle exists only after the fragment was recreated; on first creation
		// mCurrentPosition keeps its default of -1.
		if (savedInstanceState != null) {
			mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
		}
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		addItems();
		setView();
		return rootView;
	}
	private void setView(){
		// Indices are positions in items, not fixed modules. If the school lists
		// ["notice","news"], this banner (0) opens NtcAty, the notice banner (1) opens NewsAty,
		// and the news banner (2) is past the end and shows the toast.
		ImageView message_banner = (ImageView) rootView.findViewById(R.id.message_banner);
		message_banner.setOnClickListener(new View.OnClickListener() {
                         public void onClick(View v) {
                                goNext(0);
                         }
                });
		ImageView notice_banner = (ImageView) rootView.findViewById(R.id.notice_banner);
		notice_banner.setOnClickListener(new View.OnClickListener() {
                         public void onClick(View v) {
                                goNext(1);
                         }
                });
		ImageView news_banner = (ImageView) rootView.findViewById(R.id.news_banner);
		news_banner.setOnClickListener(new View.OnClickListener() {
                         public void onClick(View v) {
                                goNext(2);
                         }
                });
		
	}
	private void addItems() {
		items = new ArrayList();
		Config cfg = Config.getConfig();

		// Known module rows keyed by module name. Any name from the school manager without an
		// entry here is skipped by the loop below.
		HashMap all_modules=new HashMap();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("module", "message");
		map.put("homeIcon", R.drawable.ksirc);
		map.put("homeIconTitle", getString(R.string.message)); 
		all_modules.put("message",map);
		
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("module", "notice");
		map1.put("homeIcon", R.drawable.knotes);
		map1.put("homeIconTitle", getString(R.string.notice)); 
		all_modules.put("notice",map1);
		
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("module", "news");
		map2.put("homeIcon", R.drawable.news);
		map2.put("homeIconTitle", getString(R.string.news)); 
		all_modules.put("news",map2);
		
		ArrayList modules=cfg.getSchoolMgr().getModules(); 
		
		Log.d(toString(),"modules="+modules);
		// Walks the school's list in order, so items follows that order. A name listed twice adds
		// the same row map twice.
		for(int i=0;i<modules.size();i++){
			if(all_modules.containsKey(modules.get(i))){
				items.add((HashMap)all_modules.get(modules.get(i)));
			}
		}
	}

	public void goNext(int position){
		Config cfg = Config.getConfig();
		Intent intent = new Intent();
		// A banner past the school's modules opens nothing.
		if (position >= items.size()) {
			Toast.makeText(getActivity(), "coming soon ...", Toast.LENGTH_SHORT).show();
			return;
		}
		// Rows are built as String-to-Object maps. Reading "module" as a String holds because
		// addItems only stores string names under that key.
		HashMap<String,String> map=(HashMap)items.get(position);
		Log.d(toString(), "goNext m=" + map.get("module"));
		String module=map.get("module");
		if (module.equals("message")) {
			intent.setClass(getActivity(),MsgAty.class);
		} else if (module.equals("notice")) {
			intent.setClass(getActivity(),NtcAty.class);
		} else if (module.equals("news")) {
			intent.setClass(getActivity(),NewsAty.class);
		} else {
			Toast.makeText(getActivity(), "coming soon ...", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		startActivity(intent);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();

		getArguments();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written back so onCreateView can restore it after recreation. It stays -1 if nothing
		// ever changed it.
		outState.putInt(ARG_POSITION, mCurrentPosition);
	}

}
