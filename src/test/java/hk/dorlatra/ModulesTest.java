/*
 * Drives the module screens (messages, notices, news, homework, leave and attendance) against the
 * test server that the AppTest base holds, after a signup before each test. Helpers open a screen
 * with an optional id extra, read one key from every row of a ListView adapter, read a TextView on
 * the top screen, and copy a seeded server row so that a variant can be added. Each test seeds or
 * changes server rows, opens screens through the host and waits for lists or screens to appear. It
 * then checks what the UI shows, what the managers from cfg() store locally and what the server
 * recorded. One test changes the shared server URL in Config.properties and puts it back before it
 * goes on.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The module screens against the school server. */
public class ModulesTest extends AppTest {

    /**
     * Every test here starts from a parent signed up with code "HCW1001", so server rows added
     * inside a test come on top of the data that signup stored.
     */
    @Before
    public void signedUp() {
        signUp("HCW1001");
    }

    /**
     * Adds the "id" extra only when an id is given: null for list screens and a row id for detail
     * screens. It then starts the screen through the host, settles, and returns whatever is on top
     * at that moment, which is the new screen when it started.
     */
    private Activity open(Class<? extends Activity> screen, String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (id != null)
            intent.putExtra("id", id);
        host.start(intent);
        host.settle(200);
        return host.top();
    }

