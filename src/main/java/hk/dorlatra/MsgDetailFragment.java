/*
 * Fragment that inflates the message-detail layout and logs the id it was opened with. The id is
 * read from the host activity's intent; the fragment does not fill any views itself.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

public class MsgDetailFragment extends Fragment {
	
	private Config cfg;
	private Bundle extras;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		cfg = Config.getConfig();
		cfg.getMsgMgr();
		// Assumes the host activity was started with extras; the "id" extra is only logged.
		extras = getActivity().getIntent().getExtras();
		
		Log.d("schoolapp-log","showDetail id="+extras.getString("id"));
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		Log.d("schoolapp-log","MsgDetailFragment  onCreateView");

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.msg_detail, container, false);			
		return rootView;
	}	

}
