/*
 * Shows one stored message in full and marks it as read. onCreate takes the message id either from
 * the launching intent or from the saved instance state. setView then looks the message up through
 * the shared MsgMgr and fills the title, sender, group and date views. It renders the HTML body
 * and the attachment links in two WebViews. Last, updateIsRead records status 4 locally and posts
 * the same change to the server on a background thread.
 */
package hk.dorlatra;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.parent.skhhcw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MsgDetailAty extends ModuleAty {

	private MsgMgr msgMgr;
	private HashMap<String,String> msg;
	private String msgId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_detail);
			
		msgMgr = cfg.getMsgMgr();
		
        // A null bundle means a fresh launch, so the id comes from the intent's "id" extra; after
        // recreation it comes from the "msgId" key written by onSaveInstanceState.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            msgId= extras.getString("id");
        } else {
        	msgId= savedInstanceState.getString("msgId");
        }

        setView();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) {
	     savedInstanceState.putString( "msgId", msgId );
	     super.onSaveInstanceState( savedInstanceState );
	 }
	
	private void setView() {

		// If no stored message matches the id, the activity closes at once and returns, so none of
		// the view or read-status code below runs for it.
		msg = msgMgr.getMessageByPrefix(msgId);
		if(msg == null) {
			finish();
			return;
		}
		
		Log.d("schoolapp-log","showDetail map="+msg);


        TextView tv_title = (TextView) findViewById(R.id.title);
        if(msg.containsKey("title")){
            tv_title.setText(msg.get("title"));
        }

        TextView tv_sender = (TextView) findViewById(R.id.sender);
        if(msg.containsKey("sender")){
        	tv_sender.setText(msg.get("sender"));
        }
		
        TextView tv_toGroup = (TextView) findViewById(R.id.groupName);
        if(msg.containsKey("groupName")){
        	tv_toGroup.setText(msg.get("groupName"));
        }
		
        TextView publishDate = (TextView) findViewById(R.id.publishDate);
        publishDate.setText(msg.get("ItemDate"));

		WebView wv_content = (WebView) findViewById(R.id.msgContent);
		wv_content.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = wv_content.getSettings();
		webSettings.setBuiltInZoomControls(false);
		// The body is treated as HTML with a null base URL, so relative links in it have no host
		// to resolve against.
		wv_content.loadDataWithBaseURL(null, msg.get("content"), "text/html", "utf-8", null);
		
		WebView attachmentWebView= (WebView) findViewById(R.id.attachmentWebView);
		attachmentWebView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings attachmentSetting= attachmentWebView.getSettings();
		attachmentSetting.setBuiltInZoomControls(false);
		
		LinearLayout lin = (LinearLayout) findViewById(R.id.attachments);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(50, 0, 0, 50); // left, top, right, bottom


        String attachmentLinks="";
		// Expects an "attachments" value in the map: an empty string or an empty JSON array "[]"
		// both show "N/A" instead of links.
		if(msg.get("attachments").equals("") ||msg.get("attachments").equals("[]") ){
            attachmentLinks="N/A";
            Log.d("schoolapp-log","2 attachmentLinks = " +  attachmentLinks );
            attachmentWebView.loadDataWithBaseURL(null,attachmentLinks , "text/html", "utf-8", null);
		}
		else {

			try {
				
				JSONArray jsonAttachments = new JSONArray(msg.get("attachments"));

				// attachments are shown as links in the web view
				for (int i = 0; i < jsonAttachments.length(); i++) {
					JSONObject jsonObj = jsonAttachments.getJSONObject(i);
					// Each array entry must carry attachmentUrl and fileName; both are
					// HTML-escaped before being placed in the anchor, so a name like a&b.pdf is
					// written as a&amp;b.pdf.
					attachmentLinks=attachmentLinks+"<a href='" + TextUtils.htmlEncode(jsonObj.getString("attachmentUrl")) + "'>" +  TextUtils.htmlEncode(jsonObj.getString("fileName")) + "</a><br><br>";
				}
                Log.d("schoolapp-log","1 attachmentLinks = " +  attachmentLinks );
                attachmentWebView.loadDataWithBaseURL(null, attachmentLinks, "text/html", "utf-8", null);

			} catch (Exception e) {
				e.printStackTrace();
				Log.d("schoolapp-log", e.getMessage() + "  Exception on attachments");
			}

		}
		// Runs only after a message was found, so msg is non-null inside updateIsRead.
		updateIsRead();
	}

	private void updateIsRead(){
		// Status "4" is the value written here once a message is shown; if the stored status
		// already equals it, nothing is updated and no request is sent.
		if(!msg.get("m2sStatus").equals("4")){
			msgMgr.updateM2sStatus(msg.get("id"), 4);
			// The in-memory map is updated as well, so a second call within this activity sees "4"
			// and skips the request.
			msg.put("m2sStatus", "4");
			// The HTTP post runs on its own thread so the UI thread never blocks on the network.
			Thread readThread = new Thread(new ReadRunnable());  
			readThread.start();  
		}
	}
	
	/**
	 * Reads the activity's msg field when it runs and posts its id to message/updateIsRead; the
	 * result is not checked.
	 */
	class ReadRunnable implements Runnable{
		public void run() {
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("messageId", msg.get("id")) );
			httpClient.doPost("message/updateIsRead", nvps);
		}  
	}
	
	
}
