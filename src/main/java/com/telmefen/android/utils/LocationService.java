/*
 * Runs as a background service that gets location fixes through the AMap location proxy. It shares
 * them with the rest of the app through static fields, saved preferences and broadcast intents.
 * Callers start it with an integer "category" extra that selects init, start or stop. Start either
 * replays a recent fix or requests network updates, which arrive in onLocationChanged. There,
 * accepted fixes update the statics, are saved through UserDefaults and, during an active travel,
 * can become travel points. The service also acts as a map LocationSource, forwarding every raw
 * fix to the listener set in activate.
 */
package com.telmefen.android.utils;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.model.LatLng;
import com.telmefen.android.R;

public class LocationService extends Service implements LocationSource, AMapLocationListener {

	/**
	 * Wall-clock millis of the last accepted fix. The value 0 means there is none, which forces
	 * the next start to request fresh updates.
	 */
	public static long LAST_UPDATE_TIME = 0;
	public static double currentLatitude;
	public static double currentLongitude;
	public static String currentCity;

	/**
	 * Set outside this class. When true, the replay path and every accepted fix also send
	 * "Intent.LOCATION_UPDATE", and a fix overwrites the current coordinates before the comparison
	 * below.
	 */
	public static Boolean MAP_INIT = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A missing intent, missing extras or a category matching none of the three constants does
		// nothing.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int category = bundle.getInt("category");
				switch (category) {

				case Constants.LOCATION_SERVICE_INIT:
					this.locationServiceInit();
					break;

				case Constants.LOCATION_SERVICE_START:
					this.locationServiceStart();
					break;

				case Constants.LOCATION_SERVICE_STOP:
					this.locationServiceStop();
					break;

				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the listener and proxy after destory() means a later start builds them again
		// from scratch.
		this.locationChangedListener = null;
		if (this.locationManagerProxy != null) {
			this.locationManagerProxy.destory();
		}
		this.locationManagerProxy = null;
		this.locationManager = null;
		this.stopSelf();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private LocationManagerProxy locationManagerProxy;
	private LocationSource.OnLocationChangedListener locationChangedListener;

	/**
	 * Static so that isProviderEnabled can fill it before any service instance exists; init, start
	 * and stop share the same reference.
	 */
	private static LocationManager locationManager;

	public static void closeAlertDialog() {
		if (LocationService.ALERT_DIALOG != null) {
			LocationService.ALERT_DIALOG.dismiss();
		}
	}

	private static AlertDialog ALERT_DIALOG;

	/**
	 * Checks only the "gps" provider. When it is off, it shows at most one prompt at a time, and
	 * the static reference lets closeAlertDialog dismiss that prompt from elsewhere. The context
	 * must be able to show a dialog and start the settings activity.
	 */
	public static boolean isProviderEnabled(final Context context) {

		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		final boolean gpsEnabled = locationManager.isProviderEnabled("gps");
		if (!gpsEnabled) {
			if (ALERT_DIALOG == null || !ALERT_DIALOG.isShowing()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setMessage(R.string.gps_enable_false).setCancelable(false).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ALERT_DIALOG = alertDialogBuilder.create();
				ALERT_DIALOG.show();
			}
		}
		return gpsEnabled;
	}

	public void locationServiceInit() {
		if (locationManager == null) {
			locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
		if (this.locationManagerProxy == null) {
			this.locationManagerProxy = LocationManagerProxy.getInstance(this);
			// Resetting the timestamp makes the first start after init request new updates instead
			// of replaying an old fix.
			this.locationManagerProxy.setGpsEnable(true);
			LAST_UPDATE_TIME = 0;
		}
	}

	public void locationServiceStart() {
		if (locationManager == null || this.locationManagerProxy == null) {
			locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			this.locationManagerProxy = LocationManagerProxy.getInstance(this);
			this.locationManagerProxy.setGpsEnable(true);
			LAST_UPDATE_TIME = 0;
		}

		// reuse a fix younger than 10 s instead of requesting a new one
		long elapsed = System.currentTimeMillis() - LAST_UPDATE_TIME;
		// Replay needs setting slot 3 to be 0, both coordinates above zero (so the initial 0,0
		// never counts) and a fix at most 10000 ms old. For example, a fix from 4000 ms ago is
		// rebroadcast without touching the proxy.
		if (UserDefaults.getTravelSetting(this.getApplicationContext())[3] == 0 && LocationService.currentLatitude > 0 && LocationService.currentLongitude > 0 && elapsed <= 10000) {
			if (MAP_INIT) {
				this.getApplicationContext().sendBroadcast(new Intent("Intent.LOCATION_UPDATE"), null);
			}
			this.sendBroadcast();
		} else {
			// Removing first stops repeated starts from stacking registrations. The new request
			// asks for updates at most every 10000 ms or 50 m of movement.
			this.locationManagerProxy.removeUpdates(this);
			this.locationManagerProxy.requestLocationUpdates("lbs", 10000, 50, this);
		}
	}

	public void locationServiceStop() {
		// The stop branch below runs only when slot 3 is nonzero; with slot 3 at 0, updates keep
		// running after a stop request.
		boolean locationKeepEnabled = UserDefaults.getTravelSetting(this.getApplicationContext())[3] == 0 ? true : false;
		if (!locationKeepEnabled) {
			LAST_UPDATE_TIME = 0;
			// Saves the last coordinates before the proxy is dropped, so they outlive the stop.
			UserDefaults.setLocation(this.getApplicationContext(), LocationService.currentLatitude, LocationService.currentLongitude);
			if (locationManager != null && this.locationManagerProxy != null) {
				this.locationManagerProxy.removeUpdates(this);
				this.locationChangedListener = null;
				this.locationManagerProxy = null;
				this.locationManager = null;
			}
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (this.locationChangedListener != null) {
			this.locationChangedListener.onLocationChanged(aMapLocation);
		}
		Double geoLat = aMapLocation.getLatitude();
		Double geoLng = aMapLocation.getLongitude();
		// A fix is used only when its reported accuracy is under 100 m. For example, a 120 m fix
		// is ignored here, although the map listener above has already received it.
		if (geoLat != null && geoLng != null && aMapLocation.hasAccuracy() && !(aMapLocation.getAccuracy() >= 100)) {
			double lat = geoLat;
			double lng = geoLng;
			// the last fix, for the comparison and distance below (the map's first fix overwrites the current one)
			double lastLat = LocationService.currentLatitude;
			double lastLng = LocationService.currentLongitude;
			if (MAP_INIT) {
				LocationService.currentLatitude = lat;
				LocationService.currentLongitude = lng;
				this.getApplicationContext().sendBroadcast(new Intent("Intent.LOCATION_UPDATE"), null);
			}
			int[] config = UserDefaults.getTravelSetting(this.getApplicationContext());
			LAST_UPDATE_TIME = System.currentTimeMillis();
			// With slot 3 at 0, an unchanged position only repeats the fan-out broadcasts.
			// Otherwise the distance is measured from the previous coordinates before they are
			// replaced.
			if (config[3] == 0 && lat == lastLat && lng == lastLng) {
				this.sendBroadcast();
			} else {
				double distance = AMapUtils.calculateLineDistance(new LatLng(lastLat, lastLng), new LatLng(lat, lng));
				LocationService.currentLatitude = lat;
				LocationService.currentLongitude = lng;
				LocationService.currentCity = aMapLocation.getCity();
				UserDefaults.setLocation(this.getApplicationContext(), lat, lng);
				this.getApplicationContext().sendBroadcast(new Intent("Intent.LOCATION_UPDATE"), null);
				this.sendBroadcast();
				// record a travel point only after moving more than 50 m
				if (config[3] == 0 && !(distance <= 50)) {
					int tid = UserDefaults.getCurrentTravel(this.getApplicationContext());
					// A travel id of 0 or less means no travel is running, so no point is stored.
					if (tid > 0) {
						DBUtils.insertTravelPoint(tid, lat, lng, Commons.getTime(), 1);
						this.getApplicationContext().sendBroadcast(new Intent("Intent.LOCATION_USER_LINE_UPDATE"), null);
					}
				}
			}
		}
	}

	/**
	 * Sends one position change to seven separate actions, none of which requires a receiver
	 * permission. The intents carry no extras, so receivers have to read the position from the
	 * static fields or the saved preferences.
	 */
	public void sendBroadcast() {
		this.getApplicationContext().sendBroadcast(new Intent("Intent.POST_NOTE_LOCATION_UPDATE"), null);
		this.getApplicationContext().sendBroadcast(new Intent("Intent.SEARCH_LOCATION_UPDATE"), null);
		this.getApplicationContext().sendBroadcast(new Intent("Intent.SERVICE_LOCATION_UPDATE"), null);
		this.getApplicationContext().sendBroadcast(new Intent("Intent.SCENIC_MAP_LOCATION_UPDATE"), null);
		this.getApplicationContext().sendBroadcast(new Intent("Intent.SCENIC_DETAIL_LOCATION_UPDATE"), null);
		this.getApplicationContext().sendBroadcast(new Intent("Intent.ADDRESS_LIST_LOCATION_UPDATE"), null);
		this.getApplicationContext().sendBroadcast(new Intent("Intent.AREA_LIST_LOCATION_UPDATE"), null);
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
		this.locationChangedListener = onLocationChangedListener;
	}

	@Override
	public void deactivate() {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(Location location) {

	}
}
