/*
 * Hosts the notice list fragment and fetches new notices from the server. When a pushed message is
 * pending, onCreate opens NtcDetailAty for it on top of the list and then clears it. populate runs
 * the fetch on a worker thread and hands the count to msgHandler on the main thread, which stops
 * the fragment's spinner and reloads its list only when notices arrived.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

/**
 * Shows the list of notices in a {@link NtcFragment}, refreshes it from the server and opens the
 * pushed notice, if there is one.
 */
public class NtcAty extends ModuleAty {

    private NtcFragment ntcFragment;

    Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            ntcFragment.swipeLayout.setRefreshing(false);
            if (msg.getData().getInt("cnt") > 0) ntcFragment.refreshList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_activity);
        currentAty = "NtcAty";

        ntcFragment = new NtcFragment();
        ntcFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.msg_container, ntcFragment).commit();

        if (cfg.getPushMsgBundle() != null) {
            String payload = cfg.getPushMsgBundle().getString("payload");
            if (payload != null) {
                Intent intent = new Intent();
                // The detail screen's id is the push payload followed by the current student's id,
                // run through leftPad to width 5 with '0'.
                intent.putExtra("id", payload + Config.leftPad(cfg.getStudentMgr().getId(), 5, '0'));
                intent.setClass(this, NtcDetailAty.class);
                startActivity(intent);
            }
            // Cleared whether or not a detail screen was opened.
            cfg.unsetPushMsgBundle();
        }
        populate();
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
                    // The count of new notices is read on this worker thread and passed to the
                    // main thread in the "cnt" key.
                    bundle.putInt("cnt", cfg.getNtcMgr().getNew());
                    msg.setData(bundle);
                    msgHandler.sendMessage(msg);
                }
            }).start();
        }
    }
}
