/* Stand-in for the AMap search SDK's RegeocodeAddress (com.amap.api.services.geocoder). */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private final String province;
	private final String city;
	private final String formatAddress;

	RegeocodeAddress(String province, String city, String formatAddress) {
		this.province = province;
		this.city = city;
		this.formatAddress = formatAddress;
	}

	/** e.g. "四川省"; empty for a municipality. */
	public String getProvince() {
		return province;
	}

	/** e.g. "成都市" */
	public String getCity() {
		return city;
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
