/*
 * Shows one scenic spot's detail screen. It fills the views from the spot's locally stored record,
 * and when there is none it shows the refresh state; the server request itself runs from
 * onRefresh. showView binds the record map to the views and then chains loadWeather and
 * loadTravel, each an AsyncTask that fills its own section on the UI thread. The favorite button
 * toggles the spot through favScenic, going through LoginView first when no user is stored.
 * Between onResume and onPause a receiver waits for one location broadcast, then shows the
 * distance to the spot and stops the location service.
 */
package com.telmefen.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.TimeUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.LoginView;
import com.telmefen.android.view.LoginView.LoginViewListener;
import com.telmefen.android.view.RefreshView;
import com.telmefen.android.view.RefreshView.OnRefreshListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fields are shared by the async callbacks. onDestroy nulls most of them, so the detail and
 * favorite callbacks check refreshView or btnFavorite for null before touching the views.
 */
public class ScenicDetailActivity extends FragmentActivity implements OnClickListener, 
	OnRefreshListener{

	private ImageView logo;
	/**
	 * Read from the "scenicId" extra, 0 when absent; it keys the database row, every HTTP request
	 * and the stored refresh time.
	 */
	private int scenicId;
	private TextView title, detail, time, tips, address, tvD1, tvD2, tvD3,
	tvW1, tvW2, tvW3, tvIn1, tvIn2, tvIn3;
	private RefreshView refreshView;
	private LinearLayout lWeather, lStar;
	/**
	 * userId 0 means no logged-in user. favoriteFlag is 1 for a favorite spot and 0 otherwise; it
	 * is sent as-is to favScenic, which flips it on success.
	 */
	private int userId, favoriteFlag;
	private LoginView loginView;
	/**
	 * Collapsed height, in lines, of the tips and description texts; it is also the line cap
	 * restored when a text collapses.
	 */
	private int MAX_LINE = 5;
	/**
	 * Spot coordinates from the record; they stay 0 until showView runs, and a 0 latitude
	 * suppresses the distance in showView.
	 */
	private double lat, lng;
	private Button btnFavorite, btnDistance, btnTipAll, btnDetailAll;
	private String txtTip, txtDetail;
	/**
	 * Character count below which the expand buttons are hidden, because such text is taken to fit
	 * in MAX_LINE lines.
	 */
	private int TEXT_SIZE = 100;

	private LocationUpdateReceiver locationUpdateReceiver;

	/**
	 * Distances under 100 km get two decimals, e.g. 57.341 shows as "57.34 km"; larger ones use
	 * df2 with no decimals, e.g. 153.2 shows as "153 km".
	 */
	DecimalFormat df = new DecimalFormat("0.00");
	DecimalFormat df2 = new DecimalFormat("0");

	/**
	 * Device position copied from LocationService when the location broadcast arrives; it is 0
	 * until then, which showView treats as no position yet.
	 */
	private double geoLat, geoLng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenic_deatil);
		refreshView = (RefreshView) findViewById(R.id.refresh);
		title = (TextView) findViewById(R.id.scenic_title);
		detail = (TextView) findViewById(R.id.scenic_detail);
		time = (TextView) findViewById(R.id.scenic_time);
		tips = (TextView) findViewById(R.id.scenic_tips);
		address = (TextView) findViewById(R.id.scenic_address);
		logo = (ImageView) findViewById(R.id.scenic_cover);	
		btnTipAll = (Button) findViewById(R.id.btn_tip_all);
		btnDetailAll = (Button) findViewById(R.id.btn_detail_all);
		scenicId = getIntent().getIntExtra("scenicId", 0);
		String scenicTitle = getIntent().getStringExtra("title");
		// The title passed by the caller is shown at once, before the record loads; showView later
		// replaces it with the record's title.
		if (!TextUtils.isEmpty(scenicTitle)) {
			title.setText(scenicTitle);
		}
		refreshView.addHeaderView();
		refreshView.setOnRefreshListener(this);				
		findViewById(R.id.btn_back).setOnClickListener(this);
		userId = UserDefaults.getUser(this);
		lWeather = (LinearLayout) findViewById(R.id.layout_weather);
		btnDistance = (Button) findViewById(R.id.btn_distance);
		btnFavorite = (Button) findViewById(R.id.btn_favorite);
		address.setOnClickListener(this);
		btnFavorite.setOnClickListener(this);
		lStar = (LinearLayout) findViewById(R.id.layout_star);
		tvD1 = (TextView) findViewById(R.id.weather_date1);
		tvD2 = (TextView) findViewById(R.id.weather_date2);
		tvD3 = (TextView) findViewById(R.id.weather_date3);
		tvW1 = (TextView) findViewById(R.id.weather1);
		tvW2 = (TextView) findViewById(R.id.weather2);
		tvW3 = (TextView) findViewById(R.id.weather3);
		tvIn1 = (TextView) findViewById(R.id.weather_info1);
		tvIn2 = (TextView) findViewById(R.id.weather_info2);
		tvIn3 = (TextView) findViewById(R.id.weather_info3);
		findViewById(R.id.btnTravelAll).setOnClickListener(this);
		// The refresh time is stored per spot under the prefix plus the id, e.g. id 42 gives
		// "UPDATE_TIME_DESTINATION_DETAIL42"; loadHttpScenic rewrites it after each load.
		refreshView.setRefreshTime(UserDefaults.getTime(ScenicDetailActivity.this, String.format("%s%s", "UPDATE_TIME_DESTINATION_DETAIL", scenicId)));
		loadScenic(scenicId);
		MobclickAgent.onEvent(this, "E037");
	}

	@Override
	public void onClick(View view) {
		int vId = view.getId();
		if (vId == R.id.btn_back) {
			finish();
		} else if (vId == R.id.btn_favorite) {
			changeFavorite();
			MobclickAgent.onEvent(this, "E038");
		} else if (vId == R.id.btn_distance || vId == R.id.scenic_address) {
			Intent intent = new Intent(this, ScenicMapActivity.class);
			intent.putExtra("title", title.getText().toString());
			intent.putExtra("lat", lat);
			intent.putExtra("lng", lng);
			startActivity(intent);			
		} else if (vId == R.id.btnTravelAll) {
			Intent intent = new Intent(this, ScenicTravelActivity.class);
			intent.putExtra("scenicId", scenicId);
			intent.putExtra("scenicName", title.getText().toString());
			startActivity(intent);
		} else if (vId == R.id.btn_tip_all) {
			// Heights for the toggle: with a 20 px line height and 12 laid-out lines, h1 is 100
			// (five lines) and h2 is 260 (13 lines, one line of slack). A null tag means
			// collapsed, so the text grows from h1 to h2; otherwise it shrinks from h2 to h1 and
			// is capped at MAX_LINE.
			int height = tips.getLineHeight();
			int originalLineCount = tips.getLineCount() + 1;
			int h1 = height * MAX_LINE;
			int h2 = height * originalLineCount;
			Object obj = tips.getTag();
			if (obj == null) {
				animateExpanding(tips, (Button)view, originalLineCount, h1, h2);
			} else {
				animateExpanding(tips, (Button)view, MAX_LINE, h2, h1);
			}
		} else if (vId == R.id.btn_detail_all) {
			// Same toggle as for the tips, applied to the description text.
			int height = detail.getLineHeight();
			int originalLineCount = detail.getLineCount() + 1;
			int h1 = height * MAX_LINE;
			int h2 = height * originalLineCount;
			Object obj = detail.getTag();
			if (obj == null) {
				animateExpanding(detail, (Button)view, originalLineCount, h1, h2);
			} else {
				animateExpanding(detail, (Button)view, MAX_LINE, h2, h1);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh always goes to the server and skips the database copy that loadScenic
		// prefers.
		loadHttpScenic(scenicId);
	}

	/**
	 * Prefers the locally stored record. Only when none exists does it start the refresh view, and
	 * the network request is issued from onRefresh.
	 */
	private void loadScenic(int id) {
		Map<String, Object> result = DBUtils.selectScenic(id);
		if (null != result) {
			showView(result);
		} else {
			refreshView.startRefresh();			
		}
	}

	/**
	 * Sends the current userId with the request so the response can carry that user's
	 * favoriteFlag. The result must hold status, exists and a nested result map for showView.
	 */
	private void loadHttpScenic(final int id) {
		new AsyncTask<Object, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				HttpUtils httpUtils = new HttpUtils();
				Map<String, Object> json2Map = httpUtils.JSON2Map(Constants.DOMAIN + "/v1/destinationDetail?id=" + id + 
						"&userId=" + userId);
				return json2Map;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> result) {
				// onDestroy nulls refreshView, so a response that arrives after the activity is
				// gone is dropped here.
				if (refreshView == null) return;
				refreshView.stopRefresh();
				// The refresh time is stamped even when the request failed or returned null.
				UserDefaults.keepTime(ScenicDetailActivity.this, String.format("%s%s", "UPDATE_TIME_DESTINATION_DETAIL", id));
				refreshView.setRefreshTime(UserDefaults.getTime(ScenicDetailActivity.this, String.format("%s%s", "UPDATE_TIME_DESTINATION_DETAIL", id)));
				if ( null != result ) {
					String status = (String)result.get("status");
					if ( "success".equals(status) ) {
						Integer exists = (Integer)result.get("exists");
						// An exists value other than 1 means the server has no such spot and shows
						// a short message; a status other than success is ignored without a
						// message.
						if ( exists == 1 ) {
							showView((Map<String, Object>)result.get("result"));
						} else {
							new AppMsg( ScenicDetailActivity.this ).makeText( ScenicDetailActivity.this , R.string.not_find ).show();
						}
					}
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Binds a record map from either the database or the server, so both sources must use the same
	 * keys. The expand and distance buttons get their click listeners only here, so they do
	 * nothing until a record is shown.
	 */
	private void showView(Map<String, Object> result) {
		btnTipAll.setOnClickListener(this);
		btnDetailAll.setOnClickListener(this);
		btnDistance.setOnClickListener(this);
		title.setText((String)result.get("title"));
		txtDetail = (String)result.get("description");
		address.setText((String)result.get("province")+(String)result.get("city"));
		time.setText((String)result.get("bestTime"));
		txtTip = (String) result.get("tips");
		detail.setText(txtDetail);
		tips.setText(txtTip);
		// Both texts start fixed at MAX_LINE lines; animateExpanding later changes their height
		// and line cap.
		tips.setLines(MAX_LINE);
		detail.setLines(MAX_LINE);
		// Empty tips hide the whole tips block, while short tips keep the block and hide only its
		// expand button; for the description only the button is ever hidden.
		if ( TextUtils.isEmpty(txtTip) ) {
			((View)tips.getParent()).setVisibility(View.GONE);
		} else if ( txtTip.length() < TEXT_SIZE ) {
			btnTipAll.setVisibility(View.GONE);
		}
		if ( TextUtils.isEmpty(txtDetail) || txtDetail.length() < TEXT_SIZE ) {
			btnDetailAll.setVisibility(View.GONE);
		}
		favoriteFlag = (Integer) result.get("favoriteFlag");
		if ( favoriteFlag == 1 ) {
			if ( userId != 0 ) {
				btnFavorite.setBackgroundResource(R.drawable.btn_collect_off);
			}
		}
		// The rating is rounded to whole stars and drawn as five icons, e.g. 3.5 rounds to 4,
		// giving four star1 icons and one star2; with no "star" key all five are star2.
		// removeAllViews keeps a second showView from doubling the row.
		double doubleStar = 0;
		int star = 0;
		if (result.containsKey("star")) {
			doubleStar = (Double)result.get("star");
			star = (int) Math.round(doubleStar);
		}
		lStar.removeAllViews();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 4, 0);
		for ( int i = 0 ; i < 5 ; i++ ) {					
			ImageView child = new ImageView(this);
			int imgId = (i < star) ? R.drawable.star1 : R.drawable.star2;
			child.setBackgroundResource(imgId);
			child.setLayoutParams(layoutParams);
			lStar.addView(child);
		}
		String path = (String)result.get("cover");
		new Utils().displayImage(path, 300, logo);
		lat = Commons.getMapDouble(result, "lat");
		lng = Commons.getMapDouble(result, "lng");
		// The distance is shown here only when the location broadcast arrived first; otherwise
		// LocationUpdateReceiver shows it later. calculateLineDistance returns metres, so dividing
		// by 1000 gives kilometres.
		if (lat != 0 && geoLat != 0) {
			btnDistance.setVisibility(View.VISIBLE);
			float distance = AMapUtils.calculateLineDistance(new LatLng(geoLat, geoLng), new LatLng(lat, lng)) / 1000;
			if (distance < 100) {
				btnDistance.setText(df.format(distance) + " km");
			} else {
				btnDistance.setText(df2.format(distance) + " km");
			}
		}
		// Weather and nearby travel notes are requested only after a record is shown, and again
		// after every refresh.
		loadWeather(scenicId);
	}

	private void changeFavorite() {
		// userId is read again because the user may have logged in since onCreate.
		userId = UserDefaults.getUser(this);
		if ( userId == 0 ) {
			// The LoginView is built once and reused. After a successful login its callback
			// broadcasts the login, reloads userId and sends the favorite request with the current
			// flag, so logging in also completes the toggle.
			if ( null == loginView ) {
				loginView = new LoginView(new LoginViewListener() {				
					@Override
					public void callback(LoginView loginView) {
						sendBroadcast(new Intent("Intent.LOGIN_LIKE_ACTION"), null);
						userId = UserDefaults.getUser(getApplicationContext());
						favScenic(scenicId, userId, favoriteFlag);
						loginView.dismiss();
					}
				});
			}
			loginView.show(this);
		} else {
			if ( !new Utils().checkNetWork(this) ) {
				new AppMsg( this ).makeText( this , R.string.tip_server_error ).show();
			} else {
				favScenic(scenicId, userId, favoriteFlag);
			} 
		}
	}


	/**
	 * 收藏，取消收藏景点
	 */
	public void favScenic(final int favScenicId, final int favUserId, final int status) {
		// Posts the spot id, the user id, type "1" and the current flag as status; the server is
		// expected to switch the favorite to the other state.
		new AsyncTask<Object, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
				nameValuePairs.add(new BasicNameValuePair("favoriteId", String.valueOf(favScenicId)));
				nameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(favUserId)));
				nameValuePairs.add(new BasicNameValuePair("type", "1"));
				nameValuePairs.add(new BasicNameValuePair("status", "" + status));
				HttpUtils httpUtils = new HttpUtils();
				Map<String, Object> json2Map = httpUtils.JSON2Map(Constants.DOMAIN + "/v1/favoriteSave", nameValuePairs);
				return json2Map;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				if ( null != result ) {
					Object status = result.get("status");
					if ( "success".equals(status) ) {
						Integer exists = (Integer)result.get("exists");
						if ( exists == 1 ) {
							sendBroadcast(new Intent("Intent.FAVORITE_MESSAGE_ACTION"), null);
							// On success the local flag and the button background are flipped to
							// match. The database copy is then updated, storing the user id only
							// when the spot is now a favorite and 0 otherwise.
							if ( favoriteFlag == 0 ) {
								if ( null != btnFavorite ) btnFavorite.setBackgroundResource(R.drawable.btn_collect_off);
								favoriteFlag = 1;
							} else {
								favoriteFlag = 0;
								if ( null != btnFavorite ) btnFavorite.setBackgroundResource(R.drawable.btn_collect_on);
							}
							//更新本地数据记录
							DBUtils.setFavorite(scenicId, favoriteFlag, favoriteFlag == 1 ? favUserId : 0, 1);							
						} else {
							new AppMsg( ScenicDetailActivity.this ).makeText( ScenicDetailActivity.this , R.string.not_find ).show();
						}
					}
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void loadWeather(int id) {
		final int scenicId = id;
		// The fields are copied into final locals so the anonymous task can read them; the locals
		// keep the views even after onDestroy nulls the fields.
		final TextView tvD1_week = tvD1;
		final TextView tvW1_week = tvW1;
		final TextView tvIn1_week = tvIn1;
		final TextView tvD2_week = tvD2;
		final TextView tvW2_week = tvW2;
		final TextView tvIn2_week = tvIn2;
		final TextView tvD3_week = tvD3;
		final TextView tvW3_week = tvW3;
		final TextView tvIn3_week = tvIn3;
		final LinearLayout lWeather_week = lWeather;
		new AsyncTask<Object, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				HttpUtils httpUtils = new HttpUtils();
				Map<String, Object> json2Map = httpUtils.JSON2Map(Constants.DOMAIN + "/v1/destinationWeather?destinationId=" + scenicId);
				return json2Map;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> result) {
				if ( null != result ) {
					String status = (String)result.get("status");
					if ( "success".equals(status) ) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
						if (null != list) {
							int size = list.size();
							// Only the first three entries fill the today, second-day and
							// third-day columns; any further entries are read but not shown.
							for (int i=0; i<size; i++) {
								Map<String, Object> map = list.get(i);
								String weather = (String) map.get("dayWeather");
								// For today only, a day description of at most two characters is
								// joined to a different night description, giving "day转night".
								if (i == 0 && weather != null && weather.length() <= 2) {
									String w = (String) map.get("nightWeather");								
									if (!TextUtils.isEmpty(w) && !w.equals(weather)) {
										weather += "转" + w;
									}
								}
								String temperature = "";
								String dayTemperature = (String)map.get("dayTemperature");
								String nightTemperature = (String)map.get("nightTemperature");
								// Builds the range text. Day "25℃" and night "18℃" give " 25~18℃",
								// since only the day value loses its degree sign; either side may
								// be missing.
								if ( !TextUtils.isEmpty(dayTemperature) ) {
									temperature += " "+dayTemperature.replace("℃", "");
								}
								if ( !TextUtils.isEmpty(nightTemperature) ) {
									if ( !TextUtils.isEmpty(dayTemperature) ) {
										temperature += "~";
									}
									temperature += nightTemperature;
								}
								String date = (String)map.get("weatherTime");
								// The icon type defaults to 1 when absent. When the day
								// description is empty, both the text and the icon switch to the
								// night values. The type picks a drawable by name, e.g. type 3
								// loads "weather3_a", so every type the server sends needs such a
								// resource.
								int w = Commons.getMapInteger(map,"dayWeatherType", 1);
								if ( TextUtils.isEmpty((String)map.get("dayWeather")) ) {
									weather = (String) map.get("nightWeather");
									w = Commons.getMapInteger(map,"nightWeatherType", 1);
								}
								String img = "weather"+w+"_a";
								Drawable drawable = getResources().getDrawable(new Utils().getResId(ScenicDetailActivity.this, img));
								// setCompoundDrawables draws nothing without bounds, so the bounds
								// are set to the drawable's own minimum size.
								drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
								if (i == 0) {
									tvD1_week.setText(getResources().getString(R.string.today));
									tvW1_week.setCompoundDrawables(drawable, null, null, null);
									tvW1_week.setText(temperature);
									tvIn1_week.setText(weather);
								} else if(i == 1) {
									tvD2_week.setText(TimeUtils.getWeekTime(date));
									tvW2_week.setCompoundDrawables(drawable, null, null, null);
									tvW2_week.setText(temperature);
									tvIn2_week.setText(weather);
								} else if(i == 2) {
									tvD3_week.setText(TimeUtils.getWeekTime(date));
									tvW3_week.setCompoundDrawables(drawable, null, null, null);
									tvW3_week.setText(temperature);
									tvIn3_week.setText(weather);
								}
							}
							// The weather section becomes visible whenever a list is present, even
							// an empty one.
							lWeather_week.setVisibility(View.VISIBLE);
						}
					}
				}
				super.onPostExecute(result);
			}
		}.execute();

		//景点附近的游记
		loadTravel(scenicId);
	}

	/**
	 * 加载景点附近的游记 
	 * @param scenicId 
	 */
	private void loadTravel(final int scenicId ) {
		new AsyncTask<Object, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				HttpUtils httpUtils = new HttpUtils();
				Map<String, Object> json2Map = httpUtils.JSON2Map( Constants.DOMAIN + "/v1/destinationTravelList?destinationId=" + scenicId );
				return json2Map;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> result) {
				if ( null != result ) {
					String status = (String)result.get("status");
					if ( "success".equals(status) ) {
						LinearLayout linearLayout = (LinearLayout) findViewById(R.id.nearby_travel);
						// When totalSum is positive the row is rebuilt from scratch and the
						// enclosing views are made visible; at zero the section is left as it was.
						Integer totalSum = (Integer) result.get("totalSum");
						if ( totalSum > 0) {
							linearLayout.removeAllViews();
							((View)linearLayout.getParent()).setVisibility(View.VISIBLE);
							List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
							// All thumbnails share one 100 by 100 pixel layout with a 20 pixel
							// right gap, and their images are loaded at width 100.
							LayoutParams layoutParams = new LayoutParams(100, 100);
							layoutParams.setMargins(0, 0, 20, 0);
							int w = 100;
							Utils utils = new Utils();
							for ( final Map<String, Object> element : list ) {							
								ImageView child = new ImageView(ScenicDetailActivity.this);
								child.setScaleType(ScaleType.CENTER_CROP);
								child.setLayoutParams(layoutParams);							
								String path = (String) element.get("cover");	
								Integer travelId = (Integer) element.get("id");
								// The travel id rides on the view tag, while the other extras for
								// the detail screen come from the captured element map.
								child.setTag( R.id.tag_travel , travelId );
								utils.displayImage(path, w, child);
								child.setOnClickListener(new OnClickListener() {							
									@Override
									public void onClick(View view) {
										Integer travelId = (Integer)view.getTag(R.id.tag_travel);
										Intent intent = new Intent( ScenicDetailActivity.this , TravelDetailActivity.class );
										intent.putExtra("travelId", travelId);
										intent.putExtra("userId", (Integer)element.get("userId"));
										intent.putExtra("title", (String)element.get("title"));
										intent.putExtra("userName", (String)element.get("userName"));
										intent.putExtra("userCover", (String)element.get("userCover"));
										startActivity(intent);
									}
								});
								linearLayout.addView(child);
							}
							View parent = (View)linearLayout.getParent();
							((View)parent.getParent()).setVisibility(View.VISIBLE);
						}
					}
				}					
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * 展开和收起动画
	 * @param view
	 * @param originalLineCount
	 * @param h1
	 * @param h2
	 */
	public void animateExpanding(final TextView view, final Button v, final int originalLineCount,int h1,int h2){  
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);  
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(widthMeasureSpec, heightMeasureSpec);
		Object tag = view.getTag();
		// True when the text has no tag, meaning it is collapsed and this run expands it;
		// afterwards tag 0 marks the expanded state and a null tag marks the collapsed one.
		final boolean isExpanded = ( null == tag);
		ValueAnimator valueAnimator = createHeightAnimator(view, h1, h2);  
		valueAnimator.addListener(new Animator.AnimatorListener() {		
			@Override
			public void onAnimationStart(Animator animation) {  
				// On collapse the line cap drops at the start, so the text is clipped to MAX_LINE
				// lines while the height shrinks; on expand the cap rises only at the end.
				if( !isExpanded ){
					view.setMaxLines(originalLineCount);   
				}
			}		
			@Override
			public void onAnimationRepeat(Animator animation) {  
			}  
			@Override
			public void onAnimationEnd(Animator animation) {
				if ( isExpanded ) {
					view.setMaxLines(originalLineCount);
					view.setTag( 0 );
					v.setText(R.string.desc_shrinkup);
				} else {
					v.setText(R.string.show_more);
					view.setTag( null );
				}			
			}  
			@Override
			public void onAnimationCancel(Animator animation) {  
			}  
		});  
		valueAnimator.start();  
	}  
	  
	/*
	 * 创建高度改变的动画
	 * @param view
	 * @param start
	 * @param end
	 * @return
	 */  
	public ValueAnimator createHeightAnimator(final View view,int start,int end){  
		// Each frame writes the animated value straight into the view's layout height, so the view
		// must already have layout params.
		ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);  
		valueAnimator.addUpdateListener(new AnimatorUpdateListener() {		
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {  
				int value = (Integer)valueAnimator.getAnimatedValue();  
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();  
				layoutParams.height = value;  
				view.setLayoutParams(layoutParams);  
			}
		});  
		return valueAnimator;  
	}
	
	class LocationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("Intent.SCENIC_DETAIL_LOCATION_UPDATE")) {
				// LocationService exposes the last fix through static fields, which are read here
				// rather than from the intent.
				geoLat = LocationService.currentLatitude;
				geoLng = LocationService.currentLongitude;
				float distance = AMapUtils.calculateLineDistance(new LatLng(geoLat, geoLng), new LatLng(lat, lng)) / 1000;
				btnDistance.setVisibility(View.VISIBLE);
				if (distance < 100) {
					btnDistance.setText(df.format(distance) + " km");
				} else {
					btnDistance.setText(df2.format(distance) + " km");
				}
				// The receiver unregisters itself after the first fix, so the distance is computed
				// once per resume. unregisterReceiver throws for a receiver that is not
				// registered, which is why the call is wrapped.
				try {
					if (null != locationUpdateReceiver) {
						unregisterReceiver(locationUpdateReceiver);
					}
				} catch (Exception e) {
				}
				//启动LocationService
				Intent intent2 = new Intent("com.telmefen.service.locationService");
				// A STOP request to the same service ends the location updates.
				Bundle bundle2 = new Bundle();
				bundle2.putInt("category", Constants.LOCATION_SERVICE_STOP);
				intent2.putExtras(bundle2);
				intent2.setPackage(getPackageName());
				startService(intent2);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The receiver is registered only while a location provider is enabled, guarded by the
		// app's broadcast permission, and then the service is started with a START request.
		if(LocationService.isProviderEnabled(this)) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("Intent.SCENIC_DETAIL_LOCATION_UPDATE");
			locationUpdateReceiver = new LocationUpdateReceiver();
			registerReceiver(locationUpdateReceiver, intentFilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
			//启动LocationService
			Intent intent2 = new Intent("com.telmefen.service.locationService");
			Bundle bundle2 = new Bundle();
			bundle2.putInt("category", Constants.LOCATION_SERVICE_START);
			intent2.putExtras(bundle2);
			intent2.setPackage(getPackageName());
			startService(intent2);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The receiver may already have unregistered itself on the first fix; the second
		// unregister then throws and the exception is swallowed.
		try {
			if (null != locationUpdateReceiver) {
				unregisterReceiver(locationUpdateReceiver);
			}
		} catch (Exception e) {
		}
		LocationService.closeAlertDialog();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// The fields are nulled so that late async callbacks find null views; the callbacks that
		// check for null then stop.
		if (null != logo) {
			logo.destroyDrawingCache();
		}
		logo = null;
		title = null;
		address = null;
		time = null;
		detail = null;
		tips = null;
		refreshView = null;
		lWeather = null;
		lStar = null;
		tvD1 = null;
		tvD2 = null;
		tvD3 = null;
		tvW1 = null;
		tvW2 = null;
		tvW3 = null;
		tvIn1 = null;
		tvIn2 = null;
		tvIn3 = null;
		btnDistance = null;		
		btnFavorite = null;
		btnTipAll = null;
		btnDetailAll = null;
		loginView = null;
		txtTip = null;
		txtDetail = null;
		
		locationUpdateReceiver = null;
		System.gc();
	}
}
