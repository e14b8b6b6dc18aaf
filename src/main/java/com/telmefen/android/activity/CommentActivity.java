/*
 * Composes a comment on a note, or a reply to a comment when the launch intent carries a nonzero
 * commentId, and posts it to the server. Send first validates the trimmed text: no emoji, not
 * empty, at most 140 characters. addComment then checks network and login and runs an AsyncTask
 * that posts noteId, userId, content and an optional replyId. On success the local note status is
 * updated, two change broadcasts go out and the screen closes. onTextChanged keeps a live
 * 140-character counter and toggles the send button.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.LoginView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentActivity extends Activity implements View.OnClickListener, TextWatcher {
	private EditText eContent;
	private Button btnSend;
	private TextView tNum;

	private int travelId;
	private int noteId;
	/**
	 * 0 means no user is logged in.
	 */
	private int userId;
	private LoginView loginView;
	/**
	 * 0 means a plain comment; any other value switches the screen to reply mode and is sent as
	 * replyId.
	 */
	private int commentId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);

		eContent = (EditText) findViewById(R.id.comment_content);
		tNum = (TextView) findViewById(R.id.text_num);

		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		noteId = getIntent().getIntExtra("noteId", 0);
		travelId = getIntent().getIntExtra("travelId", 0);
		commentId = getIntent().getIntExtra("commentId", 0);
		// Reply mode: the title shows @userName and the field shows a reply hint.
		if (commentId != 0) {
			String userName = getIntent().getStringExtra("userName");
			((TextView) findViewById(R.id.comment_title)).setText(String.format(getResources().getString(R.string.reply_user), "@" + userName));
			eContent.setHint(R.string.reply);
			MobclickAgent.onEvent(this, "E034");
		} else {
			MobclickAgent.onEvent(this, "E033");
		}

		userId = UserDefaults.getUser(CommentActivity.this);

		eContent.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send: {
			String content = eContent.getText().toString().trim();
			// Text containing emoji is rejected with a tip; only other text reaches the empty and
			// length checks.
			if (Commons.containsEmoji(content)) {
				new AppMsg(this).makeText(this, R.string.comment_emoji_tip).show();
			} else {
				content = Commons.filterEmoji(content);
				if (TextUtils.isEmpty(content)) {
					new AppMsg(this).makeText(this, R.string.comment_null_tip).show();
				} else if (content.length() > 140) {
					new AppMsg(this).makeText(this, R.string.comment_length_tip).show();
				} else {
					addComment(content);
				}
			}
		}
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	private void addComment(final String content) {
		// Without network nothing is sent and no message is shown.
		if (new Utils().hasNetWork(CommentActivity.this)) {
			// Read again here, so a login completed after onCreate is picked up.
			userId = UserDefaults.getUser(CommentActivity.this);
			if (userId == 0) {
				if (loginView == null) {
					// Created once and reused. After login it broadcasts the login action and
					// closes; the comment is not sent until the user taps send again.
					loginView = new LoginView(new LoginView.LoginViewListener() {

						@Override
						public void callback(LoginView loginView) {
							sendBroadcast(new Intent("Intent.LOGIN_LIKE_ACTION"), null);
							loginView.dismiss();
						}
					});
				}
				loginView.show(CommentActivity.this);
			} else {
				// Clearing the field before the request also runs onTextChanged, which disables
				// send while the post is in flight.
				eContent.setText("");
				new AsyncTask<Void, Void, Map<String, Object>>() {

					@Override
					protected Map<String, Object> doInBackground(Void... params) {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("noteId", String.valueOf(noteId)));
						nameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
						nameValuePairs.add(new BasicNameValuePair("content", content));
						if (commentId != 0) {
							nameValuePairs.add(new BasicNameValuePair("replyId", String.valueOf(commentId)));
						}
						// A null map is handled as a server error in onPostExecute.
						Map<String, Object> map = new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/noteCommentSave", nameValuePairs);
						return map;
					}

					@Override
					protected void onPostExecute(Map<String, Object> result) {
						// Only status "success" with exists 1 updates the local note, sends the
						// two broadcasts and closes; any other exists value shows the not-found
						// tip.
						if (result != null && "success".equals(result.get("status"))) {
							Integer exists = (Integer) result.get("exists");
							if (exists == 1) {
								DBUtils.updateNoteStatus(travelId, noteId, 1, 1);
								sendBroadcast(new Intent("Intent.ACTION_COMMENT_MESSAGE"), null);
								sendBroadcast(new Intent("Intent.ACTION_NOTE_CHANGE_MESSAGE"), null);
								finish();
							} else {
								new AppMsg(CommentActivity.this).makeText(CommentActivity.this, R.string.not_find).show();
							}
						} else {
							// A null result or any other status shows a server error notification.
							new Utils().showNotification(getApplicationContext(), R.string.tip_server_error, true);
						}
						super.onPostExecute(result);
					}

				}.execute();

			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Up to 140 characters the counter shows what is left in black, e.g. 30 typed gives 110.
		// Past 140 it shows the excess in red, e.g. 150 gives 10, and send is disabled.
		int num;
		String mText = eContent.getText().toString();
		int len = mText.length();

		if (len <= 140) {
			num = 140 - len;
			tNum.setTextColor(Color.BLACK);
			// num 140 means the field is empty, so send is disabled. The count uses untrimmed
			// text, so spaces alone enable send and the send check then reports empty text.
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
			num = len - 140;
			tNum.setTextColor(Color.RED);
			if (btnSend.isEnabled()) {
				btnSend.setEnabled(false);
			}
		}

		tNum.setText(String.valueOf(num));

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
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
		if (eContent != null) {
			eContent.destroyDrawingCache();
		}
		eContent = null;
		if (loginView != null) {
			// Dismissed before the reference is dropped.
			loginView.dismiss();
		}
		loginView = null;
		if (btnSend != null) {
			btnSend.destroyDrawingCache();
		}
		btnSend = null;
		if (tNum != null) {
			tNum.destroyDrawingCache();
		}
		tNum = null;
		System.gc();
	}

}
