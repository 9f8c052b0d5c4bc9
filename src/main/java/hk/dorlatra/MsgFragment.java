/*
 * Lists stored messages and opens the matching detail screen when one is tapped. onCreate binds
 * the icon, title and date columns of the stored messages to a SimpleAdapter. If there are none
 * yet, it binds a placeholder list from the host activity. populate starts a background fetch of
 * new messages. The fetch reports its count back through msgHandler on the UI thread, and
 * refreshList then reloads the list in place.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgFragment extends SchoolAppListFragment {

	private MsgMgr msgMgr;	
	
	/**
	 * Created with the fragment, so handleMessage runs on the UI thread; it always stops the
	 * refresh spinner but reloads the list only when the fetch reported more than zero new
	 * messages.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			if(cnt>0) refreshList();
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		msgMgr = cfg.getMsgMgr();
		items = msgMgr.getMessages();

		int layoutList=R.layout.list_msg;
		// With no stored messages the placeholder list keeps the view from being empty.
		if(items.size()==0){
			items = ((SchoolAppAty) getActivity()).getDummyList();
		}
		listAdapter=new SimpleAdapter(getActivity(),items,layoutList,new String[] {"icon","ItemTitle","ItemDate"},
				new int[] {R.id.ItemImage,R.id.ItemTitle,R.id.ItemDate  });
		setListAdapter(listAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populate();
	}
	
	@Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	super.onListItemClick(parent, v, position, id);
    	
		HashMap<String,String> map=items.get(position);

		Intent intent=new Intent();
		// pushType must be a numeric string. Type 2 opens NtcDetailAty with the row's refId; every
		// other value opens MsgDetailAty with the row's own id.
		int pushType= Integer.valueOf(map.get("pushType"));
		switch(pushType){
		case 2: // notice: opened by its referenced id
			intent.putExtra("id", map.get("refId"));
			intent.setClass(getActivity(), NtcDetailAty.class);	
			break;
		default:
			intent.putExtra("id", map.get("id"));
			intent.setClass(getActivity(), MsgDetailAty.class);	
			break;
		}
    	startActivity(intent);
	
    }

	/**
	 * The adapter holds the items list itself, so it is cleared and refilled in place, not
	 * replaced. An empty fetch result leaves the current rows untouched.
	 */
	public void refreshList(){

		ArrayList<HashMap<String,String>> tmpItems = msgMgr.getMessages();
		if(tmpItems.size()!=0){
			items.clear();
			items.addAll(tmpItems);
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void populate() {
		// Without a network only a toast is shown; no fetch starts and the handler is not called.
		if(!cfg.isNetworkAvailable()){
			Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_LONG).show();  
		}
		else{
			Thread popThread = new Thread(new MsgRunnable());  
			popThread  .start();  	
		}
	}
	
	/**
	 * getNew runs off the UI thread; its count travels to msgHandler in the "cnt" bundle entry.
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
