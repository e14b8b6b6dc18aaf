/*
 * Lets the user switch seven kinds of push notice on or off and, on leaving, sends the whole set
 * to the server and keeps it locally. onCreate fills the toggles from the stored config, where 0
 * means checked. Tapping a row flips its toggle, and any toggle change after loading sets
 * hasChange. Pressing back calls setNotification only when hasChange is set, then finishes at
 * once. setNotification reads the toggles into a 0/1 array before starting an AsyncTask that posts
 * them and, on success, hands the same array to saveValue.
 */
package com.telmefen.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.LoginView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 推送设置
 */
public class NotificationSettingActivity extends FragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ToggleButton btnScore, btnComment, btnReply, btnShare,
						 btnFavorite, btnWeather, btnEvent;
	
	/**
	 * load stays false until the stored config has been applied, so the setChecked calls in
	 * onCreate do not count as user changes; hasChange then records whether anything was flipped.
	 */
	private boolean load, hasChange;
	private LoginView loginView;
	/**
	 * Read in onCreate and read again in setNotification; the background task sends whatever value
	 * the field holds when it runs.
	 */
	private int userId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_setting);
	
		findViewById(R.id.notification_score).setOnClickListener(this);
		findViewById(R.id.notification_comment).setOnClickListener(this);
		findViewById(R.id.notification_reply).setOnClickListener(this);
		findViewById(R.id.notification_share).setOnClickListener(this);
		findViewById(R.id.notification_favorite).setOnClickListener(this);
		findViewById(R.id.notification_weather).setOnClickListener(this);
		findViewById(R.id.notification_event).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		btnScore = (ToggleButton) findViewById(R.id.btn_notification_score);
		btnComment = (ToggleButton) findViewById(R.id.btn_notification_comment);
		btnReply = (ToggleButton) findViewById(R.id.btn_notification_reply);
		btnShare = (ToggleButton) findViewById(R.id.btn_notification_share);
		btnFavorite = (ToggleButton) findViewById(R.id.btn_notification_favorite);
		btnWeather = (ToggleButton) findViewById(R.id.btn_notification_weather);
		btnEvent = (ToggleButton) findViewById(R.id.btn_notification_event);
		
		userId = UserDefaults.getUser(this);

		// Listeners are attached before the stored values are set, so those setChecked calls can
		// reach onCheckedChanged; the load flag is what keeps them from marking a change.
		btnScore.setOnCheckedChangeListener(this);
		btnComment.setOnCheckedChangeListener(this);
		btnReply.setOnCheckedChangeListener(this);
		btnEvent.setOnCheckedChangeListener(this);
		btnWeather.setOnCheckedChangeListener(this);
		btnShare.setOnCheckedChangeListener(this);
		btnFavorite.setOnCheckedChangeListener(this);
		
		int[] configs = UserDefaults.getNotificationConfig(this);
		
		// A stored 0 checks the toggle and any other value unchecks it. For example, configs
		// {0,1,0,0,0,0,0} leaves only the comment toggle unchecked.
		btnScore.setChecked(configs[0]==0);
		btnComment.setChecked(configs[1]==0);
		btnReply.setChecked(configs[2]==0);
		btnShare.setChecked(configs[3]==0);
		btnFavorite.setChecked(configs[4]==0);
		btnWeather.setChecked(configs[5]==0);
		btnEvent.setChecked(configs[6]==0);
		
		load = true;
		MobclickAgent.onEvent(this, "E064");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(load){
			hasChange = true;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_back){
			// Without a change nothing is sent. The screen closes either way, so the request and
			// its result notice run after finish.
			if(hasChange){
				setNotification();
			}
			finish();
			
		}else if(id == R.id.notification_score){
			// Flipping the toggle here fires onCheckedChanged, which is how a row tap sets
			// hasChange.
			btnScore.setChecked(!btnScore.isChecked());
		}else if(id == R.id.notification_comment){
			btnComment.setChecked(!btnComment.isChecked());
		}else if(id == R.id.notification_reply){
			btnReply.setChecked(!btnReply.isChecked());
		}else if(id == R.id.notification_share){
			btnShare.setChecked(!btnShare.isChecked());
		}else if(id == R.id.notification_favorite){
			btnFavorite.setChecked(!btnFavorite.isChecked());
		}else if(id == R.id.notification_weather){
			btnWeather.setChecked(!btnWeather.isChecked());
		}else if(id == R.id.notification_event){
			btnEvent.setChecked(!btnEvent.isChecked());
		}
	}

	private void setNotification(){
		// With no network nothing is sent or stored, and the changes are dropped as the screen
		// closes.
		if(new Utils().hasNetWork(this)){
			userId = UserDefaults.getUser(this);
			// A userId of 0 is treated as not logged in: the login view is shown instead of
			// sending, and it is built once and reused on later calls.
			if(userId==0){
				if(loginView==null){
					loginView = new LoginView(new LoginView.LoginViewListener() {
						@Override
						public void callback(LoginView loginView) {
							// After a login the callback broadcasts this action and dismisses the
							// view; it does not resend the settings.
							sendBroadcast(new Intent("Intent.LOGIN_LIKE_ACTION"), null);
							loginView.dismiss();
						}
					});
				}
				loginView.show(this);
			}else{
				// read before the screen goes: onDestroy nulls the toggles
				final int[] values = { btnScore.isChecked() ? 0 : 1, btnComment.isChecked() ? 0 : 1, btnReply.isChecked() ? 0 : 1,
						btnShare.isChecked() ? 0 : 1, btnFavorite.isChecked() ? 0 : 1, btnWeather.isChecked() ? 0 : 1, btnEvent.isChecked() ? 0 : 1 };
				new AsyncTask<Object, Void, Map<String, Object>>(){
					@Override
					protected Map<String, Object> doInBackground(Object... params) {
						List<NameValuePair> cParams = new ArrayList<NameValuePair>();
						// Server names differ from the toggle names: the score toggle travels as
						// configLikeStatus. Each value is the inverse of checked, so a checked
						// toggle sends 0.
						cParams.add(new BasicNameValuePair("userId", String.valueOf(userId)));
						cParams.add(new BasicNameValuePair("configLikeStatus", String.valueOf(values[0])));
						cParams.add(new BasicNameValuePair("configCommentStatus", String.valueOf(values[1])));
						cParams.add(new BasicNameValuePair("configReplyStatus", String.valueOf(values[2])));
						cParams.add(new BasicNameValuePair("configSharedStatus", String.valueOf(values[3])));
						cParams.add(new BasicNameValuePair("configFavoriteStatus", String.valueOf(values[4])));
						cParams.add(new BasicNameValuePair("configWeatherStatus", String.valueOf(values[5])));
						cParams.add(new BasicNameValuePair("configEventStatus", String.valueOf(values[6])));
						
						return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/updateStatus", cParams);
					}

					@Override
					protected void onPostExecute(Map<String, Object> map) {
						if(map!=null && "success".equals(map.get("status"))){
							Integer exists = (Integer) map.get("exists");
							// Local values are saved only after the server reports success. When
							// exists is not 1, a canceled notice appears instead.
							if(exists == 1){
								saveValue(values);
							}else{
								new Utils().showNotification(getApplicationContext(), getString(R.string.setting_canceled), true);
							}
						}else{
							// A null map from a failed request also lands here.
							new Utils().showNotification(getApplicationContext(), R.string.tip_server_error, true);
						}
						super.onPostExecute(map);
					}
					
				}.execute();
			}
		}
	}
	
	private void saveValue(int[] values){
		// The last argument counts from 1 here, while values (and configs in onCreate) are indexed
		// from 0 in the same order. For example, slot 2 here is values[1], comment.
		UserDefaults.keepNotification(this, values[0], 1);
		UserDefaults.keepNotification(this, values[1], 2);
		UserDefaults.keepNotification(this, values[2], 3);
		UserDefaults.keepNotification(this, values[3], 4);
		UserDefaults.keepNotification(this, values[4], 5);
		UserDefaults.keepNotification(this, values[5], 6);
		UserDefaults.keepNotification(this, values[6], 7);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library can time the visit to this
		// screen.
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
		btnScore = null;
		btnComment = null;
		btnReply = null;
		btnEvent = null;
		btnWeather = null;
		btnShare = null;
		btnFavorite = null;
		loginView = null;
		System.gc();
	}
	
}
