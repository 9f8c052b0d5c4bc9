/*
 * Runs the app from MainActivity through the first signup, later starts via restart(), the
 * device-replace screen and the home banners, all against the test server. Tests first change
 * server data (a password, the current version, device links, schools, a device limit or the
 * module list) and then start the app. They then check the top screen, toasts, dialogs and the
 * local managers. Some also check the registered push receivers, the logs and the fragments of a
 * recreated MainActivity.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import hk.dorlatra.classes.SchoolMgr;
import hk.dorlatra.parent.skhhcw.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** First start and signup, later starts, device replace, home. */
public class StartFlowTest extends AppTest {

    @Test
    public void firstStartSignsUpAndLoadsHome() throws Exception {
        // A distinctive password is set so that the logs can be scanned for it at the end.
        server.find("parents", "id", 1).put("password", "pw-Q7x2");
        String photo = server.find("students", "id", 101).getString("photoUrl");
        // The school picture URL is built from a student photo URL with "stu101" replaced by
        // "school", and the picture must later be saved at getPicPath.
        server.find("schools", "id", 1).put("schoolPic", photo.replace("stu101", "school"));
        startMain();
        // An empty code is refused with a toast and the signup screen stays.
        typeCode("");
        host.settle(200);
        assertEquals("Please enter the signup code", lastToast());
        assertTrue(host.top() instanceof SignupCodeActivity);

        // An unknown code is refused only after the server answers, so the toast is awaited.
        typeCode("WRONG");
        assertTrue(host.await(() -> "The signup code is not valid".equals(lastToast()), 10000));
        assertTrue(host.top() instanceof SignupCodeActivity);

        // The valid code signs up and loads everything the home needs.
        typeCode("HCW1001");
        assertTrue(host.await(this::homeShown, 20000));
        host.settle(300);
        // After signup the local data holds user id "1", two students, the school's module list,
        // five messages and four notices.
        assertEquals("1", cfg().getUserMgr().getId());
        assertEquals(2, cfg().getStudentMgr().getStudents().size());
        assertEquals("message,notice,news", cfg().getSchoolMgr().getSchool().get("modules"));
        assertEquals(5, cfg().getMsgMgr().getMessages().size());
        assertEquals(4, cfg().getNtcMgr().getNotices().size());
        assertTrue(host.await(() -> new File(cfg().getSchoolMgr().getPicPath()).exists(), 5000));
        // No log line may contain the parent's password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg.contains("pw-Q7x2"));
    }

    @Test
    public void signupScreenBackQuitsTheApp() {
        // MainActivity registers one more receiver for the push action, and leaving through Back
        // on the signup screen removes it again and ends with no activity on top.
        int receivers = pushReceivers();
        MainActivity main = startMain();
        assertTrue(host.await(() -> host.top() instanceof SignupCodeActivity, 10000));
        assertEquals(receivers + 1, pushReceivers());
        host.top().onBackPressed();
        assertTrue(host.await(main::isFinishing, 5000));
        assertTrue(host.await(() -> host.top() == null, 5000));
        assertEquals(receivers, pushReceivers());
    }

