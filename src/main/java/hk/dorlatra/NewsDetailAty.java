/*
 * Shows one stored news item and marks it as read. Like the message detail screen, it reads the
 * item id from the intent or saved state, looks the item up in MsgMgr and fills the header views
 * and HTML body. For attachments it builds escaped links for a WebView and calls Config.download
 * for each entry. It also prepares a clickable label per attachment that opens the local file with
 * a viewer app. updateIsRead then records status 4 locally and posts it to the server in the
 * background.
 */
package hk.dorlatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.parent.skhhcw.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDetailAty extends ModuleAty {

	private MsgMgr msgMgr;
	private HashMap<String,String> msg;
	private String msgId;

	/**
	 * Opens the file named by the item's "foto" value under Config.appDir with a viewer app, then
	 * marks the item read.
	 */
	private View.OnClickListener attachmentListener = new View.OnClickListener() {
		public void onClick(View v) {
			String path=Config.appDir+msg.get("foto");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = new File(path);

			// The MIME type is guessed from the file extension; an unknown extension gives a null
			// type in the intent.
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			intent.setDataAndType(Uri.fromFile(file),mimetype);
			startActivity(intent);
			updateIsRead();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);
			
		msgMgr = cfg.getMsgMgr();
		
        // A null bundle means a fresh launch and the id comes from the intent; after recreation it
        // comes from the "msgId" key saved below.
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

		// No matching item closes the screen and skips all view setup and the read update.
		msg = msgMgr.getMessageByPrefix(msgId);
		if(msg == null) {
			finish();
			return;
		}
		
		Log.d("schoolapp-log","news showDetail map="+msg);

        TextView tv_sender = (TextView) findViewById(R.id.sender);
        if(msg.containsKey("sender")){
        	tv_sender.setText(msg.get("sender"));
        }
		
        TextView tv_toGroup = (TextView) findViewById(R.id.groupName);
        if(msg.containsKey("groupName")){
        	tv_toGroup.setText(msg.get("groupName"));
        }
		
        TextView tv_title = (TextView) findViewById(R.id.ItemTitle);
        // Title comes from the "ItemTitle" key, the same key the news list rows use.
        tv_title.setText(msg.get("ItemTitle"));
		
        TextView publishDate = (TextView) findViewById(R.id.publishDate);
        publishDate.setText(msg.get("ItemDate"));

		WebView wv_content = (WebView) findViewById(R.id.newsContent);
		wv_content.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = wv_content.getSettings();
		webSettings.setBuiltInZoomControls(false);
		wv_content.loadDataWithBaseURL(null, msg.get("content"), "text/html", "utf-8", null);
		
		WebView attachmentWebView= (WebView) findViewById(R.id.attachmentWebView);
		attachmentWebView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings s= attachmentWebView.getSettings();
		s.setBuiltInZoomControls(false);


		LinearLayout lin = (LinearLayout) findViewById(R.id.attachments);
		final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(50, 0, 0, 50); // left, top, right, bottom
		
		// Empty or "[]" attachments add a plain "N/A" label to the attachments layout; the
		// attachment WebView stays unloaded.
		if (msg.get("attachments").equals("") || msg.get("attachments").equals("[]")){
			TextView tv_1 = new TextView(this);
			tv_1.setText("N/A");
			tv_1.setLayoutParams(llp);
			lin.addView(tv_1);
		}
		else {

			
			try {

				String attachmentLinks="";
				JSONArray jsonAttachments = new JSONArray(msg.get("attachments"));

				for (int i = 0; i < jsonAttachments.length(); i++) {
					JSONObject jsonObj = jsonAttachments.getJSONObject(i);

					// URL and file name are HTML-escaped, so characters such as & or ' cannot
					// break out of the anchor.
					attachmentLinks=attachmentLinks+"<a href='"+TextUtils.htmlEncode(jsonObj.getString("attachmentUrl"))+"'>"+ TextUtils.htmlEncode(jsonObj.getString("fileName")) + "</a><br><br>";

					// the attachment is downloaded; the view is prepared but not added to the layout
					TextView tv_attachment = new TextView(this);
					// Each entry must carry attachmentUrl and attachmentPath, which are passed to
					// Config.download before the label is set up.
					Config.download(jsonObj.getString("attachmentUrl"),jsonObj.getString("attachmentPath"));
					tv_attachment.setText(jsonObj.getString("fileName"));
					tv_attachment.setLayoutParams(llp);
					tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
					// Each listener keeps its own entry's JSON object, so a tap resolves the path
					// for that attachment only.
					AttachmentClickListener lis = new AttachmentClickListener(jsonObj);
					tv_attachment.setOnClickListener(lis);
				}

				attachmentWebView.loadDataWithBaseURL(null,attachmentLinks , "text/html", "utf-8", null);

			} catch (Exception e) {
				e.printStackTrace();
				Log.d("schoolapp-log", e.getMessage() + "  Exception on attachments");
				attachmentWebView.loadDataWithBaseURL(null, "N/A", "text/html", "utf-8", null);
			}

		}
		updateIsRead();
	}

	public class AttachmentClickListener implements View.OnClickListener {
		JSONObject jsonObj;
		public AttachmentClickListener(JSONObject jsonObj) {
			this.jsonObj = jsonObj;
		}
		public void onClick(View v) {
			
			try {
			// The local path is Config.appDir plus the entry's filePath value.
			String path=Config.appDir+jsonObj.getString("filePath");
			Log.d("schoolapp-log", "onClick path= " + path);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = new File(path); 

			// Only an existing file is opened; otherwise a toast shows the full path that was
			// tried.
			if(file.exists()) {
				String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
				String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);				
				intent.setDataAndType(Uri.fromFile(file),mimetype);
				startActivity(intent);
            }
            else{
                Toast.makeText(NewsDetailAty.this, "path does not exist: " + path, Toast.LENGTH_LONG).show();
            }
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("schoolapp-log", e.getMessage() + " AttachmentClickListener Exception on attachments");
		}
		}
	}
	
	private void updateIsRead(){
		// Status "4" is the value written when an item is shown; an item already at 4 triggers no
		// update or request.
		if(!msg.get("m2sStatus").equals("4")){
			msgMgr.updateM2sStatus(msg.get("id"), 4);
			// The in-memory map is updated too, so another call in this activity, such as from the
			// foto click handler, skips the request.
			msg.put("m2sStatus", "4");
			Thread readThread = new Thread(new ReadRunnable());  
			readThread.start();  
		}
	}
	
	/**
	 * Posts the item's id to message/updateIsRead on its own thread; the response is ignored.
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
