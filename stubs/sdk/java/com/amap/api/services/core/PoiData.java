/*
 * Stand-in data for the AMap search service (com.amap.api.services), which can't be had here: the places of
 * amap/pois.tsv (title, snippet, lat, lng, province, city, city code), searched by distance.
 */
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.location.Location;

/**
 * Places come from the bundled amap/pois.tsv, read once and cached, then filtered by distance and
 * title and sorted here, where AMap's own search asks its online service.
 */
public class PoiData {
	private static List<PoiItem> pois;

	private static synchronized List<PoiItem> all() {
		if (pois == null) {
			List<PoiItem> list = new ArrayList<PoiItem>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						PoiData.class.getResourceAsStream("/amap/pois.tsv"), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						String[] f = line.split("\t", -1);
						if (line.startsWith("#") || f.length < 7) {
							continue;
						}
						PoiItem poi = new PoiItem("B" + (1000 + list.size()), new LatLonPoint(Double.parseDouble(f[2]),
								Double.parseDouble(f[3])), f[0], f[1]);
						poi.provinceName = f[4];
						poi.cityName = f[5];
						poi.cityCode = f[6];
						list.add(poi);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("amap/pois.tsv unreadable", e);
			}
			pois = list;
		}
		return pois;
	}

	public static float distance(PoiItem poi, double lat, double lng) {
		float[] result = new float[1];
		Location.distanceBetween(lat, lng, poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude(), result);
		return result[0];
	}

	/** The places within radius metres of the point whose title holds keyword, nearest first. */
	public static List<PoiItem> near(final double lat, final double lng, int radius, String keyword) {
		List<PoiItem> found = new ArrayList<PoiItem>();
		for (PoiItem poi : all()) {
			if (distance(poi, lat, lng) <= radius && poi.getTitle().contains(keyword)) {
				found.add(poi);
			}
		}
		Collections.sort(found, new Comparator<PoiItem>() {
			public int compare(PoiItem a, PoiItem b) {
				return Float.compare(distance(a, lat, lng), distance(b, lat, lng));
			}
		});
		return found;
	}

	public static PoiItem nearest(double lat, double lng) {
		List<PoiItem> found = near(lat, lng, Integer.MAX_VALUE, "");
		return found.isEmpty() ? null : found.get(0);
	}
}
