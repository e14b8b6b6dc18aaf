/*
 * Lets the user pick one province, or all of them, and returns the choice to the caller with
 * result code 2 and the extras provinceId and province. onCreate builds a grid of province buttons
 * from the parallel group and province arrays. onResume also tries to locate the device: it
 * registers LocationUpdateReceiver, starts the location service and posts a 15-second timeout. The
 * receiver copies the coordinates and, while no province is known, starts a reverse-geocode
 * search. The search callback maps the returned name back to an id and shows it on btnProvince.
 * The receiver, the timeout and the callback all share lat, lng and hasProvince.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.LocationService;

public class AreaActivity extends Activity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

	/**
	 * Buttons per grid row; a group with more entries spills into one extra row.
	 */
	private int columns = 4;

	private LinearLayout base;
	/**
	 * Layout for the group heading labels; kept as a field and released in onDestroy.
	 */
	private LinearLayout.LayoutParams gparams;

	/**
	 * group[i] is the heading shown above the row or rows built from province[i], so both arrays
	 * must keep the same length and order.
	 */
	private String group[] = { "热门", "华北", "西北", "西南", "东北", "华中", "华东", "华南" };
	/**
	 * Each entry is an id, an underscore, then a display name. The id becomes the button tag and
	 * the text after the first underscore becomes its label. A province may appear in several
	 * groups, always with the same id.
	 */
	private String province[][] = { { "28_西藏", "30_新疆", "8_海南", "25_四川", "31_云南", "18_内蒙古", "9_河北" }, { "2_北京", "27_天津", "9_河北",
			"18_内蒙古", "22_山西" }, { "30_新疆", "23_陕西", "4_甘肃", "20_青海", "19_宁夏" }, { "28_西藏", "25_四川", "31_云南", "33_重庆", "7_贵州" },
			{ "17_辽宁", "14_吉林", "11_黑龙江" }, { "13_湖南", "12_湖北", "10_河南", "16_江西" }, { "21_山东", "15_江苏", "1_安徽", "32_浙江", "3_福建",
					"24_上海" }, { "5_广东", "6_广西", "8_海南" } };

	private Button btnProvince;
	private View progress;

	/**
	 * Last coordinates received from the location service; the timeout treats a value at or below
	 * zero as no fix.
	 */
	private double lat;
	private double lng;

	/**
	 * Set once the geocode callback has resolved a known province. It stops further searches and
	 * keeps the timeout from overwriting the result.
	 */
	private boolean hasProvince;

	private LocationUpdateReceiver locationUpdateReceiver;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area);

		base = (LinearLayout) findViewById(R.id.base);
		btnProvince = (Button) findViewById(R.id.btn_province);
		findViewById(R.id.btn_all).setOnClickListener(this);
		progress = findViewById(R.id.layout_progress);

		Button btnTemp;
		LinearLayout linearLayout;
		LinearLayout linearLayoutDouble;
		TextView textView;
		int width;
		int num;

		// Weight 1 makes every button in a row, padding buttons included, share the row width
		// equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;

		gparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		gparams.leftMargin = 10;
		gparams.topMargin = 5;
		gparams.bottomMargin = 5;

		for (int i = 0; i < group.length; i++) {
			textView = new TextView(this);
			textView.setText(group[i]);
			textView.setLayoutParams(gparams);
			textView.setTextAppearance(this, R.style.style_txt_15_6);
			base.addView(textView);
			linearLayout = new LinearLayout(this);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Reset for each group, so a second row only exists for groups longer than columns.
			linearLayoutDouble = null;
			width = province[i].length;
			for (int j = 0; j < width; j++) {
				String temp = province[i][j];
				// Splits at the first underscore, e.g. "33_重庆" gives pid "33" and label "重庆".
				int _index = temp.indexOf("_");
				String pid = temp.substring(0, _index);
				String _province = temp.substring(_index + 1, temp.length());

				btnTemp = new Button(this);
				btnTemp.setPadding(0, 8, 0, 8);
				btnTemp.setTag(pid);
				btnTemp.setText(_province);
				btnTemp.setOnClickListener(this);
				btnTemp.setBackgroundResource(R.drawable.btn_review4);
				// The first columns entries go in the first row and the rest in the second row.
				if (j < columns) {
					linearLayout.addView(btnTemp, params);
				} else {
					if (linearLayoutDouble == null) {
						linearLayoutDouble = new LinearLayout(this);
					}
					linearLayoutDouble.setOrientation(LinearLayout.HORIZONTAL);
					linearLayoutDouble.addView(btnTemp, params);
				}

				// 最后一个按钮之后用空白按钮补齐该行
				if ((width > columns && j == width - 1) || (j < columns && j == width - 1)) {
					// Worked counts: the 7-entry hot group needs 8 - 7 = 1 blank in its second row
					// and a 5-entry group needs 3. The 3-entry north-east group needs 4 - 3 = 1
					// blank in its first row, and a 4-entry group needs none.
					if (width > columns) {
						num = columns * 2 - width;
					} else {
						num = columns - width;
					}
					for (int j2 = 0; j2 < num; j2++) {
						btnTemp = new Button(this);
						btnTemp.setPadding(0, 8, 0, 8);
						// Blank buttons get no tag and no listener, so they only fill space and
						// cannot be picked.
						btnTemp.setBackgroundResource(R.drawable.but_review4_on);

						if (width > columns) {
							if (linearLayoutDouble == null) {
								linearLayoutDouble = new LinearLayout(this);
							}
							linearLayoutDouble.setOrientation(LinearLayout.HORIZONTAL);
							linearLayoutDouble.addView(btnTemp, params);
						} else {
							linearLayout.addView(btnTemp, params);
						}
					}
				}
			}

			// Each group adds its heading, then its first row, then its optional second row.
			base.addView(linearLayout);
			if (linearLayoutDouble != null) {
				base.addView(linearLayoutDouble);
			}
		}

		findViewById(R.id.cancel).setOnClickListener(this);
		MobclickAgent.onEvent(this, "E039");
	}

	@Override
	public void onClick(View v) {
		// Choosing all returns provinceId "0" with an empty province name.
		if (v.getId() == R.id.btn_all) {
			Bundle bundle = new Bundle();
			bundle.putString("provinceId", "0");
			bundle.putString("province", "");
			// putExtras writes into the activity's own launch intent; the copy then carries its
			// existing extras plus these back to the caller.
			setResult(2, new Intent(this.getIntent().putExtras(bundle)));
		} else if (v instanceof Button) {
			// Province buttons carry a tag. Any other view, or a Button without a tag such as a
			// blank, sets no result before finish.
			Object object = v.getTag();
			if (object != null) {
				Bundle bundle = new Bundle();
				bundle.putString("provinceId", object.toString());
				bundle.putString("province", ((Button) v).getText().toString());
				setResult(2, new Intent(this.getIntent().putExtras(bundle)));
			}
		}

		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the close animation on every exit path, since button taps and the default back
		// handling both go through finish.
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	/**
	 * Scans the groups in order and returns the id of the first entry whose text contains
	 * province_ at an index above 0, or null when none matches. Every entry starts with its id, so
	 * a real name never sits at index 0, e.g. "重庆" in "33_重庆" gives "33". An empty name matches
	 * only at index 0 and is rejected.
	 */
	private String getCurrentProvinceId(String province_) {
		String provinceId = null;
		for (String[] temp : province) {
			for (String city : temp) {
				if (city.indexOf(province_) > 0) {
					int index = city.indexOf("_");
					provinceId = city.substring(0, index);
					return provinceId;
				}
			}
		}
		return provinceId;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending 15-second timeout first, so it cannot run against the views nulled
		// below.
		handler.removeCallbacksAndMessages(null);
		if (base != null) {
			base.destroyDrawingCache();
		}
		base = null;
		group = null;
		province = null;

		if (btnProvince != null) {
			btnProvince.destroyDrawingCache();
		}
		btnProvince = null;
		gparams = null;
		if (progress != null) {
			progress.destroyDrawingCache();
		}
		progress = null;
		locationUpdateReceiver = null;
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Without an enabled provider no location attempt is made, and the error text is shown at
		// once.
		if (LocationService.isProviderEnabled(this)) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("Intent.AREA_LIST_LOCATION_UPDATE");
			locationUpdateReceiver = new LocationUpdateReceiver();
			// The receiver only accepts broadcasts sent with the app's internal permission.
			registerReceiver(locationUpdateReceiver, intentFilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
			Intent intent = new Intent("com.telmefen.service.locationService");
			Bundle bundle = new Bundle();
			bundle.putInt("category", Constants.LOCATION_SERVICE_START); // 1 : 定位
			intent.putExtras(bundle);
			// setPackage keeps the service intent inside this app.
			intent.setPackage(getPackageName());
			startService(intent);
			// Timeout after 15 seconds: the receiver is dropped and the location error is shown
			// with tag 0, unless a province was found by then.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// unregisterReceiver throws for a receiver already unregistered by onReceive
					// or onPause; the empty catch absorbs that.
					try {
						if (locationUpdateReceiver != null) {
							unregisterReceiver(locationUpdateReceiver);
						}
					} catch (Exception e) {
					}
					// With a non-positive coordinate the error is shown even if a province was
					// found; otherwise it is shown only when none was.
					if (lat <= 0 || lng <= 0) {
						progress.setVisibility(View.GONE);
						btnProvince.setVisibility(View.VISIBLE);
						btnProvince.setTag(0);
						btnProvince.setText(R.string.location_error);
						hasProvince = false;
					} else {
						if (!hasProvince) {
							progress.setVisibility(View.GONE);
							btnProvince.setVisibility(View.VISIBLE);
							btnProvince.setTag(0);
							btnProvince.setText(R.string.location_error);
							hasProvince = false;
						}
					}
				}
			}, 1000 * 15);
		} else {
			progress.setVisibility(View.GONE);
			btnProvince.setVisibility(View.VISIBLE);
			btnProvince.setTag(0);
			btnProvince.setText(R.string.location_error);
			hasProvince = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		try {
			if (locationUpdateReceiver != null) {
				unregisterReceiver(locationUpdateReceiver);
			}
		} catch (Exception e) {
		}
		LocationService.closeAlertDialog();
	}

	/**
	 * Handles one location update: it stores the coordinates, searches only while no province is
	 * known, unregisters itself and asks the location service to stop.
	 */
	class LocationUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("Intent.AREA_LIST_LOCATION_UPDATE")) {
				// Coordinates come from LocationService's static fields, not from the broadcast
				// intent.
				lat = LocationService.currentLatitude;
				lng = LocationService.currentLongitude;
				if (!hasProvince) {
					searchNearby();
				}
				try {
					if (locationUpdateReceiver != null) {
						unregisterReceiver(locationUpdateReceiver);
					}
				} catch (Exception e) {
				}
				Intent intent2 = new Intent("com.telmefen.service.locationService");
				Bundle bundle = new Bundle();
				bundle.putInt("category", Constants.LOCATION_SERVICE_STOP);
				intent2.putExtras(bundle);
				intent2.setPackage(getPackageName());
				startService(intent2);
			}
		}

	}

	/**
	 * Starts an asynchronous reverse-geocode of lat and lng with search radius 200; the answer
	 * arrives in onRegeocodeSearched on this activity.
	 */
	public void searchNearby() {
		GeocodeSearch geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng), 200, GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// The screen is gone (onDestroy nulled the views).
		if (progress == null) return;
		// rCode 0 with a non-null result is treated as success. Every failure path shows the
		// location error with tag 0 and clears hasProvince.
		if (rCode == 0 && result != null) {
			// An address without a formatted address string also counts as a failure.
			if (result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
				String province = result.getRegeocodeAddress().getProvince();
				// When no province is given, the city name is used with 市 removed.
				if (TextUtils.isEmpty(province)) {
					province = result.getRegeocodeAddress().getCity();
					if (!TextUtils.isEmpty(province)) {
						province = province.replace("市", "");
					}
				} else {
					// 省, or the suffix of a municipality (市) or an autonomous region (…自治区)
					province = province.replaceAll("省|市|(壮族|回族|维吾尔)?自治区", "");
				}
				// After stripping, e.g. 广西壮族自治区 becomes 广西 and 四川省 becomes 四川, then the name is
				// looked up in the province table.
				if (!TextUtils.isEmpty(province)) {
					String pid = getCurrentProvinceId(province);
					// If the name is not in the table nothing changes here. The progress view
					// stays, and the timeout later shows the error.
					if (!TextUtils.isEmpty(pid)) {
						progress.setVisibility(View.GONE);
						btnProvince.setVisibility(View.VISIBLE);
						btnProvince.setTag(pid);
						btnProvince.setText(province);
						// Only a resolved btnProvince gets a listener, so a tap returns its pid
						// and name like any grid button.
						btnProvince.setOnClickListener(this);
						hasProvince = true;
					}

				}

			} else {
				progress.setVisibility(View.GONE);
				btnProvince.setVisibility(View.VISIBLE);
				btnProvince.setTag(0);
				btnProvince.setText(R.string.location_error);
				hasProvince = false;
			}
		} else {
			progress.setVisibility(View.GONE);
			btnProvince.setVisibility(View.VISIBLE);
			btnProvince.setTag(0);
			btnProvince.setText(R.string.location_error);
			hasProvince = false;
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

	}

}