    /**
     * Counts the receivers registered for the GCM receive action.
     */
    private static int pushReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")).size();
    }

    @Test
    public void newerVersionShowsUpdateDialogAndLevelOneCanBeDismissed() throws Exception {
        signUp("HCW1001");
        // A newer version at level 1 shows the update dialog with its notes, and its negative
        // button lets the start go on to sync, as message 900101 arriving proves.
        server.data().getJSONObject("currentVersion").put("versionCode", 5).put("level", 1);
        JSONObject msg = new JSONObject(server.find("messages", "id", "100101").toString());
        server.add("messages", msg.put("id", "900101").put("title", "Newer"));
        restart();
        assertTrue(host.await(() -> dialog() != null, 10000));
        assertEquals("Bug fixes", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.await(() -> cfg().getMsgMgr().getMessageByPrefix("900101") != null, 10000));

        // At level 2 the dialog has no shown negative button.
        server.data().getJSONObject("currentVersion").put("level", 2);
        restart();
        assertTrue(host.await(() -> dialog() != null, 10000));
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    /**
     * Returns the latest alert dialog only while it is showing, so a dismissed one counts as none.
     */
    private AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void suspendedParentGetsTheServersMessageOnALaterStart() throws Exception {
        // Parent HCW2002 signs up without a dialog; the suspension message only comes on a later
        // start, and the local status becomes 0.
        signUp("HCW2002");
        assertNull(dialog());
        restart();
        assertTrue(host.await(() -> dialog() != null, 10000));
        assertEquals("Your account is suspended. Please contact the school office.", shadowOf(dialog()).getMessage().toString());
        assertEquals(0, cfg().getUserMgr().getStatus());
    }

    @Test
    public void loggedOutParentIsSentToSignupAtTheNextStart() throws Exception {
        signUp("HCW1001");
        // After logout a restart goes to the signup screen.
        cfg().getUserMgr().logout();
        restart();
        assertTrue(host.await(() -> host.top() instanceof SignupCodeActivity, 10000));
    }

    @Test
    public void aDeviceTheServerNoLongerKnowsStillGetsHome() throws Exception {
        signUp("HCW1001");
        // With this device's link removed on the server, a restart still reaches home.
        server.data().getJSONObject("links").remove("robolectric-device");
        restart();
        assertTrue(host.await(this::homeShown, 10000));
    }

    @Test
    public void aSavedProfileWithoutStatusIsSignedIn() throws Exception {
        // A saved profile without a status field plus a server link for this device is enough for
        // a start to reach home.
        RuntimeEnvironment.getApplication().getSharedPreferences("SchoolAppSettings", 0).edit()
                .putString("profile", "{\"id\":1,\"name\":\"Chan Tai Man\",\"areaCode\":\"852\",\"tel\":\"91234567\",\"password\":\"1234\",\"updated\":1000}").commit();
        server.data().getJSONObject("links").put("robolectric-device", 1);
        startMain();
        assertTrue(host.await(this::homeShown, 20000));
    }

    @Test
    public void aSchoolSyncUpdatesThatSchoolAndKeepsTheCurrentOne() throws Exception {
        // School 2 is a copy of school 1 and becomes the school of student 102, while school 1
        // gets updated 3000.
        JSONObject second = new JSONObject(server.find("schools", "id", 1).toString()).put("id", 2);
        server.data().getJSONArray("schools").put(second);
        server.find("students", "id", 102).put("schoolId", 2);
        server.find("schools", "id", 1).put("updated", 3000);
        signUp("HCW1001");
        // School 2's updated value is set below and then above school 1's 3000, and both times its
        // new name is stored while school 1 stays current.
        for (int updated : new int[] {2000, 4000}) {
            second.put("name", "Second school " + updated).put("updated", updated);
            restart();
            assertTrue(host.await(this::homeShown, 20000));
            assertEquals("1", cfg().getSchoolMgr().getSchool().get("id"));
            assertEquals("Second school " + updated, new SchoolMgr(RuntimeEnvironment.getApplication()).getSchoolById("2").get("name"));
        }
    }

    @Test
    public void withoutNetworkHomeComesFromLocalData() throws Exception {
        signUp("HCW1001");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network a restart shows home from local data, shows the offline toast and
        // keeps the five messages.
        shadowOf(cm).setActiveNetworkInfo(null);
        restart();
        assertTrue(host.await(this::homeShown, 5000));
        assertEquals("No network connection", lastToast());
        assertEquals(5, cfg().getMsgMgr().getMessages().size());
    }

    @Test
    public void noFreeSlotReplacesAChosenDevice() throws Exception {
        // A device limit of 2 leaves no free slot, so signup leads to the replace screen listing
        // the two devices.
        server.find("parents", "id", 1).put("deviceLimit", 2);
        startMain();
        typeCode("HCW1001");
        assertTrue(host.await(() -> host.top() instanceof SignupReplaceActivity, 10000));
        ListView list = host.top().findViewById(R.id.list);
        host.settle(100);
        assertEquals(2, list.getCount());
        assertEquals("Pixel 6 (Android)", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Choosing the first device replaces it: the server keeps other-phone-2 and adds this
        // device second, and the students load.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(host.await(this::homeShown, 20000));
        assertTrue(host.await(() -> cfg().getStudentMgr().getStudents().size() == 2, 10000));
        assertEquals("The device was replaced", lastToast());
        JSONArray devices = server.find("parents", "id", 1).getJSONArray("devices");
        assertEquals(2, devices.length());
        assertEquals("other-phone-2", devices.getJSONObject(0).getString("deviceId"));
        assertEquals("robolectric-device", devices.getJSONObject(1).getString("deviceId"));
    }

    @Test
    public void replaceCancelQuitsTheApp() throws Exception {
        server.find("parents", "id", 1).put("deviceLimit", 2);
        MainActivity main = startMain();
        typeCode("HCW1001");
        assertTrue(host.await(() -> host.top() instanceof SignupReplaceActivity, 10000));
        // Cancelling the replace screen finishes MainActivity.
        host.top().findViewById(R.id.cancel).performClick();
        assertTrue(host.await(main::isFinishing, 5000));
    }

    @Test
    public void homeBannersOpenTheModulesInTheSchoolsOrder() throws Exception {
        // The module order is news, message, notice, so the banners in id order message, notice,
        // news open NewsAty, MsgAty and NtcAty: the banners follow the school's order, not their
        // ids.
        server.find("schools", "id", 1).put("modules", "news,message,notice").put("updated", 2000);
        signUp("HCW1001");
        int[] banners = {R.id.message_banner, R.id.notice_banner, R.id.news_banner};
        Class<?>[] screens = {NewsAty.class, MsgAty.class, NtcAty.class};
        for (int i = 0; i < 3; i++) {
            host.top().findViewById(banners[i]).performClick();
            Class<?> screen = screens[i];
            assertTrue(host.await(() -> screen.isInstance(host.top()), 5000));
            host.settle(200);
            host.top().finish();
            assertTrue(host.await(this::homeShown, 5000));
        }
        assertNotNull(cfg().getSchoolMgr().getSchool());

        // A recreated MainActivity holds exactly one fragment after the looper idles.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());

        // With news dropped from the modules, its banner only shows the "coming soon ..." toast.
        server.find("schools", "id", 1).put("modules", "message,notice").put("updated", 3000);
        restart();
        assertTrue(host.await(this::homeShown, 20000));
        host.top().findViewById(R.id.news_banner).performClick();
        assertEquals("coming soon ...", lastToast());
    }
}
