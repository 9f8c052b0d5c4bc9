package hk.dorlatra;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows the file whose path it is given as "url".
 */
public class WebviewActivity extends SchoolAppAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(Uri.fromFile(new File(extras.getString("url"))).toString());
    }
}
