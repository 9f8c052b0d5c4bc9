/*
 * Shows the message list and, when Config holds a push bundle with a payload, opens MsgDetailAty
 * for that id and then clears the bundle. The list fragment is added only on a fresh start; after
 * recreation the fragment manager restores it and the saved bundle goes to Config.prBundle.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

/**
 * 
 * Shows the list of messages in a {@link MsgFragment} and opens the pushed message, if there is one.
 * 
 */
public class MsgAty extends ModuleAty {
    
    private MsgFragment msgFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the pager layout set by ModuleAty.onCreate with one that holds msg_container.
        setContentView(R.layout.msg_activity);
        currentAty = "MsgAty";

        Log.d(toString(),"MsgAty  onCreate");

        if (savedInstanceState == null) {
            Log.d(toString(),"MsgAty savedInstanceState == null");
            msgFragment = new MsgFragment();
            msgFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.msg_container, msgFragment).commit();
        } else {
            Log.d(toString(),"MsgAty savedInstanceState != null");
            Config.prBundle(savedInstanceState);
        }

        if (cfg.getPushMsgBundle() != null) {
            String payload = cfg.getPushMsgBundle().getString("payload");
            if(payload != null) {
                Intent intent = new Intent();
                intent.putExtra("id", payload);
                intent.setClass(MsgAty.this, MsgDetailAty.class);
                startActivity(intent);
            }
            
            // Clearing the bundle stops a later MsgAty or MainActivity from acting on the same
            // push again.
            cfg.unsetPushMsgBundle();
        }

    }

}
