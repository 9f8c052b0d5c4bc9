// Stand-in for Android's host program: the app's code runs in Robolectric, and this class does
// what the system does for it. It runs each service and launches each activity that the app
// starts (recorded by Robolectric), pauses the one below, hands a finished activity's result back to the activity
// that asked for it with that request code, and runs the main looper while the app's worker
// threads answer.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Intents for other apps (viewers, the store), which are not launched here. */
    public final List<Intent> external = new ArrayList<>();
    /** Called with each activity that comes to the top. */
    public Consumer<Activity> onScreen = a -> { };

    public Host() {
        // A device has an ANDROID_ID, which the app sends as its device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
        // A device's public directories, where the app keeps its files, lie in its external
        // storage directory; Robolectric keeps the two apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack)
            list.add(c.get());
        return list;
    }

    public Activity start(Intent intent) {
        return launch(intent, -1);
    }

    private Activity launch(Intent intent, int requestCode) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    while (stack.size() > i)
                        pop(stack.size() - 1).destroy();
                    break;
                }
            }
        }
        if (!stack.isEmpty() && !top().isFinishing())
            stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent);
        stack.add(c);
        requestCodes.add(requestCode);
        c.setup();
        onScreen.accept(c.get());
        return c.get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> pop(int i) {
        requestCodes.remove(i);
        return stack.remove(i);
    }

    /** One round of the system's work: the main looper, started services and activities, finished ones. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null)
            Robolectric.buildService(classOf(service).asSubclass(Service.class), service).create().startCommand(0, 1);
        if (top() != null) {
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() == null)
                external.add(next.intent);
            else if (next != null) {
                launch(next.intent, next.requestCode);
                return;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing())
                continue;
            boolean wasTop = i == stack.size() - 1;
            int requestCode = requestCodes.get(i);
            ActivityController<? extends Activity> c = pop(i);
            if (wasTop)
                c.pause().stop();
            c.destroy();
            if (wasTop && top() != null) {
                if (requestCode >= 0)
                    shadowOf(top()).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                stack.get(stack.size() - 1).restart().resume();
                onScreen.accept(top());
            }
            return;
        }
    }

    /** Runs the system until the condition holds; false when it still fails after timeoutMs. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the system for a while, letting the app's worker threads answer. */
    public void settle(long ms) {
        await(() -> false, ms);
    }
}
