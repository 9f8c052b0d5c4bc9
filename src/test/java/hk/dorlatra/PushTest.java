/*
 * Fakes incoming pushes by broadcasting the GCM receive action with pushType, payload and pushMsg
 * extras. After each push it waits for a notification whose text is pushMsg, then checks what was
 * stored locally and where the notification's tap intent leads. One test closes every activity and
 * makes the app look not running before it pushes. The last test checks that the registration id
 * is stored in settings and sent to the server again only when it changes.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import hk.dorlatra.parent.skhhcw.R;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Push messages and push registration. */
public class PushTest extends AppTest {
    /**
     * Read once in setup and used by every push check.
     */
    private NotificationManager nm;

    @Before
    public void signedUp() {
        signUp("HCW1001");
        nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sends the broadcast, waits for any notification, and returns the first one after checking
     * that its content text equals pushMsg. A missing notification fails the test here.
     */
    private Notification push(String pushType, String payload, String text) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("pushType", pushType).putExtra("payload", payload).putExtra("pushMsg", text);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        assertTrue(host.await(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(text, shadowOf(n).getContentText().toString());
        return n;
    }

    /**
     * Copies notice 100101 on the server as 6200101 titled "Fire drill", so a push can make the
     * app fetch it.
     */
    private void addNotice() throws Exception {
        server.add("notices", new JSONObject(server.find("notices", "id", "100101").toString()).put("id", "6200101").put("title", "Fire drill"));
    }

    @Test
    public void noticePushIsStoredAndItsNotificationOpensNtcAty() throws Exception {
        addNotice();
        Notification n = push("2", "62", "New notice");
        assertTrue(host.await(() -> cfg().getNtcMgr().getNotice("6200101") != null, 10000));
        // The tap intent targets NtcAty, and starting it ends on the detail of the fetched notice,
        // so the intent carries which notice to show.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NtcAty.class.getName(), tap.getComponent().getClassName());
        host.start(tap);
        assertTrue(host.await(() -> host.top() instanceof NtcDetailAty, 5000));
        assertEquals("Fire drill", ((TextView) host.top().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void whenTheAppIsNotRunningMainActivityRoutesThePush() throws Exception {
        // Finishes the top activity and steps until none is left on top.
        while (host.top() != null) {
            host.top().finish();
            host.step();
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // ActivityManager is made to report only another process, so the app looks not running and
        // the tap intent targets MainActivity instead, which still routes on to the notice detail.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "com.example.other";
        shadowOf(am).setProcesses(Collections.singletonList(other));
        addNotice();
        Intent tap = shadowOf(push("2", "62", "New notice").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        host.start(tap);
        assertTrue(host.await(() -> host.top() instanceof NtcDetailAty, 10000));
        assertEquals("Fire drill", ((TextView) host.top().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void messagePushOpensThatMessage() throws Exception {
        server.add("messages", new JSONObject(server.find("messages", "id", "100101").toString()).put("id", "9100101").put("title", "Typhoon"));
        // Message pushes use pushType "1"; the tap opens MsgDetailAty for the fetched message.
        Notification n = push("1", "91", "New message");
        assertTrue(host.await(() -> cfg().getMsgMgr().getMessage("9100101") != null, 10000));
        host.start(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(host.await(() -> host.top() instanceof MsgDetailAty, 5000));
        assertEquals("Typhoon", ((TextView) host.top().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aPushWithoutPushTypeSyncsMessages() throws Exception {
        server.add("messages", new JSONObject(server.find("messages", "id", "100101").toString()).put("id", "9200101"));
        // A push with only pushMsg fetches messages, and its notification opens the message list.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pushMsg", "Hello");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        assertTrue(host.await(() -> cfg().getMsgMgr().getMessage("9200101") != null && shadowOf(nm).size() > 0, 10000));
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MsgAty.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void registrationIdIsStoredAndSentOncePerChange() throws Exception {
        // without Play services (as here), the start registered through XG
        assertTrue(host.await(() -> server.data().optJSONObject("registrationIds").optString("robolectric-device").startsWith("xg-"), 5000));
        // The id that the server holds for this device equals the "registrationId" saved in
        // settings.
        assertEquals(server.data().getJSONObject("registrationIds").getString("robolectric-device"),
                cfg().getSettings().getString("registrationId", ""));
        // Registering through QQ again leads to no second update call, so the id is sent once
        // while it stays the same.
        cfg().getDevice().registerQQ();
        host.settle(300);
        assertEquals(1, Collections.frequency(server.calls, "device/updateRegistrationId"));

        // Registering in the background replaces the xg- id with a gcm- id, stores it and sends it
        // as a second update.
        cfg().getDevice().registerInBackground();
        assertTrue(host.await(() -> server.data().optJSONObject("registrationIds").optString("robolectric-device").startsWith("gcm-"), 5000));
        assertEquals(server.data().getJSONObject("registrationIds").getString("robolectric-device"),
                cfg().getSettings().getString("registrationId", ""));
        // Repeating that with the id unchanged leaves the count at two.
        cfg().getDevice().registerInBackground();
        host.settle(300);
        assertEquals(2, Collections.frequency(server.calls, "device/updateRegistrationId"));
    }
}
