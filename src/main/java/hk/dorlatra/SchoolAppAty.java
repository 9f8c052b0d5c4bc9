package hk.dorlatra;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The base of every screen: Config initialised with this activity, the intent's extras, the
 * action bar with Up, the progress dialog and the placeholder row of empty lists.
 */
public class SchoolAppAty extends AppCompatActivity {
    protected Config cfg;
    protected Bundle extras;
    protected ActionBar actionBar;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cfg = Config.getConfig();
        cfg.init(this);
        extras = getIntent().getExtras();
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Applies the language chosen in the settings ("language": "en", "zh_TW", or "" for the
     * system's) to this app's resources.
     */
    public void loadPrefLanguage() {
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");
        if (lang.equals(""))
            return;
        String[] parts = lang.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Configuration conf = getResources().getConfiguration();
        conf.setLocale(locale);
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
    }

    public boolean isNetworkAvailable() {
        return cfg.isNetworkAvailable();
    }

    public void showProgressDialog() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
    }

    // Also called from worker threads, so the dialog is closed on the main thread.
    public void closeProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * The single row that a list shows when it has nothing.
     */
    public ArrayList<HashMap<String, String>> getDummyList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", "0");
        map.put("ItemTitle", getString(R.string.noRecord));
        list.add(map);
        return list;
    }
}
