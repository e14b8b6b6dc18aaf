/* Stand-in for the AMap search SDK's RegeocodeQuery (com.amap.api.services.geocoder). */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	private final LatLonPoint point;

	/** radius and latLonType are not used: the answer is the province and city of the nearest place. */
	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
