/*
 * Runs the signup request off the main thread: the button's handler checks the code, shows the
 * progress dialog and starts SignupRunnable, which posts the code to user/signup and parses the
 * JSON answer. On code 1 the run closes the dialog and finishes. In every other case, including no
 * answer, it closes the dialog and toasts the server's msg or the noNetwork text on the main
 * thread.
 */
package hk.dorlatra;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Signs the parent up with the code the school gave: the server links this device to the parent
 * and answers the parent's profile, which is stored as UserMgr reads it. Ends with RESULT_OK;
 * back ends it with RESULT_CANCELED.
 */
public class SignupCodeActivity extends SchoolAppAty {
    private EditText et_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_code);
        et_code = (EditText) findViewById(R.id.signupCode);
        findViewById(R.id.signupSubmit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed, so a code of only spaces counts as empty and is refused before any
                // request.
                String code = et_code.getText().toString().trim();
                if (code.equals("")) {
                    Toast.makeText(SignupCodeActivity.this, R.string.signupCodeEmpty, Toast.LENGTH_SHORT).show();
                } else {
                    cfg.getDevice().setSignupCode(code);
                    showProgressDialog();
                    new Thread(new SignupRunnable(code)).start();
                }
            }
        });
    }

    class SignupRunnable implements Runnable {
        String code;

        SignupRunnable(String code) {
            this.code = code;
        }

        public void run() {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("signupCode", code));
            // ret is null when the request fails, so the JSONObject constructor below throws and
            // the catch leaves msg at the noNetwork text.
            String ret = AppHttpClient.getThreadSafeClient().doPost("user/signup", nvps);
            String msg = getString(R.string.noNetwork);
            try {
                JSONObject json = new JSONObject(ret);
                // msg is read before code is checked, so a refused code shows the server's own
                // text.
                msg = json.getString("msg");
                if (json.getInt("code") == 1) {
                    String profile = json.getString("user");
                    Config.settings.edit().putString("profile", profile).commit();
                    cfg.getUserMgr().setProfile(profile);
                    closeProgressDialog();
                    setResult(Activity.RESULT_OK);
                    finish();
                    // Returning skips the toast below.
                    return;
                }
            } catch (Exception e) {
                Log.d(Config.LOG_TAG, "signup failed: " + e.getMessage());
            }
            closeProgressDialog();
            final String text = msg;
            // Toasts must be shown from the main thread, and this runs on the worker.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SignupCodeActivity.this, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
