/* Stand-in for the AMap location SDK's AMapLocation (com.amap.api.location): a fix plus the city of the nearest POI in the search stand-in's data. */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

public class AMapLocation extends Location {
	private String city;

	public AMapLocation(Location location) {
		super(location);
		PoiItem nearest = PoiData.nearest(getLatitude(), getLongitude());
		city = nearest == null ? null : nearest.getCityName();
	}

	public String getCity() {
		return city;
	}
}
