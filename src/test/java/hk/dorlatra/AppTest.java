package hk.dorlatra;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.SchoolAppDBHelper;
import hk.dorlatra.parent.skhhcw.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import schoolserver.SchoolServer;

/**
 * Each test starts as a new process of the app on a fresh install, with the school server's data
 * reloaded, and Host doing the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected SchoolServer server;
    protected Host host;

    @Before
    public void newProcess() throws Exception {
        resetStatics();
        server = SchoolServer.start();
        host = new Host();
    }

    // what a new process of the app starts with
    private static void resetStatics() throws Exception {
        Constructor<Config> c = Config.class.getDeclaredConstructor();
        c.setAccessible(true);
        set(Config.class, "cfg", c.newInstance());
        Config.initialized = false;
        Config.currentVersion = "0";
        set(SchoolAppDBHelper.class, "db", null);
        set(MainActivity.class, "isPopulated", 0);
    }

    static void set(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected Config cfg() {
        return Config.getConfig();
    }

    protected MainActivity startMain() {
        return (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected boolean homeShown() {
        return host.top() instanceof MainActivity && host.top().findViewById(R.id.message_banner) != null;
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the code into the signup screen and presses its button. */
    protected void typeCode(String code) {
        assertTrue(host.await(() -> host.top() instanceof SignupCodeActivity, 10000));
        ((EditText) host.top().findViewById(R.id.signupCode)).setText(code);
        host.top().findViewById(R.id.signupSubmit).performClick();
    }

    /** First start of a fresh install, signed up with the code, up to the home screen. */
    protected void signUp(String code) {
        startMain();
        typeCode(code);
        assertTrue(host.await(this::homeShown, 20000));
        host.settle(300);
    }

    /** A later start of the app: a new process with this install's data. */
    protected MainActivity restart() throws Exception {
        while (host.top() != null) {
            host.top().finish();
            host.step();
        }
        resetStatics();
        return startMain();
    }
}
