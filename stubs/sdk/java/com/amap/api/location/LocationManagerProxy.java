/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which can't be had here. It hands requests on
 * to Android's LocationManager (GPS provider, same minimum time and distance, main looper) and passes each
 * fix on as an AMapLocation.
 */
package com.amap.api.location;

import java.util.HashMap;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationManagerProxy {
	private final LocationManager manager;
	private final HashMap<AMapLocationListener, LocationListener> requests = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** Fixes always come from the GPS provider here. */
	public void setGpsEnable(boolean enable) {
	}

	/** provider: the AMap provider name ("lbs"); the GPS provider serves it. */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener gps = new LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		requests.put(listener, gps);
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gps, Looper.getMainLooper());
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener gps = requests.remove(listener);
		if (gps != null) {
			manager.removeUpdates(gps);
		}
	}

	public void destory() {
		for (LocationListener gps : requests.values()) {
			manager.removeUpdates(gps);
		}
		requests.clear();
	}
}
