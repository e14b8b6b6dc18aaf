package com.telmefen.android.clusterkraf;

import java.util.ArrayList;

import android.graphics.Point;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;

/**
 * 屏幕上相互靠近的若干点，以第一个点的位置显示为一个标记
 */
public class ClusterPoint {

	private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
	private final Point screenPosition;

	ClusterPoint(InputPoint first, Point screenPosition) {
		points.add(first);
		this.screenPosition = screenPosition;
	}

	boolean isNear(Point point, int pixelDistance) {
		return Math.hypot(point.x - screenPosition.x, point.y - screenPosition.y) <= pixelDistance;
	}

	void add(InputPoint point) {
		points.add(point);
	}

	public int size() {
		return points.size();
	}

	public InputPoint getPointAtOffset(int index) {
		return points.get(index);
	}

	LatLng getMapPosition() {
		return points.get(0).getMapPosition();
	}

	LatLngBounds getBounds() {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (InputPoint point : points) {
			builder.include(point.getMapPosition());
		}
		return builder.build();
	}
}
