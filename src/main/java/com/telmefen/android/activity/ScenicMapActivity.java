/*
 * Shows one scenic spot on an AMap 2D map and, once the device location is known, offers a button
 * that routes from there to the spot. The spot's coordinates and title come from intent extras. A
 * single marker is placed there with a camera zoom of 12, and its info window opens after a 200 ms
 * delay; the window is drawn from one inflated view that render reuses. Each onResume registers a
 * receiver and starts the location service. The first update copies the current coordinates into
 * geoLat and geoLng, reveals the route button, and then unregisters the receiver and stops the
 * service.
 */
package com.telmefen.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.Utils;

/**
 * 景点地图
 */
public class ScenicMapActivity extends FragmentActivity implements View.OnClickListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {

	private MapView mapView;
	private AMap aMap;
	/**
	 * lat and lng are the spot and default to 0 when the extras are missing; geoLat and geoLng are
	 * the device position and stay 0 until the first location update arrives.
	 */
	private double geoLat, geoLng, lat, lng;
	private View mWindow;
	/**
	 * A new receiver is made on every onResume; the field holds only the latest one.
	 */
	private LocationUpdateReceiver locationUpdateReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenic_map);
		
		String title = getIntent().getStringExtra("title");
		((TextView)findViewById(R.id.title)).setText(title);
		lat = getIntent().getDoubleExtra("lat", 0);
		lng = getIntent().getDoubleExtra("lng", 0);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		if(mapView==null || aMap==null){
			mWindow = getLayoutInflater().inflate(R.layout.map_window2, null);
			mapView = (MapView) findViewById(R.id.map);
			// MapView is given each lifecycle call in turn: this one here, and onResume, onPause,
			// onSaveInstanceState and onDestroy below.
			mapView.onCreate(savedInstanceState);
			aMap = mapView.getMap();
			aMap.getUiSettings().setZoomControlsEnabled(false);

			final MarkerOptions marker = new MarkerOptions();
			marker.position(new LatLng(lat, lng)).title(title).snippet(title).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon7));
			final Marker mMarker = aMap.addMarker(marker);
			mMarker.setObject(marker);
			
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 12f));
			aMap.setOnMarkerClickListener(this);
			aMap.setOnInfoWindowClickListener(this);
			aMap.setInfoWindowAdapter(this);
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mMarker.showInfoWindow();
				}
			}, 200);
		}
		
		routeSearchImagebtn = (Button) findViewById(R.id.btn_hot_search);
		routeSearchImagebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses whatever geoLat and geoLng hold at tap time, which is 0 before any location
				// update.
				new Utils().geo(ScenicMapActivity.this, geoLat, geoLng, lat, lng);
			}
		});
		
		MobclickAgent.onEvent(this, "E040");
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_back){
			finish();
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false leaves the click unconsumed, so the map's default marker handling still
		// runs.
		return false;
	}

	@Override
	public View getInfoContents(Marker marker) {
		render(marker, mWindow);
		return mWindow;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		render(marker, mWindow);
		return mWindow;
	}

	public void render(Marker marker, View view) {
		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.tv_title));
		if (title != null) {
			titleUi.setText(title);
		} else {
			// A marker without a title clears text left over from an earlier render of the shared
			// view.
			titleUi.setText("");
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// After one click on the info window, all map listeners and the adapter are removed, so
		// later marker and window clicks are no longer handled here.
		releaseListener();
	}
	
	private void releaseListener(){
		aMap.setOnMapClickListener(null);
		aMap.setOnMarkerClickListener(null);
		aMap.setOnInfoWindowClickListener(null);
		aMap.setInfoWindowAdapter(null);
	}

	private Button routeSearchImagebtn;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mapView.onResume();
		
		// Location is requested only when a provider is on; otherwise geoLat and geoLng keep their
		// previous values.
		if(LocationService.isProviderEnabled(this)){
			IntentFilter filter = new IntentFilter();
			filter.addAction("Intent.SCENIC_MAP_LOCATION_UPDATE");
	        locationUpdateReceiver = new LocationUpdateReceiver();
	        // Only senders that hold INTERNAL_BROADCAST_PERMISSION can deliver to this receiver.
	        registerReceiver(locationUpdateReceiver, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
			
			// category 1 starts location updates
			Intent intent1 = new Intent("com.telmefen.service.locationService");
			Bundle bundle = new Bundle();
			bundle.putInt("category", Constants.LOCATION_SERVICE_START);
			intent1.putExtras(bundle);
			intent1.setPackage(getPackageName());
			startService(intent1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mapView.onPause();
		
		// The receiver may already have unregistered itself after its first update, in which case
		// unregisterReceiver throws; the empty catch absorbs that.
		try{
			if(locationUpdateReceiver != null){unregisterReceiver(locationUpdateReceiver);}
		}catch(Exception e){}
		
		LocationService.closeAlertDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(aMap != null){
			aMap.clear();
		}
		aMap = null;
		if(mapView != null){
			mapView.onDestroy();
			mapView.removeAllViews();
		}
		mapView = null;
		if(mWindow != null){
			mWindow.destroyDrawingCache();
		}
		mWindow = null;
		System.gc();
	}
	
	class LocationUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("Intent.SCENIC_MAP_LOCATION_UPDATE")){
				geoLat = LocationService.currentLatitude;
				geoLng = LocationService.currentLongitude;
				// Only the first update per resume is used, because the receiver removes itself
				// and stops the service right after.
				routeSearchImagebtn.setVisibility(View.VISIBLE);
				
				try{
					if(locationUpdateReceiver != null){unregisterReceiver(locationUpdateReceiver);}
				}catch(Exception e){}
				
				// category 2 stops location updates
				Intent intent1 = new Intent("com.telmefen.service.locationService");
				Bundle bundle = new Bundle();
				bundle.putInt("category", Constants.LOCATION_SERVICE_STOP);
				intent1.putExtras(bundle);
				intent1.setPackage(getPackageName());
				startService(intent1);
			}
		}
	}
	

}