    /**
     * Reads one key from each adapter row in position order, casting every item to HashMap<String,
     * String>, so it only suits lists whose adapters hold such maps. A row without the key adds
     * null at its position. Example: rows {ItemTitle=Concert} and {ItemTitle=Parents' day} give
     * [Concert, Parents' day].
     */
    @SuppressWarnings("unchecked")
    static List<String> column(ListView lv, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((HashMap<String, String>) lv.getAdapter().getItem(i)).get(key));
        return out;
    }

    /**
     * Looks the view up on whichever screen is on top when called, not on a screen captured
     * earlier, so after a click it reads the screen that opened.
     */
    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * Parses the string form of the server row into a new JSONObject, so puts on the result leave
     * the stored row unchanged and the copy can be added as another row.
     */
    private JSONObject row(String table, String id) throws Exception {
        return new JSONObject(server.find(table, "id", id).toString());
    }

    @Test
    public void messagesListRefreshDetailAndNoticeRow() throws Exception {
        // Seeds message 910101 as a copy of 100101 with a new title and m2sStatus 0, only on the
        // server, so the list must fetch it; the wait that follows allows 10 seconds for that.
        server.add("messages", row("messages", "100101").put("id", "910101").put("title", "Concert").put("m2sStatus", 0));
        open(MsgAty.class, null);
        ListView lv = host.top().findViewById(android.R.id.list);
        assertTrue(host.await(() -> column(lv, "ItemTitle").contains("Concert"), 10000));
        // After the fetch the list holds six rows, and the news item Choir contest, which NewsAty
        // shows, is not among them.
        assertEquals(6, lv.getAdapter().getCount());
        assertFalse(column(lv, "ItemTitle").contains("Choir contest"));

        // Clicks by the position of the title in the title column, so the test does not depend on
        // the list's sort order.
        shadowOf(lv).performItemClick(column(lv, "ItemTitle").indexOf("Concert"));
        assertTrue(host.await(() -> host.top() instanceof MsgDetailAty, 5000));
        assertEquals("Concert", text(R.id.title));
        assertEquals("Class teacher", text(R.id.sender));
        assertEquals("2026-12-01", text(R.id.publishDate));
        // The local copy already has m2sStatus "4" when the detail shows, while the server copy
        // gets 4 only later, so the server check waits and the local one does not.
        assertEquals("4", cfg().getMsgMgr().getMessage("910101").get("m2sStatus"));
        assertTrue(host.await(() -> server.find("messages", "id", "910101").optInt("m2sStatus") == 4, 5000));

        // Finishing the detail brings back the same MsgAty, so the ListView captured earlier is
        // still the one on screen and can be clicked again.
        host.top().finish();
        assertTrue(host.await(() -> host.top() instanceof MsgAty, 5000));
        // A row with pushType "2" in the message list is a notice, and clicking it opens
        // NtcDetailAty instead of MsgDetailAty.
        shadowOf(lv).performItemClick(column(lv, "pushType").indexOf("2"));
        assertTrue(host.await(() -> host.top() instanceof NtcDetailAty, 5000));
        assertEquals("Swimming gala", text(R.id.title));
    }

    @Test
    public void noticeListLabelsAndReplyWithEachFieldType() throws Exception {
        open(NtcAty.class, null);
        ListView lv = host.top().findViewById(android.R.id.list);
        // One label per notice in adapter order: one replied, two pending and one that needs no
        // reply.
        assertEquals(List.of("Replied", "Pending", "Pending", "No reply"), column(lv, "signed"));

        // Notice 200101 is a pending notice whose detail builds an answerable reply form.
        shadowOf(lv).performItemClick(column(lv, "id").indexOf("200101"));
        assertTrue(host.await(() -> host.top() instanceof NtcDetailAty, 5000));
        Activity a = host.top();
        // The form's inputs are its child views in field order. The test fills the text fields at
        // children 3 and 6, ticks the checkboxes with ids 2300 and 2302, and picks the second
        // button of the radio group that is the last child. These become the four answers expected
        // after the reply is sent: Mrs Chan, 2, Freestyle+Relay and No.
        LinearLayout form = a.findViewById(R.id.LayoutNoticeReply);
        ((EditText) form.getChildAt(3)).setText("Mrs Chan");
        ((EditText) form.getChildAt(6)).setText("2");
        ((CheckBox) a.findViewById(2300)).setChecked(true);
        ((CheckBox) a.findViewById(2302)).setChecked(true);
        ((RadioButton) ((RadioGroup) form.getChildAt(form.getChildCount() - 1)).getChildAt(1)).setChecked(true);

        // Submitting with an empty password field is refused with a toast and the screen stays.
        a.findViewById(R.id.submit).performClick();
        host.settle(100);
        assertEquals("Please enter your password", lastToast());
        ((EditText) a.findViewById(R.id.passwd)).setText("1234");
        // Points the shared server URL at an address the request cannot connect to, so the submit
        // takes the offline path: a "No network connection" toast and a progress dialog that is no
        // longer showing. The saved URL is restored right after so the later submits reach the
        // test server.
        String url = Config.properties.getProperty("serverUrl");
        Config.properties.setProperty("serverUrl", "http://127.0.0.1:1/");
        a.findViewById(R.id.submit).performClick();
        assertTrue(host.await(() -> "No network connection".equals(lastToast()), 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Config.properties.setProperty("serverUrl", url);
        ((EditText) a.findViewById(R.id.passwd)).setText("9999");
        a.findViewById(R.id.submit).performClick();
        assertTrue(host.await(() -> "The password is not correct".equals(lastToast()), 5000));
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.passwd)).setText("1234");
        // With the right password the screen closes back to NtcAty.
        a.findViewById(R.id.submit).performClick();
        assertTrue(host.await(() -> host.top() instanceof NtcAty, 5000));
        JSONObject n = server.find("notices", "id", "200101");
        // The server marks the notice as replied with n2sStatus 6 and keeps one answer per field,
        // with the two ticked boxes joined by "+".
        assertEquals(6, n.getInt("n2sStatus"));
        assertEquals("[\"Mrs Chan\",\"2\",\"Freestyle+Relay\",\"No\"]", answers(n.getJSONArray("noticeFieldAnswer").toString()));
        HashMap<String, String> local = cfg().getNtcMgr().getNotice("200101");
        assertEquals("6", local.get("n2sStatus"));
        // The locally stored answers must equal the server's after both are reduced to their
        // answer strings.
        assertEquals(answers(n.getJSONArray("noticeFieldAnswer").toString()), answers(local.get("noticeFieldAnswer")));
        // updateN2sStatus also works on notice 300101, the expired one, and the stored value reads
        // back as the string "6".
        cfg().getNtcMgr().updateN2sStatus("300101", 6);
        assertEquals("6", cfg().getNtcMgr().getNotice("300101").get("n2sStatus"));
    }

    /**
     * Parses a JSON array of field objects and keeps only each "answer" string, so comparisons
     * ignore any other keys in the fields. It throws a JSONException if an element lacks "answer".
     * Example: [{"answer":"Mrs Chan","id":1}] becomes ["Mrs Chan"].
     */
    private static String answers(String fields) throws Exception {
        org.json.JSONArray ary = new org.json.JSONArray(fields), out = new org.json.JSONArray();
        for (int i = 0; i < ary.length(); i++)
            out.put(ary.getJSONObject(i).getString("answer"));
        return out.toString();
    }

    @Test
    public void expiredNoReplyAndSignedNoticesShowNoForm() {
        // Each case pairs a notice id with the message the reply area must show first: expired,
        // needing no reply, and already replied.
        String[][] cases = {{"300101", "This notice has expired."}, {"100101", "This notice needs no reply."},
                {"400101", "You have replied to this notice."}};
        for (String[] c : cases) {
            Activity a = open(NtcDetailAty.class, c[0]);
            // The submit bar is INVISIBLE rather than GONE for all three.
            assertEquals(View.INVISIBLE, a.findViewById(R.id.layoutBtn).getVisibility());
            LinearLayout reply = a.findViewById(R.id.LayoutNoticeReply);
            assertEquals(c[1], ((TextView) reply.getChildAt(0)).getText().toString());
            // No child of the reply area may be an input: neither a text field nor a radio group.
            for (int i = 0; i < reply.getChildCount(); i++)
                assertFalse(reply.getChildAt(i) instanceof EditText || reply.getChildAt(i) instanceof RadioGroup);
        }
        // After the loop the top screen is notice 400101, the replied one, and its fourth reply
        // child shows the text "Agree".
        assertEquals("Agree", ((TextView) ((LinearLayout) host.top().findViewById(R.id.LayoutNoticeReply)).getChildAt(3)).getText().toString());
    }

    @Test
    public void aNoticeNotYetStoredIsFetched() throws Exception {
        // Notice 610101 exists only on the server, which the next assertion confirms, so the
        // detail screen has to fetch it by id before it can show the title.
        server.add("notices", row("notices", "100101").put("id", "610101").put("title", "Fire drill"));
        assertNull(cfg().getNtcMgr().getNotice("610101"));
        open(NtcDetailAty.class, "610101");
        assertTrue(host.await(() -> "Fire drill".equals(text(R.id.title)), 5000));
    }

    @Test
    public void newsTabsListsAndDetail() throws Exception {
        AppCompatActivity a = (AppCompatActivity) open(NewsAty.class, null);
        // The news screen has two action bar tabs, in the order checked below.
        assertEquals(2, a.getSupportActionBar().getTabCount());
        assertEquals("Student Activities", a.getSupportActionBar().getTabAt(0).getText());
        assertEquals("Parent News", a.getSupportActionBar().getTabAt(1).getText());
        ViewPager pager = a.findViewById(R.id.vPager);
        List<String> titles = new ArrayList<>();
        ListView choir = null;
        // Each pager child is one tab's list, and titles are gathered from all of them, so the
        // test does not rely on which page holds which item.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView lv = (ListView) pager.getChildAt(i);
            titles.addAll(column(lv, "ItemTitle"));
            if (column(lv, "ItemTitle").contains("Choir contest"))
                choir = lv;
        }
        // Two news items in total across both pages, one of them Parents' day.
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Parents' day"));
        shadowOf(choir).performItemClick(0);
        assertTrue(host.await(() -> host.top() instanceof NewsDetailAty, 5000));
        assertEquals("Choir contest", text(R.id.ItemTitle));
        // Opening the news detail stores news item 600101 through the message manager with
        // m2sStatus "4".
        assertEquals("4", cfg().getMsgMgr().getMessage("600101").get("m2sStatus"));
        // The news attachment is downloaded under Config.appDir in the news folder, which takes a
        // wait.
        File attachment = new File(Config.appDir + "news/choir.pdf");
        assertTrue(host.await(attachment::exists, 5000));
    }

    @Test
    public void homeworkTabsAndDetail() throws Exception {
        AppCompatActivity a = (AppCompatActivity) open(HwkAty.class, null);
        // The homework tabs appear only after data arrives, hence the wait for five of them.
        assertTrue(host.await(() -> a.getSupportActionBar().getTabCount() == 5, 10000));
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            tabs.add(a.getSupportActionBar().getTabAt(i).getText().toString());
        // Two fixed tabs, then subject codes, then a group name.
        assertEquals(List.of("Latest", "Nearest", "CHI", "MATH", "3A"), tabs);
        // Subject "2" holds only 9002, subject "-1" only 9001, and group "5" holds both in the
        // order 9002 then 9001.
        assertEquals(List.of("9002"), column(cfg().getHwkMgr().getHomeworksBySubject("2")));
        assertEquals(List.of("9001"), column(cfg().getHwkMgr().getHomeworksBySubject("-1")));
        assertEquals(List.of("9002", "9001"), column(cfg().getHwkMgr().getHomeworksByGroup("5")));

        open(HwkDetailAty.class, "9001");
        assertEquals("CHI", text(R.id.code));
        assertEquals("Chinese", text(R.id.subjectName));
        assertEquals(0xFF6D3131, ((ColorDrawable) host.top().findViewById(R.id.bgColor).getBackground()).getColor());
        assertEquals("Worksheet 5", text(R.id.attachment));
        File attachment = new File(Config.appDir + "homework/hw9001.pdf");
        assertTrue(host.await(attachment::exists, 5000));
        // Clicking the attachment sends a view intent, the first entry in host.external, with a
        // content URI ending in the file's path and the read-URI grant flag set.
        host.top().findViewById(R.id.attachment).performClick();
        host.step();
        Intent view = host.external.get(0);
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().toString().endsWith("homework/hw9001.pdf"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // With checkActivities(true), Robolectric fails a start when no activity resolves the
        // intent, so the second click takes the no-viewer path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.top().findViewById(R.id.attachment).performClick();
        assertEquals("No app on this device can open this file", lastToast());

        open(HwkDetailAty.class, "9002");
        // Homework 9002 shows its marks, remark and missing flag.
        assertEquals("8/10", text(R.id.marks));
        assertEquals("Check question 4", text(R.id.remark));
        assertEquals("Yes", text(R.id.missing));
    }

    /**
     * Collects the "id" of each row in order, to compare the lists that the managers return.
     */
    private static List<String> column(ArrayList<HashMap<String, String>> rows) {
        List<String> out = new ArrayList<>();
        for (HashMap<String, String> r : rows)
            out.add(r.get("id"));
        return out;
    }

    @Test
    public void aRowLackingAKeyIsSkippedAndTheRestOfItsBatchStored() throws Exception {
        // Each case names a table, a seeded row id and a key to drop. The broken copy gets id "77"
        // plus that id and lacks the key, and the good copy gets "88" plus the id. Example:
        // homework 9001 gives 779001 without remark and a complete 889001.
        String[][] cases = {{"messages", "100101", "sender"}, {"notices", "100101", "code"}, {"homework", "9001", "remark"},
                {"leave", "501", "remark"}, {"attendance", "701", "exempt"}};
        for (String[] c : cases) {
            JSONObject bad = row(c[0], c[1]).put("id", "77" + c[1]);
            bad.remove(c[2]);
            server.add(c[0], bad);
            server.add(c[0], row(c[0], c[1]).put("id", "88" + c[1]));
        }
        // Each manager fetches new rows from the server, and every batch holds one broken and one
        // good row.
        cfg().getMsgMgr().getNew();
        cfg().getNtcMgr().getNew();
        cfg().getHwkMgr().getNew();
        cfg().getLveMgr().getNew();
        cfg().getAttMgr().getNew();
        // Only the good copies are checked: each must be stored even though a broken row came in
        // the same batch.
        assertNotNull(cfg().getMsgMgr().getMessage("88100101"));
        assertNotNull(cfg().getNtcMgr().getNotice("88100101"));
        assertEquals("889001", cfg().getHwkMgr().getHomework("889001").get("id"));
        assertTrue(column(cfg().getLveMgr().getLeaves()).contains("88501"));
        assertTrue(column(cfg().getAttMgr().getAttendances()).contains("88701"));
    }

    @Test
    public void leaveRecords() {
        open(LveAty.class, null);
        ListView lv = host.top().findViewById(android.R.id.list);
        // Two leave records arrive from the server, so the list is awaited before reading it.
        assertTrue(host.await(() -> lv.getAdapter().getCount() == 2, 10000));
        assertEquals(List.of("Personal leave", "Sick leave"), column(lv, "leaveTypeStr"));
        // The icon column holds drawable resource ids as decimal strings, so the expected values
        // are built from R the same way: a rejected icon for the first row and an approved one for
        // the second.
        assertEquals(List.of("" + R.drawable.leave_rejected, "" + R.drawable.leave_approved), column(lv, "icon"));
        // The start date carries the half day after the date.
        assertEquals("2026-12-18 AM", column(lv, "startDateStr").get(0));
    }

    @Test
    public void attendanceRecords() {
        open(AttAty.class, null);
        ListView lv = host.top().findViewById(android.R.id.list);
        assertTrue(host.await(() -> lv.getAdapter().getCount() == 2, 10000));
        // Check-in titles are prefixed with "In: ", and the late label is empty when the check-in
        // was on time.
        assertEquals(List.of("In: 08:20", "In: 07:55"), column(lv, "inTitle"));
        assertEquals(List.of("Late", ""), column(lv, "inLate"));
        assertEquals("Out: 15:30", column(lv, "outTitle").get(0));
        // The check-in photo is downloaded to the path held in the row.
        assertTrue(host.await(() -> new File(column(lv, "inPicPath").get(0)).exists(), 5000));
    }

    @Test
    public void moduleMenuOverflowCurrentChildAndUp() throws Exception {
        Activity a = open(MsgAty.class, null);
        // The options menu shows the current student's name as an item title.
        assertEquals("Chan Siu Ming", shadowOf(a).getOptionsMenu().findItem(R.id.current_student).getTitle().toString());
        shadowOf(a).clickMenuItem(R.id.menu_overflow);
        // The popup listener is a private field of ModuleAty, so it is read through reflection to
        // pick popup items without showing the popup.
        Field f = ModuleAty.class.getDeclaredField("popupListener");
        f.setAccessible(true);
        PopupMenu.OnMenuItemClickListener popup = (PopupMenu.OnMenuItemClickListener) f.get(a);
        // Picking the module already on screen keeps the same MsgAty instance on top.
        popup.onMenuItemClick(new RoboMenuItem(R.id.menu_msg));
        host.step();
        assertTrue(host.top() == a);
        // Picking notices opens NtcAty.
        popup.onMenuItemClick(new RoboMenuItem(R.id.menu_ntc));
        assertTrue(host.await(() -> host.top() instanceof NtcAty, 5000));
        // Up (NavUtils) goes to the parent that the manifest names
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(host.top()));
    }
}
