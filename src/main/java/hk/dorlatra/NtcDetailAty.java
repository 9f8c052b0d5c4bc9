/*
 * Shows one notice and takes the parent's reply to it. The notice map comes from NtcMgr by the
 * "id" extra, or by the saved "msgId" after recreation. If the notice is missing, MsgRunnable
 * fetches new notices off the main thread and setViewHandler then builds the view. setView fills
 * the fixed fields, renders the attachment links and the HTML content, and either lists the
 * answers already given or creates one input widget per reply field from the noticeFieldAnswer
 * JSON. The submit listener reads those widgets back into the answers map keyed by field id, and
 * ReplyRunnable posts them with the password. setView must run before any submit, since it assigns
 * layout and et_password.
 */
package hk.dorlatra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.parent.skhhcw.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NtcDetailAty extends ModuleAty {
	private EditText  et_password;
	private Button view_submit;
	private TextView tv_attachment;
	private LinearLayout layout;
	private NtcMgr ntcMgr;
	/**
	 * A CheckBox with this id, which no field's choice gets from genCbId, is skipped when answers
	 * are collected.
	 */
	private static final int checkboxId = View.NO_ID;
	private static final int btnId = 9000;
	/**
	 * Maps a notice field id to its answer text; for checkbox fields the text joins the chosen
	 * options with "+", so it reads like "A+C".
	 */
	private HashMap<Integer, String> answers = new HashMap<Integer, String>();
	private String passwd = "";
	/**
	 * The current notice's columns as strings, including the JSON texts "noticeFieldAnswer" and
	 * "attachments"; it stays null until a lookup succeeds.
	 */
	private HashMap<String, String> ntc;
	private String msgId;
	private View.OnClickListener attachmentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String fileName = Config.appDir + ntc.get("attachmentPath") + "/"
					+ ntc.get("attachment");
			File file = new File(fileName);
            Log.d("schoolapp-log","Build.VERSION.SDK_INT "+ Build.VERSION.SDK_INT);
				// Show the attachment in the in-app web view
				Intent intent = new Intent();
				intent.putExtra("url", fileName);
				intent.setClass(NtcDetailAty.this, WebviewActivity.class);
				startActivity(intent);
				updateIsRead();
		}
	};

	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard first so the toast or progress dialog that follows is not
            // covered.
            imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);

			passwd = et_password.getText().toString();

			// An empty password stops the submit before any answer is collected or any request is
			// sent.
			if(passwd.equals("")) {
				Toast.makeText(NtcDetailAty.this, R.string.passwordConfirm, Toast.LENGTH_SHORT).show();
			} else {
                showProgressDialog();
                // Starts from an empty map so each submit reflects only the widgets' current
                // state, not answers from an earlier attempt.
                answers.clear();

                // Walk through all children
                for (int i = 0; i < layout.getChildCount(); i++) {

                    View child = layout.getChildAt(i);
                    String value;
                    if (child instanceof RadioGroup) { // for radio
                        RadioGroup rb = (RadioGroup) child;
                        if (rb.getCheckedRadioButtonId() >= 0) {
                            // Radio buttons are given ids equal to their choice index, so the
                            // checked id is passed straight to getChoice as the index; the group's
                            // id is the field id.
                            value = getChoice(rb.getId(), rb.getCheckedRadioButtonId());
                            answers.put(rb.getId(), value);
                        }
                    } else if (child instanceof CheckBox) { // for checkbox (convert index)
                        CheckBox chk = (CheckBox) child;

                        if (chk.getId() == checkboxId) //skip the button
                            continue;

                        if (chk.isChecked()) {
                            // Decodes an id built by genCbId: id 1203 gives answer 3 and fieldId
                            // 12.
                            int answer = chk.getId() % 100;
                            int fieldId = (int) Math.floor(chk.getId() / 100);
                            value = getChoice(fieldId, answer);

                            // build the checkbox strings so that "A+B+C"
                            if (answers.containsKey(fieldId) && !answers.get(fieldId).equals("")) {
                                value = answers.get(fieldId) + "+" + value;
                            }
                            answers.put(fieldId, value);
                            Log.d("schoolapp-log", "CheckBox id=" + chk.getId() + " fieldId=" + fieldId + " answer=" + answer);
                        }
                    } else if (child instanceof EditText) {
                        EditText txt = (EditText) child;
                        if (txt.getId() != R.id.passwd) { //do not include password entered
                            answers.put(txt.getId(), txt.getText().toString());
                        }
                    }
                }

                // The network post runs off the main thread; the dialog shown above is closed by
                // msgHandler when ReplyRunnable reports back.
                Thread updateThread = new Thread(new ReplyRunnable());
                updateThread.start();
            }
		}
	};

	/**
	 * Runs on the main thread once MsgRunnable has finished fetching and looks the notice up
	 * again; if it is still missing, the screen shows a toast and closes.
	 */
	Handler setViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			closeProgressDialog();
			ntc = ntcMgr.getNotice(extras.getString("id"));
			if(ntc == null){
				Log.d("schoolapp-log","NtcDetailAty fetch failed");
				Toast.makeText(NtcDetailAty.this, "failed to show notice: " + extras.getString("id"), Toast.LENGTH_LONG).show();
				finish();
			}else{
				setView();
			}
		}
	};

	/**
	 * Shows the text under the "msg" key of a worker message as a long toast and closes the
	 * progress dialog.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("schoolapp-log","msgHandler  msg=" + msg.getData().getString("msg"));
			closeProgressDialog();
			Toast.makeText(NtcDetailAty.this, msg.getData().getString("msg"),
					Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ntc_detail);
		ntcMgr = cfg.getNtcMgr();
		// A fresh start reads the id from the intent extras; a recreated activity uses the id
		// saved in onSaveInstanceState instead.
		if(savedInstanceState == null){
			extras = getIntent().getExtras();
			msgId = extras.getString("id");
			if(msgId == null){
				Log.d("schoolapp-log","NtcDetailAty id is null, finish");
				finish();
			}else{
				ntc = ntcMgr.getNotice(msgId);
				if (ntc == null) {
					Log.d("schoolapp-log","NtcDetailAty id="+ extras.getString("id") +" does not exist, fetch start");
					showProgressDialog();
					// The notice is not stored locally yet, so new notices are fetched in the
					// background and setViewHandler continues from there.
					Thread popThread = new Thread(new MsgRunnable());
					popThread.start();
				}else{
					setView();
				}
			}
		}else{
			msgId = savedInstanceState.getString("msgId");
			// After recreation the lookup may return null; setView then shows an empty toast and
			// closes the screen.
			ntc = ntcMgr.getNotice(msgId);
			setView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves only the id, so a recreated activity rebuilds the view from NtcMgr rather than
		// from saved widget state.
		savedInstanceState.putString("msgId",msgId);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void updateIsRead(){
		// Status "4" or "6" means the notice already counts as read, so nothing is sent again.
		String n2sStatus = ntc.get("n2sStatus");
		if(!(n2sStatus.equals("4") || n2sStatus.equals("6"))){
				Log.d("schoolapp-log","NtcDetailAty id=" + ntc.get("id") + " n2sStatus=" +ntc.get("n2sStatus")  );
				ntcMgr.updateN2sStatus(ntc.get("id"),4);
				// The in-memory map is updated as well as the store, so later calls in this screen
				// see "4" and do not post a second time.
				ntc.put("n2sStatus", "4");
				Thread readThread = new Thread(new ReadRunnable());
				readThread.start();
		}
	}
	/**
	 * Reports whether findme occurs as a substring of the stored answer of the field with this id;
	 * if several entries share the id, the last one decides. A JSON or number parse error is only
	 * logged, and the value reached so far is returned.
	 */
	private boolean existInAnswer(int fieldId, String findme){
		boolean exist = false;
		String answer;
		int noticeFieldId;
		try{
			String noticeFieldAnswer = ntc.get("noticeFieldAnswer");
			JSONArray jsonAry = new JSONArray(noticeFieldAnswer);
			for(int i=0;i<jsonAry.length();i++){
				JSONObject jsonAnswer = jsonAry.getJSONObject(i);
				noticeFieldId =  Integer.valueOf(jsonAnswer.getString("id"));
				if(noticeFieldId == fieldId){
					answer =  jsonAnswer.getString("answer");
					if(answer.indexOf(findme) != -1)
						exist = true;
					else
						exist = false;

					if(exist)
						Log.d("schoolapp-log","findme: "+ findme +" in "+ answer);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return exist;
	}

	private int genCbId(int noticeFieldId, int j){
		// Packs a field id and a choice index into one view id: field 12, choice 3 gives 1203.
		// Decoding in the submit listener depends on the index staying below 100.
		return noticeFieldId*100 + j;
	}

	/**
	 * Returns the option text at the given index of the field's "+"-separated fieldValue: "Yes+No"
	 * with index 1 gives "No". It returns "" when no entry has that id, when the index is out of
	 * range, or when the JSON does not parse, since each of these is caught.
	 */
	private String getChoice(int fieldId, int index){
		String choice = "";
		int noticeFieldId;
		String fieldValue;
		try{
			String noticeFieldAnswer = ntc.get("noticeFieldAnswer");
			JSONArray jsonAry = new JSONArray(noticeFieldAnswer);
			for(int i=0;i<jsonAry.length();i++){
				JSONObject jsonAnswer = jsonAry.getJSONObject(i);
				noticeFieldId =  Integer.valueOf(jsonAnswer.getString("id"));
				fieldValue =  jsonAnswer.getString("fieldValue"); //use "+" instead of ","
				if(noticeFieldId == fieldId ){
					String[] pieces = fieldValue.split("\\+");
					choice = pieces[index];
					break;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return choice;
	}

	private void hideLayoutBtn(){
		LinearLayout layoutBtn = (LinearLayout)findViewById(R.id.layoutBtn);
		// INVISIBLE hides the submit area but keeps its space in the layout.
		layoutBtn.setVisibility(android.view.View.INVISIBLE);
	}

	private void setView(){
		WebSettings webSettings;
		String noticeFieldAnswer,answer;
		int noticeFieldId;
		String fieldType;
		String fieldValue;
		String[] pieces;

		Log.d("schoolapp-log","NtcDetailAty setView map="+ ntc);


		// Reached after recreation or a lookup that returned nothing; it stops before any view is
		// touched.
		if(ntc == null){
			Toast.makeText(this, "", Toast.LENGTH_LONG).show();
			finish();
			return;
		}


		et_password = (EditText)findViewById(R.id.passwd);

		view_submit = (Button)findViewById(R.id.submit);
		view_submit.setOnClickListener(submitListener);

		TextView tv_sender = (TextView)findViewById(R.id.sender);
		tv_sender.setText(ntc.get("sender"));
		TextView tv_toGroup = (TextView)findViewById(R.id.groupName);
		tv_toGroup.setText(ntc.get("groupName"));
		TextView tv_title = (TextView)findViewById(R.id.title);
		tv_title.setText(ntc.get("title"));
		TextView tv_created = (TextView)findViewById(R.id.publishDate);
		// Keeps only the first ten characters of the publish date, and it throws if the stored
		// text is shorter.
		tv_created.setText(ntc.get("publishDate").substring(0,10));
		TextView tv_noticeCode = (TextView)findViewById(R.id.noticeCode);
		tv_noticeCode.setText(ntc.get("code"));
		TextView tv_needReply = (TextView)findViewById(R.id.needReply);
		if(ntc.get("needReply").equals("1")) {
			tv_needReply.setText("Yes");
		} else {
			tv_needReply.setText("No");
		}
		TextView expiryDate = (TextView)findViewById(R.id.expiryDate);
		expiryDate.setText(ntc.get("expiryDate"));
        WebView attachmentWebView = (WebView)findViewById(R.id.attachmentWebView);
        attachmentWebView.setBackgroundColor(Color.TRANSPARENT);
		webSettings = attachmentWebView.getSettings();
        webSettings.setBuiltInZoomControls(false);

        String attachmentLinks = "";
        // An empty string or an empty JSON array both mean there are no attachments; such a notice
        // counts as read as soon as it is shown.
        if (ntc.get("attachments").equals("") || ntc.get("attachments").equals("[]")) {
            updateIsRead();
            attachmentLinks = "N/A";
            attachmentWebView.loadDataWithBaseURL(null, attachmentLinks, "text/html", "utf-8",null);
        } else {
            try {
                JSONArray jsonAttachments = new JSONArray(ntc.get("attachments"));
                for (int i = 0; i < jsonAttachments.length(); i++) {
                    JSONObject jsonObj = jsonAttachments.getJSONObject(i);
                    // The URL and the file name are HTML-encoded before being put into the link
                    // markup.
                    attachmentLinks += "<a href='" + TextUtils.htmlEncode(jsonObj.getString("attachmentUrl")) + "'>" + TextUtils.htmlEncode(jsonObj.getString("fileName")) + "</a><br><br>";
                }
                attachmentWebView.loadDataWithBaseURL(null, attachmentLinks, "text/html", "utf-8",null);
            }catch(Exception e){
                e.printStackTrace();
                Log.d("schoolapp-log", e.getMessage() + "  Exception on attachments");
            }
        }
        WebView wv_content = (WebView)findViewById(R.id.noticeContent);

        wv_content.setBackgroundColor(Color.TRANSPARENT);
		webSettings = wv_content.getSettings();
        webSettings.setBuiltInZoomControls(false);
        wv_content.loadDataWithBaseURL(null, ntc.get("content"), "text/html", "utf-8",null);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // (width, height)
		llp.setMargins(0, 5, 0, 5);            // (left, top, right, bottom)

		ViewGroup.LayoutParams llp2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((ViewGroup.MarginLayoutParams) llp2).setMargins(0, 0, 0, 20);
        layout = (LinearLayout)findViewById(R.id.LayoutNoticeReply);
        layout.setVerticalScrollBarEnabled(true);
		noticeFieldAnswer = ntc.get("noticeFieldAnswer");

		//Check expiryDate
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Today is formatted and parsed again so that both dates lose their time of day and only
		// whole days are compared.
		String todayStr = sdf.format(Calendar.getInstance().getTime());
		Date endDate,today;
		boolean isExpire = false;
		try {
			endDate = sdf.parse(ntc.get("expiryDate"));
			today = sdf.parse(todayStr);
			// Expired only when today is strictly after the expiry day, so the expiry day itself
			// still accepts replies. If the expiry date does not parse, isExpire stays false.
			isExpire = today.after(endDate);
			Log.d("schoolapp-log","today="+ today+" expiryDate=" + endDate +" isExpire="+ isExpire);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try{
			JSONArray jsonAry = new JSONArray(noticeFieldAnswer);
			TextView lb = new TextView(this);
			lb.setPadding(10, 10, 10, 20);
			lb.setTextColor(getResources().getColor(R.color.red));
			lb.setTextSize(18);

			// Checked before needReply and expiry, so an already signed notice always shows its
			// answers read-only, even if it is expired.
			if(ntc.get("n2sStatus").equals("6")){ // Already sign and reply
				hideLayoutBtn();
				lb.setText(R.string.noticeSigned);
				lb.setLayoutParams(llp2);
				layout.addView(lb);
				for(int i=0;i<jsonAry.length();i++){
					View sep = new View(this);

					sep.setBackgroundColor(getResources().getColor(R.color.themeColor ));
					sep.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
					layout.addView(sep);

					JSONObject jsonAnswer = jsonAry.getJSONObject(i);
					answer =  jsonAnswer.getString("answer");
					// The JSON holds the literal text "null" for a missing answer; it is shown as
					// empty.
					if(answer.equals("null")) //handle null value
						answer = "";
					TextView tv = new TextView(this);
					tv.setText(getString(R.string.question)+": "+jsonAnswer.getString("label"));
					tv.setTextColor(Color.parseColor("#6a89de"));
					tv.setTextSize(18);
					layout.addView(tv);

					TextView tv3 = new TextView(this);
					tv3.setText(answer);
					tv3.setTextSize(18);
					tv3.setLayoutParams(llp2);
					layout.addView(tv3);
				}
			}else {
				// A notice that needs no reply, or an expired one, shows only a status label and
				// no input widgets.
				if(ntc.get("needReply").equals("0")) {
					hideLayoutBtn();
					lb.setText(R.string.noticeNoReply);
					layout.addView(lb);
				} else if (isExpire) {
					hideLayoutBtn();
					lb.setText(R.string.noticeExpired);
					layout.addView(lb);
				} else {
					lb.setText(R.string.noticeNotSigned);
					layout.addView(lb);
					for (int i = 0; i < jsonAry.length(); i++) {
						View sep = new View(this);

						sep.setBackgroundColor(getResources().getColor(R.color.themeColor ));
						sep.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
						layout.addView(sep);

						JSONObject jsonAnswer = jsonAry.getJSONObject(i);
						noticeFieldId = Integer.valueOf(jsonAnswer.getString("id"));
						fieldType = jsonAnswer.getString("fieldType");
						answer = jsonAnswer.getString("answer");
						if (answer.equals("null")) //handle null value
							answer = "";

						fieldValue = jsonAnswer.getString("fieldValue");
						// Gives each field an entry in the map while the form is built; the submit
						// listener clears the map before it collects the answers.
						answers.put(noticeFieldId, "");

						TextView tv = new TextView(this);
						tv.setText(jsonAnswer.getString("label"));
						tv.setId(jsonAnswer.getInt("id"));
						tv.setTextSize(18);
						tv.setLayoutParams(llp);
						layout.addView(tv);
						// Text and number fields become an EditText whose id is the field id; any
						// other field type gets only its label.
						if (fieldType.equals("number") || fieldType.equals("text")) {
							EditText et = new EditText(this);
							et.setId(noticeFieldId);
							et.setLayoutParams(llp);
							et.setText(answer);
							layout.addView(et);
						} else if (fieldType.equals("checkbox")) {
							// CheckBox
							pieces = fieldValue.split("\\+");
							for (int j = 0; j < pieces.length; j++) {
								CheckBox mChk = new CheckBox(this);
								mChk.setText(" " + pieces[j]);
								mChk.setTextColor(Color.DKGRAY);
								if (existInAnswer(noticeFieldId, pieces[j]))
									mChk.setChecked(true);
								// The encoded id lets the submit listener recover both the field
								// and the choice from the checkbox alone.
								mChk.setId(genCbId(noticeFieldId, j));
								layout.addView(mChk);
							}
						} else if (fieldType.equals("radio")) {
							pieces = fieldValue.split("\\+");
							RadioButton[] rb = new RadioButton[pieces.length];
							RadioGroup rg = new RadioGroup(this); //create the RadioGroup
							rg.setId(noticeFieldId);
							rg.setOrientation(RadioGroup.VERTICAL);
							for (int j = 0; j < pieces.length; j++) {
								rb[j] = new RadioButton(this);
								rb[j].setText(" " + pieces[j] + "  ");
								rb[j].setTextColor(Color.DKGRAY);
								// Ids restart at 0 in each group, so the checked id is the choice
								// index that getChoice expects.
								rb[j].setId(j);
								if (existInAnswer(noticeFieldId, pieces[j]))
									rb[j].setChecked(true);
								rg.addView(rb[j]);
							}
							layout.addView(rg); //you add the whole RadioGroup to the layout
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// Keeps the keyboard closed when the screen opens, even though the form contains text
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Sends each collected answer as answer[fieldId], plus the password and notice id. A reply
	 * with code 1 stores the updated notice and closes the screen. A failed request shows the
	 * no-network message.
	 */
	class ReplyRunnable implements Runnable {
		@Override
		public void run() {
			String ret;
			Message message;
			Bundle bundle = new Bundle();
			Log.d("schoolapp-log","Reply start");
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			Set entrySet = answers.entrySet();
			Iterator iterator = entrySet.iterator();
			while(iterator.hasNext()){
				Map.Entry entry = (Map.Entry)iterator.next();
				Log.d("schoolapp-log",entry.getKey() + " : " +entry.getValue());
				// Each entry becomes a parameter such as answer[12]=A+C.
				nvps.add(new BasicNameValuePair("answer["+entry.getKey()+"]",entry.getValue().toString()));
			}
			nvps.add(new BasicNameValuePair("password", passwd));
			nvps.add(new BasicNameValuePair("noticeId", ntc.get("id")));

			ret = httpClient.doPost("notice/updateAnswer3", nvps);
			try {
				// A response that is not JSON, or lacks "code" or "msg", also ends in the catch
				// below and shows the no-network message.
				JSONObject json_data = new JSONObject(ret);
				int code = json_data.getInt("code");
				message = new Message();
				// The server's message is shown for every code, including failures; only code 1
				// also stores the notice and closes the screen.
				bundle.putString("msg", json_data.getString("msg"));
				message.setData(bundle);
				msgHandler.sendMessage(message);
				if(code == 1){
					ntcMgr.updateAnswer(ntc.get("id"), json_data.getString("notice"));
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("schoolapp-log", e.getMessage() + "  Exception found");
				message = new Message();
				message.getData().putString("msg", getString(R.string.noNetwork));
				msgHandler.sendMessage(message);
			}
		}
	}
	/**
	 * Reports the notice as read to the server; the response is ignored and the local status has
	 * already been set by updateIsRead.
	 */
	class ReadRunnable implements Runnable {
		@Override
		public void run() {
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("noticeId", ntc.get("id")));
			httpClient.doPost("notice/updateIsRead", nvps);
		}
	}
    class MsgRunnable implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            // Blocks this worker thread until the fetch ends; the empty message then lets
            // setViewHandler retry the lookup on the main thread.
            cfg.getNtcMgr().getNew();// blocked method
            setViewHandler.sendMessage(msg);
        }
    }
}
