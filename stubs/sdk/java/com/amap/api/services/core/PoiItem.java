/* Stand-in for the AMap search SDK's PoiItem (com.amap.api.services.core): a place; province, city and city code come from the stand-in's data. */
package com.amap.api.services.core;

public class PoiItem {
	private final String poiId;
	private final LatLonPoint point;
	private final String title;
	private final String snippet;
	String provinceName;
	String cityName;
	String cityCode;

	public PoiItem(String poiId, LatLonPoint point, String title, String snippet) {
		this.poiId = poiId;
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public String getPoiId() {
		return poiId;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Empty for a municipality (its name is the city), e.g. "四川省". */
	public String getProvinceName() {
		return provinceName;
	}

	/** e.g. "成都市" */
	public String getCityName() {
		return cityName;
	}

	/** The telephone area code, e.g. "028". */
	public String getCityCode() {
		return cityCode;
	}
}
