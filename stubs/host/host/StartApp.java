// The start command's host run (README): starts the school server stand-in, launches MainActivity
// as on a fresh install, does the host's part through Host, and prints each screen's activity
// name and visible texts, with a screenshot of each under target/screens/. Given -DsignupCode,
// it types the code into the signup screen and presses its button, as a user would.
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hk.dorlatra.MainActivity;
import hk.dorlatra.SignupCodeActivity;
import hk.dorlatra.parent.skhhcw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int shots = 0;
    private int toasts = 0;

    @Test
    public void start() throws Exception {
        SchoolServer.start();
        Host host = new Host();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN));
        watch(host, () -> host.top() instanceof SignupCodeActivity || home(host));
        String code = System.getProperty("signupCode", "");
        if (host.top() instanceof SignupCodeActivity && !code.isEmpty()) {
            System.out.println("== typing signup code " + code + " and pressing the button");
            ((EditText) host.top().findViewById(R.id.signupCode)).setText(code);
            host.top().findViewById(R.id.signupSubmit).performClick();
            watch(host, () -> home(host) || toast());
        }
    }

    /** Runs the app until the condition holds (20 s at most), showing each screen that comes up. */
    private void watch(Host host, BooleanSupplier until) throws Exception {
        Activity shown = null;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            boolean done = host.await(until, 100);
            if (host.top() != shown) {
                host.settle(1500);
                shown = host.top();
                show(shown);
            } else if (done) {
                host.settle(500);
                toasts();
            }
            if (done || shown == null)
                return;
        }
    }

    private boolean toast() {
        return ShadowToast.shownToastCount() > toasts;
    }

    private static boolean home(Host host) {
        return host.top() instanceof MainActivity && host.top().findViewById(R.id.message_banner) != null;
    }

    private void toasts() {
        while (ShadowToast.shownToastCount() > toasts) {
            toasts++;
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void show(Activity a) throws Exception {
        toasts();
        if (a == null) {
            System.out.println("== the app has ended");
            return;
        }
        System.out.println("== screen: " + a.getClass().getName() + " (" + a.getTitle() + ")");
        View root = a.getWindow().getDecorView();
        print(root, "   ");
        save(root, a.getClass().getSimpleName());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog:");
            print(d.getWindow().getDecorView(), "   ");
            save(d.getWindow().getDecorView(), "dialog");
        }
    }

    private static void print(View v, String indent) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        else if (v instanceof TextView && ((TextView) v).getHint() != null)
            System.out.println(indent + "[" + ((TextView) v).getHint() + "]");
        else if (v instanceof ImageView && v.getContentDescription() != null)
            System.out.println(indent + "[image: " + v.getContentDescription() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
    }

    private void save(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (screenshot: " + file + ")");
    }
}
