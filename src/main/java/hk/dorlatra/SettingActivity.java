package hk.dorlatra;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import hk.dorlatra.parent.skhhcw.R;

/**
 * The settings on old Android: the same preferences as SettingAty.
 */
public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
