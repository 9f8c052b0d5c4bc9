package hk.dorlatra;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base of the module lists: a list in a pull-to-refresh layout (layoutId) whose pull calls
 * populate().
 */
public class SchoolAppListFragment extends ListFragment {
    protected Config cfg = Config.getConfig();
    protected ArrayList<HashMap<String, String>> items;
    protected SimpleAdapter listAdapter;
    protected int layoutId = R.layout.msg_fragment;
    protected SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutId, container, false);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                populate();
            }
        });
        return rootView;
    }

    /**
     * Fetches new items. Here the host screen refreshes, as NtcAty does for its list.
     */
    protected void populate() {
        if (getActivity() instanceof ModuleAty)
            ((ModuleAty) getActivity()).populate();
    }
}
