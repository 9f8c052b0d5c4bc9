package hk.dorlatra.classes;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The one client that talks to the school's server: form POSTs to the "serverUrl" property plus a
 * path, with this device's id added so the server knows who asks. A failed request returns null,
 * so the callers' JSON parsing falls into their catch blocks.
 */
public class AppHttpClient {
    private static AppHttpClient client;

    private AppHttpClient() {
    }

    public static synchronized AppHttpClient getThreadSafeClient() {
        if (client == null)
            client = new AppHttpClient();
        return client;
    }

    public String doPost(String path, List<NameValuePair> nvps) {
        Config cfg = Config.getConfig();
        try {
            StringBuilder form = new StringBuilder("deviceId=" + URLEncoder.encode(cfg.getDevice().getDeviceId(), "UTF-8"));
            for (NameValuePair nvp : nvps) {
                form.append('&').append(URLEncoder.encode(nvp.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(cfg.getProperty("serverUrl") + path).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(form.toString().getBytes("UTF-8"));
            os.close();

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            String ret = body.toString("UTF-8");
            // The answer is not logged: the signup answer holds the parent's password.
            Log.d(Config.LOG_TAG, "doPost " + path + " ok");
            return ret;
        } catch (Exception e) {
            Log.d(Config.LOG_TAG, "doPost " + path + " failed: " + e);
            return null;
        }
    }
}
