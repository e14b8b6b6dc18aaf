/*
 * Shows one service's details, its map marker and the distance from the user's position. onCreate
 * wires the views and, when the network is up and a nonzero serverId was passed, runs an AsyncTask
 * whose result showView writes into the views and into lat/lng. onResume registers
 * LocationUpdateReceiver and asks the location service to start. The receiver takes one position
 * update, shows the distance to lat/lng, then unregisters itself and asks the service to stop. The
 * lat/lng and geoLat/geoLng fields are shared by the fetch, the receiver and the navigation
 * button, with 0 meaning not yet known.
 */
package com.telmefen.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.telmefen.android.R;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.Map;

public class ServerActivity extends FragmentActivity implements
		android.view.View.OnClickListener {

	private MapView mapView;
	private AMap aMap;
	/**
	 * Map container height saved while the map is expanded; 0 means the map is at its layout
	 * height.
	 */
	private int height;
	private RelativeLayout layMap;
	private TextView tDistance, title, tTitle, tServer, tPhone;
	/**
	 * Service coordinates, set only by showView; they stay 0 until details load, which the
	 * receiver checks before computing a distance.
	 */
	private double lat, lng;
	private LinearLayout logos;
	/**
	 * User position; 0 means unknown, which makes the fetch start the location service.
	 */
	private double geoLat;
	private double geoLng;
	private Button btnNavigation;
	private LocationUpdateReceiver locationUpdateReceiver;
	/**
	 * df gives two decimals for distances under 100 km, and df2 gives whole kilometres from 100 km
	 * up.
	 */
	DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
	DecimalFormat df2 = new DecimalFormat("0");// 格式化小数

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.server);
		title = (TextView) findViewById(R.id.title);
		String name = getIntent().getStringExtra("name");
		if (!TextUtils.isEmpty(name)) {
			title.setText(name);
		}
		// The stored location is used only when its latitude is nonzero; otherwise geoLat/geoLng
		// stay 0.
		final double[] location = UserDefaults.getLocation(this);
		if (location[0] != 0) {
			geoLat = location[0];
			geoLng = location[1];
		}
		final int serverId = getIntent().getIntExtra("serverId", 0);
		// Both fields are null on a fresh instance, so the map setup and the detail fetch run once
		// per activity.
		if (mapView == null || aMap == null) {
			mapView = (MapView) findViewById(R.id.map);
			// The MapView must get onCreate before getMap is called; the other lifecycle methods
			// below forward to it the same way.
			mapView.onCreate(savedInstanceState);
			aMap = mapView.getMap();

			UiSettings uiSettings = aMap.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
			layMap = (RelativeLayout) findViewById(R.id.layout_center);
			findViewById(R.id.btn_change).setOnClickListener(this);
			findViewById(R.id.btn_back).setOnClickListener(this);
			tDistance = (TextView) findViewById(R.id.server_distance);
			title = (TextView) findViewById(R.id.title);
			logos = (LinearLayout) findViewById(R.id.server_icon);
			tTitle = (TextView) findViewById(R.id.server_title);
			tServer = (TextView) findViewById(R.id.server_server);
			tPhone = (TextView) findViewById(R.id.server_phone);
			btnNavigation = (Button) findViewById(R.id.btn_navigation);
			btnNavigation.setOnClickListener(this);
			// 获取服务详情
			Utils utils = new Utils();
			// With no network, or with serverId at its default 0, nothing is fetched and the
			// detail views keep their layout state.
			if (utils.hasNetWork(this) && serverId != 0) {
				new AsyncTask<Object, Void, Map<String, Object>>() {
					@Override
					protected Map<String, Object> doInBackground(
							Object... params) {
						HttpUtils utils = new HttpUtils();
						String url = Constants.DOMAIN + "/v1/servicesDetail?servicesId="+ serverId;
						return utils.JSON2Map(url);
					}

					protected void onPostExecute(
							Map<String, Object> result) {
						// onDestroy nulls aMap, so a result that arrives after destruction is
						// dropped before it touches released views.
						if (aMap == null) return;
						if (result != null
								&& "success".equals(result.get("status"))) {
							Integer exists = (Integer) result.get("exists");
							if (exists == 1) {
								result = (Map<String, Object>) result
										.get("result");
								showView(result);
							} else {
								new AppMsg(ServerActivity.this).makeText(
										ServerActivity.this, R.string.not_find)
										.show();
							}
							// With a known user position the distance comes from Commons.gps2m;
							// otherwise a start request goes to the location service, and
							// LocationUpdateReceiver handles its update.
							if (geoLat != 0) {
								tDistance.setVisibility(View.VISIBLE);
								tDistance.setText(Commons.gps2m(lat, lng,
										geoLat, geoLng) + "km");
							}else{
								Intent intent = new Intent("com.telmefen.service.locationService");
								Bundle bundle = new Bundle();
								bundle.putInt("category", Constants.LOCATION_SERVICE_START);
								intent.putExtras(bundle);
								// setPackage limits the service intent to this app's own package.
								intent.setPackage(getPackageName());
								startService(intent);
							}
						}
						super.onPostExecute(result);
					}
				}.execute();
			}
		}
	}

	/**
	 * 更新显示数据
	 */

	private void showView(Map<String, Object> result) {
		// The description is both shown as text and passed to setServerLogo to choose the logo
		// icons.
		String description = (String) result.get("description");
		tServer.setText(description);
		tTitle.setVisibility(View.VISIBLE);
		tServer.setVisibility(View.VISIBLE);
		tPhone.setVisibility(View.VISIBLE);
		tTitle.setText((String) result.get("title"));
		title.setText((String) result.get("title"));
		tPhone.setText((String) result.get("phone"));
		lat = Commons.getMapDouble(result, "lat");
		lng = Commons.getMapDouble(result, "lng");
		// type is raised by 2 in the map itself before getMapImageId reads it, and that same map
		// is attached to the marker, so calling showView twice on one map would add 2 again.
		result.put("type", ((Integer) result.get("type")) + 2);// 地图图标需要
		Utils utils = new Utils();
		MarkerOptions marker = new MarkerOptions()
				.position(new LatLng(lat, lng))
				.title((String) result.get("title"))
				.snippet((String) result.get("title"))
				// 标题，在信息窗口显示
				.icon(BitmapDescriptorFactory.fromResource(utils
						.getMapImageId(this, result, 0)));

		aMap.addMarker(marker).setObject(result);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
		// The four children of logos are cast to ImageView, so the layout needs at least four
		// ImageView children.
		utils.setServerLogo(description, (ImageView) logos.getChildAt(0),
				(ImageView) logos.getChildAt(1), (ImageView) logos.getChildAt(2), (ImageView) logos.getChildAt(3));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change:
			ViewGroup.LayoutParams params = layMap.getLayoutParams();
			// Toggles the map size: a first tap with a 300 px container saves 300 and sets
			// FILL_PARENT, and the next tap restores 300 and resets height to 0.
			if (height == 0) {
				height = params.height;
				params.height = ViewGroup.LayoutParams.FILL_PARENT;
			} else {
				params.height = height;
				height = 0;
			}
			layMap.setLayoutParams(params);
			break;
		case R.id.btn_navigation:
			Utils utils = new Utils();
			// Passes the user position first and the service position second; either may still be
			// 0 if not yet known.
			utils.geo(this, geoLat, geoLng, lat, lng);
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// The receiver is registered only when a provider is enabled, and only senders holding
		// INTERNAL_BROADCAST_PERMISSION can reach it.
		if (LocationService.isProviderEnabled(this)) {
			// 注册广播接收器
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("Intent.SERVICE_LOCATION_UPDATE");
			locationUpdateReceiver = new LocationUpdateReceiver();
			// 注册位置更新广播
			registerReceiver(locationUpdateReceiver, intentFilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);

			Intent intent = new Intent("com.telmefen.service.locationService");
			Bundle bundle = new Bundle();
			bundle.putInt("category", Constants.LOCATION_SERVICE_START);
			intent.putExtras(bundle);
			intent.setPackage(getPackageName());
			startService(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// The receiver may already have unregistered itself after its first update, and
		// unregistering twice throws, so the exception is ignored.
		try {
			if (locationUpdateReceiver != null) {
				unregisterReceiver(locationUpdateReceiver);
			}
		} catch (Exception e) {
		}
		LocationService.closeAlertDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Clears the markers, destroys the map view and drops view references so the destroyed
		// activity holds nothing.
		super.onDestroy();
		
		if (aMap != null) {
			aMap.clear();
		}
		aMap = null;
		if (mapView != null) {
			mapView.onDestroy();
			mapView.removeAllViews();
		}
		mapView = null;
		if (layMap != null) {
			layMap.destroyDrawingCache();

		}
		layMap = null;
		title = null;
		tTitle = null;
		tDistance = null;
		tServer = null;
		tPhone = null;
		logos = null;
		btnNavigation = null;
		locationUpdateReceiver = null;
		System.gc();
	}
	
	class LocationUpdateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// calculateLineDistance returns metres, shown in km: 12345.6 m gives "12.35 km" with
			// df, and 150000 m gives "150 km" with df2.
			if (intent.getAction().equals("Intent.SERVICE_LOCATION_UPDATE")) {
				geoLat = LocationService.currentLatitude;
				geoLng = LocationService.currentLongitude;
				if(lat != 0 && lng != 0){
					tDistance.setVisibility(View.VISIBLE);
					float distance = AMapUtils.calculateLineDistance(
							new LatLng(geoLat, geoLng), new LatLng(lat, lng));
					if (distance / 1000 < 100) {
						tDistance.setText(df.format(distance / 1000) + " km");
					} else {
						tDistance.setText(df2.format(distance / 1000) + " km");
					}
					btnNavigation.setVisibility(View.VISIBLE);
				}
				// Only one update is used: the receiver unregisters, then sends a stop request;
				// onResume registers it again.
				try {
					if (locationUpdateReceiver != null) {
						unregisterReceiver(locationUpdateReceiver);
					}
				} catch (Exception e) {

				}
				Intent intent2 = new Intent(
						"com.telmefen.service.locationService");
				Bundle bundle2 = new Bundle();
				bundle2.putInt("category", Constants.LOCATION_SERVICE_STOP);
				intent2.putExtras(bundle2);
				intent2.setPackage(getPackageName());
				startService(intent2);
			}
		}
	}

}
