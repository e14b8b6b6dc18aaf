/*
 * Shows one travel note's route and the places where its notes were written, on an AMap map. The
 * network fetch starts only once onMapLoaded fires. A first AsyncTask fetches the travel detail as
 * a map, and its route list and note list go to a second AsyncTask, which turns them into polyline
 * points and InputPoint markers. Back on the UI thread, drawLine adds the line, sets up clustering
 * for the notes and moves the camera. The points, inputPoints and appMsg fields are shared by
 * these steps. onDestroy sets aMap to null, and that makes pending task results return without
 * drawing.
 */
package com.telmefen.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.clusterkraf.Clusterkraf;
import com.telmefen.android.clusterkraf.InputPoint;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.MarkerData;
import com.telmefen.android.utils.ToastedMarkerOptionsChooser;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TravelDetailMapActivity extends FragmentActivity implements View.OnClickListener, AMap.OnMapLoadedListener{

	private AMap aMap;
	private MapView mapView;
	
	private String title;
	private AppMsg appMsg;
	private Polyline pline;
	private PolylineOptions points;
	private BitmapDescriptor mapIcon;
	private View mWindow;
	private Clusterkraf clusterkraf;
	private Options options;
	private ArrayList<InputPoint> inputPoints;
	private int travelId;
	private int userId;
	
	/**
	 * Tuning values copied into the clustering options by applyDemoOptionsToClusterkrafOptions.
	 * transitionInterpolator holds a class name that is created by reflection, and
	 * dipDistanceToJoinCluster is in dp and is converted to pixels before use.
	 */
	class Options implements Serializable {
		int pointCount = 20;
		int transitionDuration = 500;
		String transitionInterpolator = LinearInterpolator.class.getCanonicalName();
		int dipDistanceToJoinCluster = 20;
		int zoomToBoundsAnimationDuration = 500;
		int showInfoWindowAnimationDuration = 500;
		double expandBoundsFactor = 0.5;
		com.telmefen.android.clusterkraf.Options.SinglePointClickBehavior singlePointClickBehavior = com.telmefen.android.clusterkraf.Options.SinglePointClickBehavior.SHOW_INFO_WINDOW;
		com.telmefen.android.clusterkraf.Options.ClusterClickBehavior clusterClickBehavior = com.telmefen.android.clusterkraf.Options.ClusterClickBehavior.ZOOM_TO_BOUNDS;
		com.telmefen.android.clusterkraf.Options.ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = com.telmefen.android.clusterkraf.Options.ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onEvent(this, "E005");
		
		setContentView(R.layout.scenic_map);
		
		// Created once per onCreate and then filled on a background thread in drawHttpLine;
		// drawLine later reads it on the UI thread.
		points = new PolylineOptions();
		
        // 获取初始信息
        title = getIntent().getStringExtra("title");
        ((TextView)findViewById(R.id.title)).setText(title);
        
    	findViewById(R.id.btn_back).setOnClickListener(this);
    	
    	// Defaults to 0 when the intent has no travelId extra; the value goes into the request URL
    	// unchanged.
    	travelId = getIntent().getIntExtra("travelId", 0);
    	userId = UserDefaults.getUser(this);
		
		//实例化AMap对象
        if (aMap == null) {
        	
        	// Inflated with no parent; the view is passed to Clusterkraf when the clusterer is
        	// built in initClusterkraf.
        	mWindow = getLayoutInflater().inflate(R.layout.map_window, null);
        	
        	mapView = (MapView) findViewById(R.id.map);
    		// The MapView must get the activity's lifecycle calls forwarded to it, starting with
    		// this one before its map is fetched; onResume, onPause, onSaveInstanceState and
    		// onDestroy forward the rest.
    		mapView.onCreate(savedInstanceState);
        	
            aMap = mapView.getMap();

            aMap.getUiSettings().setZoomGesturesEnabled(true);
            aMap.getUiSettings().setScrollGesturesEnabled(true);
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            
            // Loading is deferred to onMapLoaded, so the route is fetched and the camera fitted
            // only after the map has loaded.
            aMap.setOnMapLoadedListener(this);
            
        }
        
        if (options == null)
        	options = new Options();
	}

	@Override
	public void onMapLoaded() {
		
		loadTravelLine();
		
	}
	
	/**
	 * 加载旅游笔记经过的线路
	 */
	private void loadTravelLine() {
		
		// Cancels a message that is still showing, so a new message does not stack on top of the
		// old one.
		if (appMsg != null && appMsg.isShowing())
			appMsg.cancel();
		
		// With no network an error shows for 20000 ms and nothing is fetched or drawn.
		if(!new Utils().hasNetWork(this)) {
			
			appMsg = new AppMsg(this).makeText(this, R.string.tip_server_error);
			appMsg.setDuration(20000);
			appMsg.show();
			return;
			
		}
		
		appMsg = new AppMsg(this).makeText(this, R.string.loading_travel);
		appMsg.setDuration(20000);
		appMsg.show();
		
		AsyncTask<Object,Void,Map<String,Object>> loadHttpTask = new AsyncTask<Object,Void,Map<String,Object>>() {
			
			@Override
			protected Map<String, Object> doInBackground(Object... arg0) {
				
				// With travelId 12 and userId 3 the request path is
				// /v1/travelDetail?travelId=12&userId=3 on Constants.DOMAIN. A null result is
				// handled in onPostExecute.
				Map<String, Object> item = new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/travelDetail?travelId=" + travelId + "&userId=" + userId);
				return item;
			}
			
			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(Map<String, Object> items) {
				// aMap is null once onDestroy has run, so a late result is dropped.
				if (aMap == null)
					return;
				appMsg.cancel();
				appMsg.cancel();
				
				// Only a status value equal to the string "success" continues. A null map or any
				// other status shows the error for 3000 ms.
				if (items == null || !"success".equals(items.get("status"))) {
					appMsg = new AppMsg(TravelDetailMapActivity.this).makeText(TravelDetailMapActivity.this, R.string.tip_server_error);
					appMsg.setDuration(3000);
					appMsg.show();
					
					return;
				}

				// result2 holds the route and result3 holds the notes. A missing key becomes an
				// empty list, so drawHttpLine is always given two non-null lists.
				List<Map<String,Object>> travelLines = (List<Map<String,Object>>) items.get("result2");
				if (travelLines == null)
					travelLines = new ArrayList<Map<String,Object>>();
				
				List<Map<String,Object>> notes = (List<Map<String,Object>>) items.get("result3");
				if (notes == null)
					notes = new ArrayList<Map<String,Object>>();
				
				drawHttpLine(notes, travelLines);
				
				super.onPostExecute(items);
				
			}
		};
		
		loadHttpTask.execute();
		
	}
	
	/**
	 * 绘制服务器返回的定位信息
	 * @param notes
	 * @param travelLines
	 */
	private void drawHttpLine(final List<Map<String,Object>> notes, final List<Map<String, Object>> travelLines) {
		
		AsyncTask<Object,Void,PolylineOptions> loadHttpTask = new AsyncTask<Object,Void,PolylineOptions>() {
			
			@Override
			protected PolylineOptions doInBackground(Object... arg0) {

				double plat=0;
				double plng=0;

				if (inputPoints == null)
					inputPoints = new ArrayList<InputPoint>();
				
				// Each note whose lat and lng are both greater than zero becomes an InputPoint,
				// and a note with either value zero or negative is skipped. The note map itself
				// gets isUser and travelName added and is carried as the point's data.
				for (Map<String, Object> result : notes) {
					
					double lat = (Double) result.get("lat");
					double lng = (Double) result.get("lng");

					if (lat <= 0 || lng <= 0)
						continue;
					
					result.put("isUser", true);
					result.put("travelName", title);
					

					String content = (String) result.get("content");
					MarkerData markerData = new MarkerData(new LatLng(lat, lng), content);
					InputPoint point = new InputPoint(markerData.getLatLng(), markerData, result);
					inputPoints.add(point);
					
				}
				
				// Route entries are appended in list order, so the line follows the server's
				// order. An entry is skipped when it matches (plat, plng) or when either
				// coordinate is zero or negative.
				for (Map<String, Object> result : travelLines) {

					double lat = (Double) result.get("lat");
					double lng = (Double) result.get("lng");

					if (lat == plat && lng == plng) {
						continue;
					}
					
					if (lat <= 0 || lng <= 0) {
						continue;
					}

					LatLng latlng = new LatLng(lat,lng);
					points.add(latlng);
					
				}
				
				
				// Returns the shared points field, so any later run appends to the same options
				// object.
				return points;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(PolylineOptions points) {
				
				if (aMap == null)
					return;
				drawLine(points);

				super.onPostExecute(points);
				
			}
		};
		
		loadHttpTask.execute();
		
	}
	
	/**
	 * 绘制定位点和线路
	 * @param line
	 */
	private void drawLine(PolylineOptions line) {
		
		if (appMsg != null && appMsg.isShowing())
			appMsg.cancel();
		
		// A polyline needs at least two points. A route of one point, or of none, draws no line,
		// but markers and the camera are still handled.
		if (line != null && line.getPoints().size() > 1){
			line.color(Constants.MAP_LINE_COLOR).width(Constants.MAP_LINE_WIDTH);
			pline = aMap.addPolyline(line);
		}
		
		// Built only the first time. initClusterkraf leaves it null when there are no notes, so it
		// is tried again on the next drawLine.
		if (clusterkraf == null)
			initClusterkraf();
		
		// There are two separate bounds, and the route takes priority. With a 3-point route and 5
		// notes the camera fits only the 3 route points, with 5 px padding.
		LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
		LatLngBounds.Builder pointBoundsBuilder = LatLngBounds.builder();
		boolean linezoom = false;
		if (line != null && line.getPoints().size() > 1){
			linezoom = true;
			List<LatLng> linepoints = line.getPoints();
			for (LatLng point : linepoints) {
				boundsBuilder.include(point);
			}
		}
		
		boolean pointzoom = false;
		if (inputPoints != null && inputPoints.size() > 0) {
			pointzoom = true;
			for (InputPoint point : inputPoints) {
				pointBoundsBuilder.include(point.getMapPosition());
			}
		}
		
		try {
			if (linezoom) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 5));			
			} else if (pointzoom) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(pointBoundsBuilder.build(), 5));					
			} else {
				
				// With no route and no notes the camera centres on LocationService's current
				// coordinates at zoom level 5.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LocationService.currentLatitude, LocationService.currentLongitude), 5));
				
			}
			
		} catch (OutOfMemoryError e) {
			
			e.printStackTrace();
			
		}
		
	
	}
	
	@Override
	public void onClick(View v) {
		
		// Only the back button is handled, and it closes the activity.
		switch(v.getId()) {
			case R.id.btn_back :
				finish();
				break;
		}
		
	}

    @Override
    protected void onResume() {

        super.onResume();
        MobclickAgent.onResume(this);
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

	
	/**
	 * Initializes the {@link Clusterkraf} instance.
	 */
	private void initClusterkraf() {
		
		if (aMap == null)
			return;
		
		// With no usable notes the clusterer stays null.
		if (clusterkraf == null && inputPoints != null && inputPoints.size() > 0) {
			com.telmefen.android.clusterkraf.Options clusterkrafOptions = new com.telmefen.android.clusterkraf.Options();
			applyDemoOptionsToClusterkrafOptions(clusterkrafOptions);

			// Clusterkraf is given the map, the converted options, the note points and the
			// inflated window view.
			clusterkraf = new Clusterkraf(this, aMap, clusterkrafOptions, inputPoints, mWindow);
		}
	}

	/**
	 * <p>Applies the set demo options to the given {@link Clusterkraf} options.</p>
	 */
	private void applyDemoOptionsToClusterkrafOptions(final com.telmefen.android.clusterkraf.Options actualOptions) {
		actualOptions.setTransitionDuration(options.transitionDuration);
		Interpolator interpolator = null;
		// options.transitionInterpolator holds LinearInterpolator's canonical name, which is
		// created through its no-argument constructor. If any of the three caught exceptions
		// occurs, interpolator stays null and null is passed on.
		try {
			interpolator = (Interpolator) Class.forName(options.transitionInterpolator).newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		actualOptions.setTransitionInterpolator(interpolator);
		actualOptions.setPixelDistanceToJoinCluster(getPixelDistanceToJoinCluster());
		actualOptions.setZoomToBoundsAnimationDuration(options.zoomToBoundsAnimationDuration);
		actualOptions.setShowInfoWindowAnimationDuration(options.showInfoWindowAnimationDuration);
		actualOptions.setExpandBoundsFactor(options.expandBoundsFactor);
		actualOptions.setSinglePointClickBehavior(options.singlePointClickBehavior);
		actualOptions.setClusterClickBehavior(options.clusterClickBehavior);
		actualOptions.setClusterInfoWindowClickBehavior(options.clusterInfoWindowClickBehavior);
		// Padding for zoom-to-bounds equals the intrinsic height of the map_icon2s drawable in
		// pixels.
		actualOptions.setZoomToBoundsPadding(getResources().getDrawable(R.drawable.map_icon2s).getIntrinsicHeight());
		// Gets the first point; initClusterkraf calls this method only when inputPoints is
		// non-empty, so get(0) has an element.
		actualOptions.setMarkerOptionsChooser(new ToastedMarkerOptionsChooser(this, inputPoints.get(0)));
		
	}

	/**
	 * @return Device-specific {@link Clusterkraf} - consumable clustering distance.
	 */
	private int getPixelDistanceToJoinCluster() {
		// Uses the default of 20 dp, which becomes 40 px on a screen with density 2.0.
		return convertDeviceIndependentPixelsToPixels(options.dipDistanceToJoinCluster);
	}

	/**
	 * Converts the given DPs to device-specific pixels.
	 */
	private int convertDeviceIndependentPixelsToPixels(final int dip) {
		int pixels;

		if (this == null) {
			pixels = 0;
		} else {
			final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Rounds density times dp: at density 1.5, 20 dp gives 30 px, and at 0.75 it gives 15
			// px.
			pixels = Math.round(metrics.density * dip);
		}

		return pixels;
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    
        // Clearing removes the polyline and markers, and the map view releases its map. The
        // fields are then set to null so the destroyed activity holds no references to map objects.
        if (aMap != null)
        	aMap.clear();
        
        aMap = null;
        
        if (mapView != null) {
        	// The MapView gets its destroy call before its child views are removed, and is then
        	// set to null.
        	mapView.onDestroy();
    		mapView.removeAllViews();
        }
        
        mapView = null;
        
        title = null;
        appMsg = null;
        pline = null;
        points = null;
        mapIcon = null;
        
        if (mWindow != null)
        	mWindow.destroyDrawingCache();
        
        mWindow = null;
        
        clusterkraf = null;
        options = null;
        inputPoints = null;
        
        System.gc();
    	
    }
	
}
