/* Stand-in for the AMap search SDK's PoiResult (com.amap.api.services.poisearch): one page of places and its query. */
package com.amap.api.services.poisearch;

import java.util.ArrayList;

import com.amap.api.services.core.PoiItem;

public class PoiResult {
	private final PoiSearch.Query query;
	private final ArrayList<PoiItem> pois;

	PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
		this.query = query;
		this.pois = pois;
	}

	public ArrayList<PoiItem> getPois() {
		return pois;
	}

	/** The same Query instance that was searched. */
	public PoiSearch.Query getQuery() {
		return query;
	}
}
