/*
 * Shows one traffic event's details and marks its position on a 2D AMap map. The event comes
 * either as a serialized map in the launching intent or, when that is absent, from the server by
 * eventId on a background task. Both paths end in showView, which fills the text, the share button
 * and the marker. The MapView is forwarded each lifecycle call it needs, and the map container can
 * be toggled between its layout height and full height.
 */
package com.telmefen.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.telmefen.android.R;
import com.telmefen.android.share.ShareListener;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.Utils;

import java.util.Map;

public class EventActivity extends FragmentActivity implements View.OnClickListener {

	private AMap aMap;
	private MapView mapView;
	private RelativeLayout layMap;
	/**
	 * Saved layout height of the map container while it is expanded; 0 means it is at its normal
	 * height.
	 */
	private int height;
	private TextView tTitle;
	private TextView tSections;
	private TextView tTip;
	private TextView tSources;
	private TextView tPubtime;
	private Button btnShare;
	private ProgressBar loadProgress;
	private String trafficTip;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.event);
		tTitle = (TextView) findViewById(R.id.event_title);
		Map<String, Object> map = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			map = (Map<String, Object>) bundle.getSerializable("map");
		}
		String name = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(name)) {
			tTitle.setText(name);
		}

		if (mapView == null || aMap == null) {
			mapView = (MapView) findViewById(R.id.map);
			// The MapView must receive the saved state here and the lifecycle calls below for the
			// map to work; its zoom buttons are hidden.
			mapView.onCreate(savedInstanceState);
			aMap = mapView.getMap();
			aMap.getUiSettings().setZoomControlsEnabled(false);
		}
		layMap = (RelativeLayout) findViewById(R.id.layout_center);
		findViewById(R.id.btn_change).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		btnShare = (Button) findViewById(R.id.btn_share);
		tSections = (TextView) findViewById(R.id.event_sections);
		tTip = (TextView) findViewById(R.id.event_content);
		tSources = (TextView) findViewById(R.id.event_from);
		tPubtime = (TextView) findViewById(R.id.event_time);
		loadProgress = (ProgressBar) findViewById(R.id.load_progress);

		if (map != null) {
			showView(map);
		} else {
			// Without network no request is made, and the progress bar stays on screen.
			final int id = getIntent().getIntExtra("eventId", 0);
			Utils utils = new Utils();
			if (utils.hasNetWork(this)) {
				new AsyncTask<Object, Void, Map<String, Object>>() {
					protected Map<String, Object> doInBackground(Object... params) {
						return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/messageDetail?id=" + id);
					}

					@Override
					protected void onPostExecute(Map<String, Object> result) {
						// the activity may already be destroyed when the request returns
						if (loadProgress != null) {
							showView(result);
						}
						super.onPostExecute(result);
					}
				}.execute();
			}
		}

	}

	/**
	 * Called with null when the request fails; then only the progress bar is hidden and the detail
	 * block is not made visible.
	 */
	private void showView(Map<String, Object> result) {
		loadProgress.setVisibility(View.GONE);
		if (result != null) {
			((View) tSections.getParent()).setVisibility(View.VISIBLE);
			trafficTip = (String) result.get("trafficTip");
			tTip.setText(trafficTip);
			String title = (String) result.get("title");
			// The fallback title is used only for the marker; the screen title comes from the
			// intent.
			if (TextUtils.isEmpty(title)) {
				title = (String) result.get("exceptionReason");
			}
			tSections.setText((String) result.get("sections"));
			tSources.setText((String) result.get("source"));
			tPubtime.setText((String) result.get("pubTime"));
			btnShare.setOnClickListener(new ShareListener(this, false, true, trafficTip));
			btnShare.setVisibility(View.VISIBLE);

			double lat = Commons.getMapDouble(result, "lat");
			double lng = Commons.getMapDouble(result, "lng");
			// A marker is placed only when the latitude is nonzero; the map gets type 8 before the
			// icon is chosen from it, and it is attached to the marker as its object.
			if (lat != 0) {
				result.put("type", 8);
				MarkerOptions marker = new MarkerOptions();
				marker.position(new LatLng(lat, lng)).title(title).snippet(title)
						.icon(BitmapDescriptorFactory.fromResource(new Utils().getMapImageId(EventActivity.this, result, 0)));
				aMap.addMarker(marker).setObject(result);

				// Centers the camera on the marker at zoom level 15.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15f));
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_change) {
			ViewGroup.LayoutParams params = layMap.getLayoutParams();
			// Toggle example: a 300px container has 300 stored and is set to MATCH_PARENT, and the
			// next click restores 300 and clears the saved value.
			if (height == 0) {
				height = params.height;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				params.height = height;
				height = 0;
			}
			layMap.setLayoutParams(params);
		} else if (id == R.id.btn_back) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The map is cleared and destroyed here; nulling loadProgress makes a late fetch result
		// skip showView.
		if (aMap != null) {
			aMap.clear();
		}
		aMap = null;
		if (mapView != null) {
			mapView.onDestroy();
			mapView.removeAllViews();
		}
		mapView = null;
		layMap = null;
		tTitle = null;
		tTip = null;
		tSections = null;
		tSources = null;
		tPubtime = null;
		btnShare = null;
		loadProgress = null;
		trafficTip = null;
		System.gc();
	}

}
