/*
 * Base for module screens such as MsgAty. It sets up pull-to-refresh on the pager layout and an
 * action bar with Up, current-student, refresh and an overflow popup. Subclasses set currentAty to
 * their own name and override populate, which both refresh paths call; the popup compares
 * currentAty with its targets so it does not reopen the screen already shown. Returning from the
 * student picker brings MainActivity back on top of the task.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.Util;
import hk.dorlatra.parent.skhhcw.R;

/**
 * 
 * A parent activity class to allow user click actionbar's Home button to return to its parent activity.
 * 
 * 
 */
public class ModuleAty extends SchoolAppAty implements SwipeRefreshLayout.OnRefreshListener  {
    
    /**
     * Subclasses overwrite this after super.onCreate; the popup listener compares it with
     * "MsgAty", "NtcAty" and "NewsAty".
     */
    protected String currentAty = "ModuleAty";
    protected SwipeRefreshLayout swipeLayout;
    final int actionbarItemRefresh = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.pager_activity);

        // swipe_container must be in pager_activity, since it is looked up right after that layout
        // is set.
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeLayout.setProgressBackgroundColor(android.R.color.holo_red_dark);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        
    }
    
    @Override
    public void onRefresh() {
        // Status 0 is set when the server reports the user as not allowed, in which case
        // pull-to-refresh only stops its spinner.
        if(cfg.getUserMgr().getStatus() == 0) {
            swipeLayout.setRefreshing(false);
            return;
        }
        // populate runs 500 ms later on the main thread; the base populate only logs, so stopping
        // the spinner is left to subclasses.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                populate();
            }
        }, 500);

        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Whatever the student picker's result, MainActivity is brought back with CLEAR_TOP,
            // which closes the screens above it.
            case Config.showStudentReqCode: { // back from student selection
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modules, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("schoolapp-log","onOptionsItemSelected ItemId=" + item.getItemId());

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up returns to this screen's declared parent activity through NavUtils.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.menu_overflow:
                // The popup anchors under the overflow item's own view.
                View menuItemView = findViewById(R.id.menu_overflow); // SAME ID AS MENU ID
                PopupMenu popupMenu = new PopupMenu(this, menuItemView);
                popupMenu.setOnMenuItemClickListener(popupListener);
                popupMenu.inflate(R.menu.menu_overflow);
                popupMenu.show();
                break;

            case R.id.current_student:

                Intent intent = new Intent();
                intent.setClass(this, StudentActivity.class);
                // Uses Config.showStudentReqCode so onActivityResult brings MainActivity back
                // afterwards.
                startActivityForResult(intent, Config.showStudentReqCode);
                break;
                
            case R.id.refresh:
                populate();
                break;

            // An item id with no case here finishes this screen.
            default:
                Log.d("schoolapp-log","onOptionsItemSelected nothing to do");
                finish();
                break;
        }

        return true;
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.current_student);
        // The current-student item is relabelled with the selected student's name each time the
        // menu is prepared.
        item.setTitle(cfg.getStudentMgr().getStudentName());
        return super.onPrepareOptionsMenu(menu);
    }

    private PopupMenu.OnMenuItemClickListener popupListener = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent = new Intent();

            boolean startAty = false;
            switch (item.getItemId()) {
                case R.id.menu_msg:
                    if (!currentAty.equals("MsgAty")) {
                        intent.setClass(ModuleAty.this, MsgAty.class);
                        startAty = true;
                    }
                    break;
                case R.id.menu_ntc:
                    if (!currentAty.equals("NtcAty")) {
                        intent.setClass(ModuleAty.this, NtcAty.class);
                        startAty = true;
                    }
                    break;
                case R.id.menu_news:
                    if (!currentAty.equals("NewsAty")) {
                        intent.setClass(ModuleAty.this, NewsAty.class);
                        startAty = true;
                    }
                    break;
                default:
                    Log.d("schoolapp-log","onMenuItemClick nothing to do, item ID=" + item.getItemId());
                    break;
            }
            
            // These checks compare the item id with Util.strToInt of "message", "notice" and
            // "news" and choose the same screens as the switch above; an item matched by both just
            // sets the same class twice.
            if (item.getItemId() == Util.strToInt("message")) {
                if (!currentAty.equals("MsgAty")) {
                    intent.setClass(ModuleAty.this, MsgAty.class);
                    startAty = true;
                }
            } else if (item.getItemId() == Util.strToInt("notice")) {
                if (!currentAty.equals("NtcAty")) {
                    intent.setClass(ModuleAty.this, NtcAty.class);
                    startAty = true;
                }
            } else if (item.getItemId() == Util.strToInt("news")) {
                if (!currentAty.equals("NewsAty")) {
                    intent.setClass(ModuleAty.this, NewsAty.class);
                    startAty = true;
                }
            }

            // Nothing starts when the chosen entry is the screen already shown or the item matched
            // no case.
            if (startAty) {
                startActivity(intent);
            }
            return true;
        }
    };
    
    /**
     * Hook called by onRefresh and the refresh item; subclasses override it to load their data.
     */
    protected void populate() {
        Log.d("schoolapp-log","ModuleAty populate");
    }

}
