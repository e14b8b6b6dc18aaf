package com.telmefen.android.utils;

import com.amap.api.maps2d.model.LatLng;

/**
 * 地图标注数据（聚合点的tag）。label 为笔记内容或地点名称，目前无人读取，不保存。
 */
public class MarkerData {

	private final LatLng latLng;

	public MarkerData(LatLng latLng, String label) {
		this.latLng = latLng;
	}

	public LatLng getLatLng() {
		return latLng;
	}
}
