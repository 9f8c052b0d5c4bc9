package hk.dorlatra;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import hk.dorlatra.parent.skhhcw.R;

/**
 * The settings, in the default preferences file: notification_receive and notification_sound,
 * which GcmIntentService reads, and the language that loadPrefLanguage applies.
 */
public class SettingAty extends SchoolAppAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
    }

    public static class SettingFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
