/*
 * Stand-in for the AMap POI search service (com.amap.api.services.poisearch), which can't be had here. It searches
 * the stand-in's data (core.PoiData) within the bound, nearest first, page by page (pages from 1), and answers
 * with result code 0 on the main looper. The data has no categories; the bound sets the place.
 */
package com.amap.api.services.poisearch;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

public class PoiSearch {
	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		List<PoiItem> found = PoiData.near(bound.centre.getLatitude(), bound.centre.getLongitude(), bound.radius,
				query.keyword);
		int page = Math.max(query.pageNum, 1);
		int from = Math.min((page - 1) * query.pageSize, found.size());
		final PoiResult result = new PoiResult(query, new ArrayList<PoiItem>(found.subList(from,
				Math.min(from + query.pageSize, found.size()))));
		final OnPoiSearchListener l = listener;
		// The stub searches on the calling thread and posts only the callback, while the SDK
		// searches off the calling thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onPoiSearched(result, 0);
			}
		});
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		private final String keyword;
		private int pageSize = 20;
		private int pageNum = 1;

		/** category and city are not used: the data has no categories and the bound sets the place. */
		public Query(String keyword, String category, String city) {
			this.keyword = keyword;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		/** Pages count from 1; a lower number means page 1. */
		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		/** The data has no discounts. */
		public void setLimitDiscount(boolean limit) {
		}

		/** The data has no group deals. */
		public void setLimitGroupbuy(boolean limit) {
		}
	}

	public static class SearchBound {
		private final LatLonPoint centre;
		private final int radius;

		/** Results always come nearest first. */
		public SearchBound(LatLonPoint centre, int radiusInMeters, boolean sortByDistance) {
			this.centre = centre;
			this.radius = radiusInMeters;
		}
	}
}
