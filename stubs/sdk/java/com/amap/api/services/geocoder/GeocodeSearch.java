/*
 * Stand-in for the AMap geocoding service (com.amap.api.services.geocoder), which can't be had here. Reverse
 * geocoding answers the province and city of the nearest place in the stand-in's data (core.PoiData), with
 * result code 0 on the main looper.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		LatLonPoint point = query.getPoint();
		PoiItem poi = PoiData.nearest(point.getLatitude(), point.getLongitude());
		final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(poi.getProvinceName(),
				poi.getCityName(), poi.getProvinceName() + poi.getCityName() + poi.getSnippet()));
		final OnGeocodeSearchListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onRegeocodeSearched(result, 0);
			}
		});
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
