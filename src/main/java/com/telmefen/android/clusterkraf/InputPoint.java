package com.telmefen.android.clusterkraf;

import java.util.Map;

import com.amap.api.maps2d.model.LatLng;

/**
 * 要聚合显示在地图上的一个点，map 为该点的数据（游记或周边地点）
 */
public class InputPoint {

	private final LatLng mapPosition;
	private final Map<String, Object> map;

	public InputPoint(LatLng mapPosition, Object tag, Map<String, Object> map) {
		this.mapPosition = mapPosition;
		this.map = map;
	}

	public LatLng getMapPosition() {
		return mapPosition;
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
