/*
 * Robolectric tests that sign up with HCW1001. They check switching the child from a module
 * screen, the notification_receive switch as the push service sees it, and that a chosen language
 * is applied when the app starts again.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;

import hk.dorlatra.parent.skhhcw.R;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Switching children, and the settings. */
public class ChildrenSettingsTest extends AppTest {

    @Test
    public void choosingTheSecondChildReloadsTheAppForIt() {
        signUp("HCW1001");
        host.start(new Intent(RuntimeEnvironment.getApplication(), MsgAty.class));
        host.settle(200);
        shadowOf(host.top()).clickMenuItem(R.id.current_student);
        assertTrue(host.await(() -> host.top() instanceof StudentActivity, 5000));
        // StudentActivity sets a bare ListView as its content, so it is the first child of the
        // content frame.
        ListView lv = (ListView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(List.of("Chan Siu Ming", "Chan Siu Fong"), ModulesTest.column(lv, "studentName"));
        assertEquals("(default)", ModulesTest.column(lv, "status").get(0));
        // Row 1 is the second child; the app must land back on the home screen as the only
        // activity, with that child's id 102.
        shadowOf(lv).performItemClick(1);
        assertTrue(host.await(this::homeShown, 5000));
        assertEquals(1, host.activities().size());
        assertEquals("102", cfg().getStudentMgr().getStudentId());

        host.start(new Intent(RuntimeEnvironment.getApplication(), MsgAty.class));
        host.settle(300);
        ListView msgs = host.top().findViewById(android.R.id.list);
        // The message list now holds only the second child's messages.
        assertEquals(List.of("Library books"), ModulesTest.column(msgs, "ItemTitle"));
    }

    private PreferenceFragment settings() {
        host.start(new Intent(RuntimeEnvironment.getApplication(), SettingAty.class));
        host.settle(100);
        // SettingAty places its fragment in android.R.id.content, so it is found by that id once
        // settle has let the commit run.
        return (PreferenceFragment) host.top().getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void notificationsTurnedOffPostNone() {
        signUp("HCW1001");
        ((CheckBoxPreference) settings().findPreference("notification_receive")).setChecked(false);
        Intent push = new Intent().putExtra("pushType", "1").putExtra("pushMsg", "Hello");
        // onHandleIntent is called directly, so the push is handled at once with the preference
        // just set.
        Robolectric.buildService(GcmIntentService.class).create().get().onHandleIntent(push);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts nothing while notification_receive is unchecked.
        assertEquals(0, shadowOf(nm).size());

        ((CheckBoxPreference) settings().findPreference("notification_receive")).setChecked(true);
        Robolectric.buildService(GcmIntentService.class).create().get().onHandleIntent(push);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void chosenLanguageIsTheAppsLocaleAtTheNextStart() throws Exception {
        signUp("HCW1001");
        ((ListPreference) settings().findPreference("language")).setValue("zh_TW");
        // restart gives a new process over the same stored preferences, so the locale checked is
        // the saved language applied at start.
        MainActivity main = restart();
        assertEquals(new Locale("zh", "TW"), main.getResources().getConfiguration().getLocales().get(0));
    }
}
