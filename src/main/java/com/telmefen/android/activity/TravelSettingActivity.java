/*
 * Screen that starts, edits or finishes a travel, chosen by the integer "code" extra (0 edit, 1
 * start, 2 finish). onCreate picks the layout and sets the three toggles, either from defaults
 * (start) or from saved settings and the local database record (edit, finish). Button presses
 * check the title, people count and cost fields. The result then goes to addTravel for a start, to
 * a confirmation in stopTravel followed by updateTravel for a finish, or, on back in edit mode, to
 * updateTravel. Toggles travel inverted, checked as 0 and unchecked as 1, both in requests and in
 * saved settings. The progress dialog, the point list and userId are fields shared between the UI
 * thread and the background tasks.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.StartDialog;
import com.telmefen.android.view.StopDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TravelSettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Title, people-count and cost inputs; the background tasks read these again, so their text
	 * after checking is what gets sent.
	 */
	private EditText eName;
	private EditText eNum;
	private EditText eCost;
	private ToggleButton btnPublic;
	private ToggleButton btnWifi;
	private ToggleButton btnLocation;
	private Button btnUpdate;
	/**
	 * Travel row id from the intent, defaulting to 0; it keys the database lookups and every
	 * request.
	 */
	private int travelId;
	private int code;
	private int userId;
	/**
	 * Progress dialog shared by both background tasks; each outcome cancels and nulls it, and
	 * finish() dismisses it if still showing.
	 */
	private Dialog dialog;
	/**
	 * Stays 0 unless code is 2, where it becomes 1; it is sent as finishFlag and written to the
	 * database row by updateTravel.
	 */
	private int finishFlag;
	private TextView tvTitle;
	/**
	 * Only assigned in start mode by the delayed keyboard runnable, so the scroll listener and
	 * finish() hide the keyboard only in that mode.
	 */
	private InputMethodManager inputManager;
	
	/**
	 * Points loaded in the background of updateTravel and read again in onPostExecute to mark the
	 * same rows as uploaded.
	 */
	private List<Map<String, Object>> uploadPointList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		travelId = getIntent().getIntExtra("travelId", 0);
		code = getIntent().getIntExtra("code", 0);//0 修改行程 1开始行程 2结束行程
		// Edit and start share travel_setting2, finish uses travel_setting; the ids looked up
		// below must exist in whichever layout was set.
		if(code == 0){
			setContentView(R.layout.travel_setting2);
			MobclickAgent.onEvent(this, "E016");
		}else if(code == 1){
			setContentView(R.layout.travel_setting2);
			MobclickAgent.onEvent(this, "E013");
		}else if(code == 2){
			setContentView(R.layout.travel_setting);
		}

		eName = (EditText) findViewById(R.id.edit_title);
		eNum = (EditText)findViewById(R.id.edit_num);
		eCost = (EditText)findViewById(R.id.edit_cost);
		findViewById(R.id.btn_back).setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.travel_setting_title);
		btnUpdate = (Button) findViewById(R.id.btn_update);
		btnUpdate.setOnClickListener(this);

		btnPublic = (ToggleButton) findViewById(R.id.btn_public);
		btnWifi = (ToggleButton) findViewById(R.id.btn_wifi);
		btnLocation = (ToggleButton) findViewById(R.id.btn_location);
		// Indexes 2, 3 and 4 of the saved array are read as wifi, location and public, with 0
		// meaning the toggle is checked.
		int[] array = UserDefaults.getTravelSetting(this);
		boolean isChecked = true;
		boolean isCheckedWifi = false;
		boolean isCheckedLocation = true;
		// Start mode ignores saved settings and uses the local defaults: public on, wifi sync off,
		// location on.
		if(code == 1){
			tvTitle.setText(R.string.start_traveling);
			btnUpdate.setVisibility(View.VISIBLE);
			
			btnPublic.setChecked(isChecked);
			btnWifi.setChecked(isCheckedWifi);
			btnLocation.setChecked(isCheckedLocation);
		}else if(code == 2){
			// Finish mode turns the update button into the finish action and marks the request as
			// a finishing one.
			tvTitle.setText(R.string.stop_traveling);
			finishFlag = 1;
			btnUpdate.setBackgroundResource(R.drawable.btn_delete_travel);
			btnUpdate.setText(R.string.travel_finish);
			btnUpdate.setVisibility(View.VISIBLE);
			
			if(array[2] == 0){
				isCheckedWifi = true;
			}else{
				isCheckedWifi = false;
			}
			if(array[3] == 0){
				isCheckedLocation = true;
			}else{
				isCheckedLocation = false;
			}
			if(array[4] == 0){
				isChecked = true;
			}else{
				isChecked = false;
			}
		}else{
			if(array[2] == 0){
				isCheckedWifi = true;
			}else{
				isCheckedWifi = false;
			}
			if(array[3] == 0){
				isCheckedLocation = true;
			}else{
				isCheckedLocation = false;
			}
			if(array[4] == 0){
				isChecked = true;
			}else{
				isChecked = false;
			}
		}
		btnPublic.setChecked(isChecked);
		btnWifi.setChecked(isCheckedWifi);
		btnLocation.setChecked(isCheckedLocation);

		// Edit and finish fill the fields from the stored travel; showView sets the public toggle
		// again from the row, overriding the saved setting.
		if(code == 0 || code == 2){
			showView();
		}
		
		if(code == 1){
			// The 300 ms delay lets the layout attach before the keyboard is forced open for
			// typing a new title.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					inputManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}, 300);
		}
		
		ScrollView scrollView = (ScrollView)findViewById(R.id.scrool_view);
		// Hides the keyboard once the user drags the scroll view; returning false leaves the event
		// to the scroll view so scrolling still works.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_MOVE:
					if(inputManager != null && inputManager.isActive()){
						inputManager.hideSoftInputFromWindow(eName.getWindowToken(), 0);
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Copies the database row into the fields; a people count of 0 leaves that field empty.
	 */
	private void showView(){
		Map<String, Object> map = DBUtils.findTravelById(travelId);
		int number = (Integer) map.get("peopleNumber");
		double cost = (Double) map.get("cost");
		if(number > 0)
			eNum.setText(String.valueOf(number));
		// Costs from 1000 up to below 999999 drop decimals (1500.4 shows "1500"); costs between 0
		// and 1000 keep up to two (12.5 shows "12.5"); zero or out of range shows an empty field.
		if(cost >= 1000 && cost < 999999){
			eCost.setText(String.valueOf(new DecimalFormat("#").format(cost)));
		}else if(cost < 1000 && cost > 0){
			eCost.setText(String.valueOf(new DecimalFormat("#.##").format(cost)));
		}else{
			eCost.setText("");
		}
		eName.setText(map.get("title").toString());
		eName.setSelection(eName.getText().length());
		int privateStatus = (Integer) map.get("privateStatus");
		// A stored privateStatus of 0 means public, the same inverted encoding as the other
		// toggles.
		btnPublic.setChecked(privateStatus == 0);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_update:
			String title = eName.getText().toString().trim();
			// A title holding emoji is rejected outright, so the filter below only trims what the
			// check lets through.
			if(Commons.containsEmoji(title)){
				new AppMsg(this).makeText(this, R.string.travel_emoji_tip).show();
				return;
			}


			title = Commons.filterEmoji(title);
			if(TextUtils.isEmpty(title)){
				new AppMsg(this).makeText(this, R.string.travel_null_tip).show();
				return;
			}
			if(title.length() > Constants.TRAVEL_MAX_LENGTH){
				new AppMsg(this).makeText(this, R.string.travel_length_tip).show();
				return;
			}
			// An empty field skips the check; unparseable text stays at -1 and, like "0", is
			// raised to 1 and written back, so "0" becomes "1".
			String numString = eNum.getText().toString();
			if(!TextUtils.isEmpty(numString)){
				Integer number = -1;
				try {
					number = Integer.valueOf(numString);
				} catch (Exception e) {
				}
				if(number < 1){
					number = 1;
					eNum.setText(number + "");
				}

				if(number > 999999){
					new AppMsg(this).makeText(this, R.string.travel_people_tip).show();
					return;
				}
			}
			// Unparseable text stays at 0.0 and is cleared along with any zero or negative value;
			// "-5" and "abc" both end as an empty field.
			String costString = eCost.getText().toString();
			if(!TextUtils.isEmpty(costString)){
				Double cost = 0.0;
				try {
					cost = Double.valueOf(costString);
				} catch (Exception e) {
				}
				if(cost > 999999){
					new AppMsg(this).makeText(this, R.string.travel_cost_tip).show();
					return;
				}
				if(cost <= 0)
					costString = "";
				eCost.setText(costString);
			}

			// In edit mode this button does nothing further; edits are saved from the back button
			// instead.
			if(code == 2)
				stopTravel(title);
			else if(code == 1)
				addTravel(title);
			break;
		case R.id.btn_back:
			// Back in edit mode saves only when every check passes; a failed check returns and
			// keeps the screen open.
			if(code == 0){
				title = eName.getText().toString().trim();
				if(Commons.containsEmoji(title)){
					new AppMsg(this).makeText(this, R.string.travel_emoji_tip).show();
					return;
				}


				title = Commons.filterEmoji(title);
				if(TextUtils.isEmpty(title)){
					new AppMsg(this).makeText(this, R.string.travel_null_tip).show();
					return;
				}
				if(title.length() > Constants.TRAVEL_MAX_LENGTH){
					new AppMsg(this).makeText(this, R.string.travel_length_tip).show();
					return;
				}
				numString = eNum.getText().toString();
				if(!TextUtils.isEmpty(numString)){
					Integer number = -1;
					try {
						number = Integer.valueOf(numString);
					} catch (Exception e) {
					}
					if(number < 1){
						number = 1;
						eNum.setText(number + "");
					}

					if(number > 999999 || number < 1){
						new AppMsg(this).makeText(this, R.string.travel_people_tip).show();
						return;
					}
				}
				costString = eCost.getText().toString();
				if(!TextUtils.isEmpty(costString)){
					// Unlike the update path the fallback here is -1.0, which is also cleared by
					// the zero-or-below rule.
					Double cost = -1.0;
					try {
						cost = Double.valueOf(costString);
					} catch (Exception e) {
					}
					if(cost > 999999){
						new AppMsg(this).makeText(this, R.string.travel_cost_tip).show();
						return;
					}
					if(cost <= 0)
						costString = "";
					eCost.setText(costString);
				}
				// Puts the cursor after the possibly shortened cost text.
				eCost.setSelection(costString.length());
				
				// The update runs asynchronously and finish() follows at once, which is why
				// updateTravel captures its values first.
				updateTravel(title);
			}
			finish();
			break;
		}
	}

	/**
	 * Starts a travel on the server; without a network nothing is sent and no message is shown.
	 */
	private void addTravel(final String title){
		if(new Utils().checkNetWork(this)){
			userId = UserDefaults.getUser(this);

			new AsyncTask<Object, Void, Map<String, Object>>(){
				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					Map<String, Object> maps = null;
					HttpUtils httpUtils = new HttpUtils();
					String url = Constants.DOMAIN + "/v1/travelSave";
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					try {
						parameters.add(new BasicNameValuePair("userId", ""+userId));
						parameters.add(new BasicNameValuePair("travelId", ""+travelId));
						parameters.add(new BasicNameValuePair("title", title));
						// Toggles go out inverted: checked sends 0, unchecked sends 1, for public,
						// wifi sync and location alike.
						parameters.add(new BasicNameValuePair("privateStatus", String.valueOf(btnPublic.isChecked()?0:1)));
						parameters.add(new BasicNameValuePair("peopleNumber",eNum.getText().toString()));
						parameters.add(new BasicNameValuePair("cost",eCost.getText().toString()));
						parameters.add(new BasicNameValuePair("noteWifiSyncEnabled", String.valueOf(btnWifi.isChecked()?0:1)));
						parameters.add(new BasicNameValuePair("locationKeepEnabled", String.valueOf(btnLocation.isChecked()?0:1)));
						// Any exception is reported to analytics and leaves maps null, which
						// onPostExecute treats as a server error.
						maps = httpUtils.JSON2Map(url, parameters);
					}catch (Exception e) {
						//send to server
						e.printStackTrace();
						MobclickAgent.reportError(TravelSettingActivity.this, e.fillInStackTrace());
					}
					return maps;
				}
				@Override
				protected void onPreExecute() {
					// The dialog is not cancelable, so the user waits for the response before
					// leaving.
					dialog = new StartDialog(TravelSettingActivity.this);
					dialog.show();
					dialog.setCancelable(false);
					super.onPreExecute();
				}
				
				@Override
				protected void onPostExecute(final Map<String, Object> result) {
					if(result != null && "success".equals((String)result.get("status"))){
						int exists = (Integer)result.get("exists");
						// An exists value of 0 means the response carries the new travel, which is
						// stored locally; any other value shows the to_stop_travel notice instead.
						if(exists == 0){
							Map<String, Object> map = (Map<String, Object>)result.get("travel");
							List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
							list.add(map);
							DBUtils.insertTravelList(list);
							// Saved settings keep the same inverted values that were sent.
							UserDefaults.keepTravelSetting(TravelSettingActivity.this, btnWifi.isChecked()?0:1,btnLocation.isChecked()?0:1, btnPublic.isChecked()?0:1);
							
							//开始位置服务
							if(btnLocation.isChecked()){
								// The location service is addressed by action and limited to this
								// package; the category extra tells it to start or stop.
								Intent itLocation = new Intent("com.telmefen.service.locationService");
								Bundle bLocation = new Bundle();
								bLocation.putInt("category", Constants.LOCATION_SERVICE_START);
								itLocation.putExtras(bLocation);
								itLocation.setPackage(getPackageName());
								startService(itLocation);
							}else{
								Intent itLocation = new Intent("com.telmefen.service.locationService");
								Bundle bLocation = new Bundle();
								bLocation.putInt("category", Constants.LOCATION_SERVICE_STOP);
								itLocation.putExtras(bLocation);
								itLocation.setPackage(getPackageName());
								startService(itLocation);
							}
							
							// Making this the current travel, broadcasting its id and opening the
							// menu with code 3 happen only when the response held a travel map;
							// the menu helper also finishes this screen, which dismisses the
							// dialog.
							if(map != null){
								Integer travelId = (Integer)map.get("id");
								UserDefaults.setCurrentTravel(TravelSettingActivity.this, travelId);

								Intent intent = new Intent("Intent.ACTION_CREATE_TRAVEL_MESSAGE");
								intent.putExtra("travelId", travelId);
								sendBroadcast(intent, null);

								startActivity(3, travelId);
							}
						}else{
							new Utils().showNotification(getApplicationContext(), R.string.to_stop_travel, true);
							if(dialog != null){
								dialog.cancel();
								dialog = null;
							}
						}
					}else{
						new Utils().showNotification(getApplicationContext(), R.string.tip_server_error, true);
						if(dialog != null){
							dialog.cancel();
							dialog = null;
						}
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	private void updateTravel(final String title){
		if(!new Utils().checkNetWork(this)){
			new AppMsg(this).makeText(this, R.string.tip_server_error).show();
		}else{
			userId = UserDefaults.getUser(this);
			// These values are captured before the task runs, as the screen may close before the
			// request goes out. They go to the request, the local database and saved settings.
			final int privateStatus = btnPublic.isChecked()?0:1;
			// After the checks the fields hold either nothing or a parsable number, so empty
			// becomes 0 here.
			final int num = getNumber(eNum);
			final double cost = getDouble(eCost);
			final int wifi = btnWifi.isChecked()?0:1;
			final int locationStatus = btnLocation.isChecked()?0:1;
			final String numText = eNum.getText().toString();
			final String costText = eCost.getText().toString();

			new AsyncTask<Object, Void, Map<String, Object>>(){
				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					Map<String, Object> maps = null;
					try {
						// Points go up only when there are more than one; with zero or one the
						// request carries "[]" and no rows are marked uploaded.
						uploadPointList = DBUtils.findUploadTravelPoint(travelId);
						String json = "[]";
						if(uploadPointList != null && uploadPointList.size() > 1){
							json = Commons.object2Json(uploadPointList);
						}
						HttpUtils httpUtils = new HttpUtils();
						String url = Constants.DOMAIN + "/v1/updateStatus";
						List<NameValuePair> parameters = new ArrayList<NameValuePair>();
						parameters.add(new BasicNameValuePair("userId", String.valueOf(userId)));
						parameters.add(new BasicNameValuePair("travelId", String.valueOf(travelId)));
						parameters.add(new BasicNameValuePair("title", title));
						parameters.add(new BasicNameValuePair("peopleNumber",numText));
						parameters.add(new BasicNameValuePair("cost",costText));
						parameters.add(new BasicNameValuePair("finishFlag", "" + finishFlag));
						parameters.add(new BasicNameValuePair("json", json));
						parameters.add(new BasicNameValuePair("privateStatus", String.valueOf(privateStatus)));
						parameters.add(new BasicNameValuePair("noteWifiSyncEnabled", String.valueOf(wifi)));
						parameters.add(new BasicNameValuePair("locationKeepEnabled", String.valueOf(locationStatus)));
						maps = httpUtils.JSON2Map(url, parameters);
					}catch (Exception e) {
						//send to server
						MobclickAgent.reportError(TravelSettingActivity.this, e.fillInStackTrace());
					}
					return maps;
				}
				
				@Override
				protected void onPreExecute() {
					// Only the finish flow shows a progress dialog; an existing one is reused
					// rather than replaced.
					if(code == 2){
						if(dialog == null){
							dialog = new StopDialog(TravelSettingActivity.this);
							dialog.setCancelable(false);
						}
						dialog.show();
					}
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Map<String, Object> result) {
					if(result != null && result.get("status") != null && "success".equals((String)result.get("status"))){
						// The same list that was sent is marked as uploaded, so points stored
						// during the request are left for a later upload.
						if(uploadPointList != null && uploadPointList.size() > 1){
							DBUtils.updateTravelPoint(uploadPointList);
						}
						int exists = (Integer)result.get("exists");
						// The local row and title broadcast are updated on any success response,
						// before exists is checked.
						DBUtils.updateTravel(travelId, title, privateStatus, num, cost, finishFlag, new Date());
						
						Intent intent = new Intent("Intent.ACTION_NOTE_TITLE_MESSAGE");
						intent.putExtra("title", title);
						sendBroadcast(intent, null);
						
						// An exists value of 0 is shown as a server error; every other value
						// continues with the edit or finish steps.
						if(exists == 0){
							new AppMsg(TravelSettingActivity.this).makeText(TravelSettingActivity.this, R.string.tip_server_error).show();
							if(dialog != null){
								dialog.cancel();
								dialog = null;
							}
						}else{
							if(code == 0){//修改 
								// Edit mode saves the captured toggle values and starts or stops
								// location tracking to match before closing.
								UserDefaults.keepTravelSetting(TravelSettingActivity.this, wifi, locationStatus, privateStatus);
								//开始位置服务
								if(locationStatus == 0){
									Intent itLocation = new Intent("com.telmefen.service.locationService");
									Bundle bLocation = new Bundle();
									bLocation.putInt("category", Constants.LOCATION_SERVICE_START);
									itLocation.putExtras(bLocation);
									itLocation.setPackage(getPackageName());
									startService(itLocation);
								}else{
									Intent itLocation = new Intent("com.telmefen.service.locationService");
									Bundle bLocation = new Bundle();
									bLocation.putInt("category", Constants.LOCATION_SERVICE_STOP);
									itLocation.putExtras(bLocation);
									itLocation.setPackage(getPackageName());
									startService(itLocation);
								}
								finish();
							}else{//结束 
								// Finishing resets saved settings to wifi off, location off and
								// public on, under the inverted encoding.
								UserDefaults.keepTravelSetting(TravelSettingActivity.this, 1, 1, 0);
								//开始位置服务
								Intent itLocation = new Intent("com.telmefen.service.locationService");
								Bundle bLocation = new Bundle();
								bLocation.putInt("category", Constants.LOCATION_SERVICE_STOP);
								itLocation.putExtras(bLocation);
								itLocation.setPackage(getPackageName());
								startService(itLocation);
								int mileage = (Integer)result.get("mileageSum");
								int travelMileage = (Integer)result.get("travelMileageSum");
								int travelSum = (Integer)result.get("travelSum");
								int destinationSum = (Integer)result.get("destinationSum");
								// The stored total adds both mileage sums, so 120 and 30 are saved
								// as 150, while the broadcast below carries them apart.
								UserDefaults.keepUserInfo(TravelSettingActivity.this, travelSum, destinationSum, mileage + travelMileage);
								// A current travel of 0 marks that no travel is running.
								UserDefaults.setCurrentTravel(TravelSettingActivity.this, 0);

								// Closes the local row and deletes its notes matching 0 before
								// other screens are told the travel ended.
								DBUtils.updateTravel(travelId, 1, new Date(), true);
								DBUtils.deleteNoteByTravel(travelId, 0);
								sendBroadcast(new Intent("Intent.ACTION_CLOSED_TRAVEL_ACTION"), null);
								sendBroadcast(new Intent("Intent.CLOSED_TRAVEL_MAP"), null);

								Intent stopIntent = new Intent("Intent.ACTION_STOP_MESSAGE");
								stopIntent.putExtra("travelId", travelId);
								stopIntent.putExtra("mileageSum", mileage);
								stopIntent.putExtra("travelMileageSum", travelMileage);
								sendBroadcast(stopIntent, null);

								if(dialog != null){
									dialog.cancel();
									dialog = null;
								}

								// Returns to the menu with code 2 and the finished travel id; the
								// new-task flag is set as for the start flow.
								Intent menuIntent = new Intent(TravelSettingActivity.this, MenuActivity.class);
								menuIntent.putExtra("code", code);
								menuIntent.putExtra("travelId", travelId);
								menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(menuIntent);
								finish();
								super.onPostExecute(result);
							}
						}
					}else{
						new AppMsg(TravelSettingActivity.this).makeText(TravelSettingActivity.this, R.string.tip_server_error).show();
						if(dialog != null){
							dialog.cancel();
							dialog = null;
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Opens the menu with the given mode and travel id, then closes this screen, which also
	 * dismisses any dialog.
	 */
	private void startActivity(int code, int travelId){
		Intent intent = new Intent(this, MenuActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("travelId", travelId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Asks for confirmation before finishing; the message changes when the user still has drafts.
	 */
	protected void stopTravel(final String title) {
		int message = R.string.stop_traveling_confim;
		userId = UserDefaults.getUser(this);
		Integer draftCount = DBUtils.findDraftCountByUserId(userId);
		if(draftCount > 0){
			message = R.string.stop_traveling_draft;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(R.string.tip);
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Shared data is cleared only after confirmation, and updateTravel then sends the
				// finish request.
				UserDefaults.clearShare(TravelSettingActivity.this);
				updateTravel(title);
			}
		});
		builder.create().show();
	}

	@Override
	public void finish() {
		super.finish();
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		if(inputManager != null){
			inputManager.hideSoftInputFromWindow(eName.getWindowToken(), 0);
		}
	}
	
	/**
	 * Empty text gives 0, otherwise the text is parsed, so "12" gives 12.
	 */
	private int getNumber(EditText editText){
		String text = editText.getText().toString();
		return TextUtils.isEmpty(text) ? 0 : Integer.valueOf(text);
	}
	
	/**
	 * Empty text gives 0.0, otherwise the text is parsed as a double, so "7.5" gives 7.5.
	 */
	private double getDouble(EditText editText){
		String text = editText.getText().toString();
		return TextUtils.isEmpty(text) ? 0 : Double.valueOf(text);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPause so the analytics agent can time the session on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops the view and dialog references and empties the point list, then asks for a garbage
		// collection.
		eName = null;
		eNum = null;
		eCost = null;
		btnPublic = null;
		btnWifi = null;
		btnLocation = null;
		btnUpdate = null;
		dialog = null;
		tvTitle = null;
		inputManager = null;
		if(uploadPointList != null){
			uploadPointList.clear();
		}
		uploadPointList = null;
		

		System.gc();
	}
}
