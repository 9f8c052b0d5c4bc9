/*
 * Shows one homework item, looked up by id in the homework manager, and offers its attachment. The
 * id comes from the "id" intent extra on first creation and from saved state after recreation. If
 * the attachment file is on disk, or a URL is known, the label becomes clickable. A known URL also
 * starts a download. A tap hands the file to an outside viewer through the app's FileProvider.
 */
package hk.dorlatra;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.parent.skhhcw.R;

import java.io.File;
import java.util.HashMap;

public class HwkDetailAty extends ModuleAty {
	private HwkMgr hwkMgr;
	private HashMap<String, String> hwk;
	private TextView tv_attachment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hwk_detail);
		hwkMgr = cfg.getHwkMgr();
		if (savedInstanceState == null) {
			// Stored in the inherited extras field. The "id" extra is required here, since it is
			// read without a null check.
			extras = getIntent().getExtras();
			msgId = extras.getString("id");
		} else {
			msgId = savedInstanceState.getString("msgId");
		}

		setView();
	}

	private String msgId;
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saving the id lets recreation rebuild the view without depending on the launch intent.
		savedInstanceState.putString("msgId", msgId);
		super.onSaveInstanceState(savedInstanceState);
	}
	private void setView() {
		TextView tv;
		hwk = hwkMgr.getHomework(msgId);
		if (hwk.containsKey("bgColor") && hwk.get("bgColor") != null) {
			TextView tv_bgColor = (TextView) findViewById(R.id.bgColor);
			// Color.parseColor throws IllegalArgumentException for a string it does not recognise,
			// such as an empty value.
			tv_bgColor.setBackgroundColor(Color.parseColor(hwk.get("bgColor")));
		}
		TextView tv_code = (TextView) findViewById(R.id.code);
		tv_code.setText(hwk.get("code"));

		TextView tv_title = (TextView) findViewById(R.id.hwkTitle);
		tv_title.setText(hwk.get("title"));

		TextView tv_publishDate = (TextView) findViewById(R.id.publishDate);
		tv_publishDate.setText(hwk.get("publishDate"));

		TextView tv_handinDate = (TextView) findViewById(R.id.handinDate);
		tv_handinDate.setText(hwk.get("handinDate"));

		TextView tv_subjectName = (TextView) findViewById(R.id.subjectName);
		tv_subjectName.setText(hwk.get("subjectName"));

		TextView tv_marks = (TextView) findViewById(R.id.marks);
		tv_marks.setText(hwk.get("marks"));

		TextView tv_remark = (TextView) findViewById(R.id.remark);
		tv_remark.setText(hwk.get("remark"));

		// The missing field changes only when the value is "1"; any other value keeps the layout's
		// own text.
		if (hwk.get("missing")!=null && hwk.get("missing").equals("1")) {
			tv = (TextView) findViewById(R.id.missing);
			tv.setText("Yes");
		}

		tv_attachment = (TextView) findViewById(R.id.attachment);
		// An empty attachment name means none, and the label is left unset. The name must not be
		// null, since equals is called on it.
		if (!hwk.get("attachment").equals("")) {
			File attachment = new File(Config.appDir
					+ hwk.get("attachmentPath")
					+ hwk.get("attachment"));
			if (attachment.exists()) {
				tv_attachment.setText(hwk.get("fileName"));
				tv_attachment.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.file_download, 0, 0, 0);
				tv_attachment.setOnClickListener(attachmentListener);
			} else {
				// With neither a file on disk nor a URL, the label stays unclickable.
				if (hwk.get("attachmentUrl") != null) {
					tv_attachment.setText(hwk.get("fileName"));
					tv_attachment.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.file_download, 0, 0, 0);
					tv_attachment.setOnClickListener(attachmentListener);
					Config.download(hwk.get("attachmentUrl"),
							hwk.get("attachmentPath"));
				}
			} // if (attachment.exists())
		} // if (!hwk.get("attachment").equals(""))

	}// setView

	private View.OnClickListener attachmentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String path = Config.appDir
					+ hwk.get("attachmentPath") + "/"
					+ hwk.get("attachment");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = new File(path);

			Uri u = Uri.fromFile(file);
			String absUrl = u.toString();
			// The extension is taken from the file URI. A name ending ".pdf" gives "pdf" and type
			// application/pdf. An unknown extension gives a null type.
			String ext = MimeTypeMap.getFileExtensionFromUrl(absUrl);
			String mimetype = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(ext);

			// The viewer gets a content URI from the app's FileProvider with leave to read it; a
			// file URI is refused from Android 7 on.
			intent.setDataAndType(FileProvider.getUriForFile(HwkDetailAty.this,
					getPackageName() + ".fileprovider", file), mimetype);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Reached when no installed app handles the intent.
				Toast.makeText(HwkDetailAty.this, R.string.noApp, Toast.LENGTH_LONG).show();
			}
		}
	};
}
