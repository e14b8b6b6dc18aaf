/*
 * Collects a feedback text and a contact email, checks them, and posts them to the server's advice
 * endpoint on a background task. One TextWatcher serves both fields and enables the send button by
 * the length of whichever field changed. The activity finishes right after starting the request,
 * so the result callback guards against views nulled in onDestroy and reports failure with a
 * notification. canSend keeps a second request from starting while one is running.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends Activity implements View.OnClickListener, TextWatcher {
	private EditText edContent;;
	private EditText edEmail;
	private Button btnSend;
	private InputMethodManager imm;
	/**
	 * False from onPreExecute until onPostExecute of a send.
	 */
	private boolean canSend = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
		edContent = (EditText) findViewById(R.id.feedback_content);
		edEmail = (EditText) findViewById(R.id.feedback_email);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		edContent.addTextChangedListener(this);

		edEmail.addTextChangedListener(this);
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		MobclickAgent.onEvent(FeedbackActivity.this, "E069");
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both fields share this check, so the button reflects only the field just edited: 0
		// characters gives num 140 and disables it, 20 characters gives 120 and enables it, and
		// more than 140 disables it.
		String mText = s.toString();
		int len = mText.length();
		if (len <= 140) {
			int num = 140 - len;
			if (num >= 140) {
				if (btnSend.isEnabled()) {
					btnSend.setEnabled(false);
				}
			} else {
				if (!btnSend.isEnabled()) {
					btnSend.setEnabled(true);
				}
			}
		} else {
			int num = len - 140;
			if (btnSend.isEnabled()) {
				btnSend.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_send) {
			String mail = edEmail.getText().toString();
			String content = edContent.getText().toString();

			if (check(mail, content, v)) {
				send();
			}
		} else if (id == R.id.btn_back) {
			finish();
		}
	}

	private boolean isEmail(String strEmail) {
		// find accepts the text when a matching run appears anywhere in it, not only when the
		// whole string matches.
		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern pattern = Pattern.compile(regex);
		Matcher mat = pattern.matcher(strEmail);
		return mat.find();
	}

	private boolean check(String mail, String content, View v) {
		boolean flag = true;
		String msg = "";
		// Content with emoji is refused with a tip before any other check.
		if (Commons.containsEmoji(content)) {
			AppMsg appMsg = new AppMsg(FeedbackActivity.this);
			appMsg.makeText(this, R.string.feedback_emoji_tip).show();

			return false;
		}
		content = Commons.filterEmoji(content);

		if (TextUtils.isEmpty(content)) {
			AppMsg appMsg = new AppMsg(FeedbackActivity.this);
			appMsg.makeText(this, R.string.feedback_null_tip).show();
			return false;
		} else if (content.length() > 140) {
			AppMsg appMsg = new AppMsg(FeedbackActivity.this);
			appMsg.makeText(this, R.string.feedback_length_tip).show();
			return false;
		} else {
			// An email is required; an empty or malformed address sets flag to false and shows the
			// matching message.
			if ("".equals(mail)) {
				flag = false;
				msg = "请填写您的邮箱！";
			} else {
				if (!isEmail(mail)) {
					flag = false;
					msg = "邮箱格式不正确！";
				}
			}
			if (!flag) {
				AppMsg appMsg = new AppMsg(FeedbackActivity.this);
				appMsg.makeText(this, msg).show();
			}
		}
		return flag;
	}

	private void send() {
		final String mail = edEmail.getText().toString();
		final String content = edContent.getText().toString();
		Utils utils = new Utils();
		// Nothing happens without network or while an earlier send is running, and the activity
		// stays open in that case.
		if (utils.hasNetWork(this) && canSend) {
			new AsyncTask<Void, Void, Map<String, Object>>() {
				protected void onPreExecute() {
					canSend = false;
					super.onPreExecute();
				};

				protected Map<String, Object> doInBackground(Void... params) {
					List<NameValuePair> lstParams = new ArrayList<NameValuePair>();
					lstParams.add(new BasicNameValuePair("type", "1"));
					lstParams.add(new BasicNameValuePair("contact", mail));
					lstParams.add(new BasicNameValuePair("content", content));

					return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/adviceSave", lstParams);
				}

				@Override
				protected void onPostExecute(Map<String, Object> result) {
					if (result != null && "success".equals(result.get("status"))) {
						// the activity is finished right after sending, so the views may be gone
						if (edContent != null && edEmail != null) {
							edContent.setText("");
							edEmail.setText("");
						}
					} else {
						Utils utils = new Utils();
						utils.showNotification(FeedbackActivity.this, R.string.tip_server_error, true);
					}
					canSend = true;
					super.onPostExecute(result);
				}
			}.execute();
			// The screen closes at once while the request continues, and the task handles the
			// result.
			finish();
		}
	}

	@Override
	public void finish() {
		// Hides the keyboard through the content field's window before finishing; finish runs
		// before onDestroy nulls edContent.
		if (imm != null && imm.isActive()) {
			imm.hideSoftInputFromWindow(edContent.getWindowToken(), 0);
		}
		super.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		edContent = null;
		edEmail = null;
		btnSend = null;
		imm = null;
		System.gc();
	}

}
