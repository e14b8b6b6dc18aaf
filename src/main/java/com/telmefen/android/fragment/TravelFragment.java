/*
 * Shows the user's current travel on a 2D map: the travelled route as a polyline with day flags,
 * the travel's notes and nearby places as clustered markers, and the user's own position.
 * Broadcasts from a separate location service drive the loading. The first LOCATION_UPDATE after a
 * reset triggers a full load, later ones reload nearby places only after enough distance or time,
 * and the line-update broadcasts redraw the route from the server or the local database. Every
 * load ends in showMapLocation or showTravelLines, which build overlays on a background thread and
 * touch the map only in onPostExecute. The flags update and loadStatus gate these paths, and
 * StopReceiver drops all cached map state.
 */
package com.telmefen.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.PopupWindow;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.CreateNoteActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.activity.TravelSettingActivity;
import com.telmefen.android.clusterkraf.Clusterkraf;
import com.telmefen.android.clusterkraf.InputPoint;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.BitmapUtils;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.MarkerData;
import com.telmefen.android.utils.TimeUtils;
import com.telmefen.android.utils.ToastedMarkerOptionsChooser;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelFragment extends Fragment
		implements
			View.OnClickListener,
			AMap.OnMapLoadedListener,
			LocationSource,
			AMapLocationListener {

	/** 地图 **/
	private MapView mapView;
	/**
	 * Info window layout, inflated once in onCreateView and handed to Clusterkraf when the cluster
	 * layer is created.
	 */
	private View mWindow;
	private AMap aMap;
	private LocationSource.OnLocationChangedListener locationChangedListener;
	/**
	 * Keys under which the two pause flags are saved to and restored from the instance-state
	 * bundle.
	 */
	protected String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	protected String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;
	private Button userLocationButton, editerButton;
	private Button cameraButton, btnTitle, btnChange;
	/**
	 * True only when the stored travel's finishFlag is 1; passed on to the share action.
	 */
	private boolean finishFlag;
	private NotificationHitReceiver notification;
	private View newNotification;
	/**
	 * Last known position, used for new notes, nearby queries and follow mode. It is overwritten
	 * from the saved map location, from the location service and from AMap fixes.
	 */
	private double lat, lng;

	/**
	 * Route line template with the map line colour and width; StopReceiver empties its points.
	 */
	private PolylineOptions points;
	private BitmapDescriptor userLocation;
	private BitmapDescriptor newNoteLocation;
	private PopupWindow pop;
	/**
	 * When true, the next LOCATION_UPDATE broadcast does a full reload through loadTravelLocation
	 * and clears the flag. It is set on creation, on ACTION_NOTE_MESSAGE and by StopReceiver.
	 */
	private boolean update;

	private NoteReceiver noteReceiver;

	private Clusterkraf clusterkraf;
	private Options options;
	private StopReceiver stopReceiver;

	private Map<String, Object> travel;
	/**
	 * userLocationMarker is the car marker placed from the service position.
	 * userLocationAutoMarker exists only while the GPS button's follow mode is on, and AMap
	 * location fixes move it.
	 */
	private Marker userLocationAutoMarker, userLocationMarker;
	private LocationReceiver locationReceiver;
	/**
	 * Cluster inputs for the travel's notes, rebuilt on the background thread of every
	 * showMapLocation run.
	 */
	private List<InputPoint> noteCacheList = new ArrayList<InputPoint>();
	/**
	 * Markers for notes created in this session. newNoteMarkCacheList keeps their options so the
	 * markers can be put back on the map after the layers are rebuilt.
	 */
	private List<Marker> newNoteCacheList = new ArrayList<Marker>();
	private List<MarkerOptions> newNoteMarkCacheList = new ArrayList<MarkerOptions>();
	private List<InputPoint> nearbyCacheList = new ArrayList<InputPoint>();
	/**
	 * Day flag markers currently on the map, replaced as a set by showMapLocation.
	 */
	private List<Marker> markCacheList = new ArrayList<Marker>();

	private LocationManagerProxy locationManagerProxy;
	private AppMsg notificationMessage;

	private LocationManager locationManager;
	private Polyline travelPolyline;

	/**
	 * Bounds of every route point and nearby point included so far. It is created lazily and reset
	 * only in onDestroy, so each later load widens the bounds the camera is fitted to.
	 */
	private LatLngBounds.Builder pointBuilder;

	private NoteMapReceiver noteMapReceiver;

	/**
	 * Note points followed by nearby points, handed to Clusterkraf and refilled in place on each
	 * showMapLocation result.
	 */
	ArrayList<InputPoint> items = new ArrayList<InputPoint>();

	/**
	 * True while a full load is running. Both route broadcasts in LocationReceiver are ignored
	 * while it is set.
	 */
	private boolean loadStatus;
	private int travelId, userId;

	public long touchTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL,
					false);
			pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING,
					true);
		}
		MobclickAgent.onEvent(this.getActivity(), "E017");

		update = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
		// The map view receives the bundle too, so its own state can come back through
		// mapView.onCreate.
		if (this.mapView != null)
			this.mapView.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		btnTitle = (Button) container.findViewById(R.id.travel_title);
		this.userId = UserDefaults.getUser(this.getActivity());

		container.findViewById(R.id.btn_menu).setOnClickListener(this);
		this.newNotification = container
				.findViewById(R.id.menu_notification_count);

		this.btnChange = (Button) container.findViewById(R.id.btn_change);
		this.userLocationButton = (Button) container.findViewById(R.id.btn_gps);
		this.cameraButton = (Button) container.findViewById(R.id.btn_photo);
		this.editerButton = (Button) container.findViewById(R.id.btn_txt);
		this.userLocation = BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeStream(getResources()
						.openRawResource(R.drawable.car)));

		this.points = new PolylineOptions();
		this.points.color(Constants.MAP_LINE_COLOR).width(Constants.MAP_LINE_WIDTH);
		this.newNoteLocation = BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeStream(getResources()
						.openRawResource(R.drawable.map_icon)));
		this.btnChange.setOnClickListener(this);
		this.userLocationButton.setOnClickListener(this);
		this.cameraButton.setOnClickListener(this);
		this.editerButton.setOnClickListener(this);
		this.btnTitle.setOnClickListener(this);
		((View) this.btnTitle.getParent()).setOnClickListener(this);

		// The popup menu is optional. An OutOfMemoryError while building it is only logged and
		// leaves pop null.
		try {
			initPop();
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}

		// Starts from the last saved location, with latitude at index 0 and longitude at index 1.
		double[] location = UserDefaults.getLocation(this.getActivity());
		lat = location[0];
		lng = location[1];
		new Utils().guide2(this.getActivity());

		IntentFilter nfilter = new IntentFilter();
		nfilter.addAction("Intent.ACTION_NOTE_MESSAGE");
		nfilter.addAction("Intent.ACTION_NOTE_FLAG_MESSAGE");
		nfilter.addAction("Intent.ACTION_NOTE_TITLE_MESSAGE");
		nfilter.addAction("Intent.ACTION_NOTE_CHANGE_MESSAGE");
		nfilter.addAction("Intent.ACTION_COMMENT_MESSAGE");
		nfilter.addAction("Intent.ACTION_HIDE_SYNC_MESSAGE");
		this.noteReceiver = new NoteReceiver();
		this.getActivity().registerReceiver(this.noteReceiver, nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		nfilter = new IntentFilter();
		nfilter.addAction("Intent.ACTION_LOGOUT_MESSAGE");
		nfilter.addAction("Intent.CLOSED_TRAVEL_MAP");
		this.stopReceiver = new StopReceiver();
		this.getActivity().registerReceiver(this.stopReceiver, nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		this.travelId = UserDefaults.getCurrentTravel(this.getActivity());
		this.travel = DBUtils.findTravelById(this.travelId);

		if (this.travel != null) {
			this.btnTitle.setText((String) this.travel.get("title"));
			// A missing finishFlag counts as 0, so only a stored 1 marks the travel as finished.
			Integer flag = (Integer) this.travel.get("finishFlag");
			if (flag == null)
				flag = 0;
			this.finishFlag = flag.intValue() == 1;
			if (this.mWindow == null) {
				this.mWindow = this.getActivity().getLayoutInflater()
						.inflate(R.layout.map_window, null);
			}
			// MapView.onCreate must run before getMap. The check keeps a repeated onCreateView
			// from creating the map a second time.
			if (this.mapView == null || this.aMap == null) {
				this.mapView = (MapView) container.findViewById(R.id.map);
				this.mapView.onCreate(savedInstanceState);
				this.aMap = this.mapView.getMap();
			}
			this.aMap.getUiSettings().setZoomGesturesEnabled(true);
			this.aMap.getUiSettings().setScrollGesturesEnabled(true);
			this.aMap.getUiSettings().setMyLocationButtonEnabled(false);
			this.aMap.getUiSettings().setZoomControlsEnabled(false);
			this.aMap.setOnMapLoadedListener(this);
			if (this.options == null)
				this.options = new Options();
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.mapView != null)
			this.mapView.onResume();
		((MenuActivity) getActivity()).showMenu(2);
		if (((MenuActivity) getActivity()).hasNotification()) {
			this.newNotification.setVisibility(View.VISIBLE);
		} else {
			this.newNotification.setVisibility(View.GONE);
		}
		IntentFilter nfilter = new IntentFilter();
		nfilter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
		nfilter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");
		this.notification = new NotificationHitReceiver(this.newNotification);
		this.getActivity().registerReceiver(this.notification, nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);

		if (LocationService.isProviderEnabled(this.getActivity())) {
			nfilter = new IntentFilter();
			nfilter.addAction("Intent.LOCATION_UPDATE");
			nfilter.addAction("Intent.LOCATION_LINE_UPDATE");
			nfilter.addAction("Intent.LOCATION_USER_LINE_UPDATE");
			locationReceiver = new LocationReceiver();
			this.getActivity().registerReceiver(locationReceiver, nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
			Intent intent = new Intent(
					"com.telmefen.service.locationService");
			Bundle bundle = new Bundle();
			bundle.putInt("category", Constants.LOCATION_SERVICE_START);
			intent.putExtras(bundle);
			intent.setPackage(getActivity().getPackageName());
			this.getActivity().startService(intent);

			if (update) {
				LocationService.MAP_INIT = true;

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.mapView != null)
			this.mapView.onPause();
		MobclickAgent.onPause(this.getActivity());
		try {
			if (locationReceiver != null)
				this.getActivity().unregisterReceiver(locationReceiver);
		} catch (Exception ex) {
		}
		try {
			if (this.notification != null)
				this.getActivity().unregisterReceiver(this.notification);
		} catch (Exception ex) {
		}
		LocationService.closeAlertDialog();
	}

	@Override
	public void onMapLoaded() {
		this.showUserLocation(LocationService.currentLatitude,
				LocationService.currentLongitude, true);
		if (!new Utils().hasNetWork(this.getActivity())) {
			List<Map<String, Object>> lines = DBUtils
					.findTravelPointListById(this.travelId);
			List<Map<String, Object>> notes = DBUtils.findTravelNotesById(
					this.travelId, 0);
			try {
				this.showMapLocation(notes, lines,
						new ArrayList<Map<String, Object>>(), true);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError error_memory) {
				error_memory.printStackTrace();
			}
		}
	}

	/**
	 * Fetches route points, notes and nearby places for the travel around the service position. On
	 * success, the server lists replace the stored points and notes, which are then read back from
	 * the database before drawing, so the map shows the stored form. On failure, the stored data
	 * is drawn after an error message. A missing list counts as empty, which still clears the
	 * stored rows.
	 */
	private void loadTravelLocation() {
		this.loadStatus = true;
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				String url = Constants.DOMAIN
						+ "/v1/travelLocation?travelId=" + travelId + "&userId="
						+ userId + "&lat=" + LocationService.currentLatitude
						+ "&lng=" + LocationService.currentLongitude
						+ "&event=1";
				return new HttpUtils().JSON2Map(url);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				// aMap is null once onDestroy has run, so a result arriving after that is dropped.
				if (aMap == null)
					return;
				if (result != null && "success".equals(result.get("status"))) {
					UserDefaults.setNearybyTime(getActivity());
					List<Map<String, Object>> lines = (List<Map<String, Object>>) result
							.get("pointList");
					if (lines == null)
						lines = new ArrayList<Map<String, Object>>();
					DBUtils.deleteTravelPoint(travelId, 0);
					DBUtils.insertTravelPointList(travelId, lines);
					lines = DBUtils.findTravelPointListById(travelId);
					List<Map<String, Object>> notes = (List<Map<String, Object>>) result
							.get("noteList");
					if (notes == null)
						notes = new ArrayList<Map<String, Object>>();
					DBUtils.deleteNoteByTravel(travelId);
					DBUtils.insertNoteList(notes);
					notes = DBUtils.findTravelNotesById(travelId, 0);
					List<Map<String, Object>> nearbyList = (List<Map<String, Object>>) result
							.get("nearbyList");
					if (nearbyList == null)
						nearbyList = new ArrayList<Map<String, Object>>();
					// Empties the pending new-note options, so showMapLocation removes this
					// session's new-note markers and puts none back.
					newNoteMarkCacheList.clear();
					try {
						showMapLocation(notes, lines, nearbyList, true);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError error_memory) {
						error_memory.printStackTrace();
					}
				} else {
					loadStatus = false;
					errorNotificationMessage();
					List<Map<String, Object>> lines = DBUtils
							.findTravelPointListById(travelId);
					List<Map<String, Object>> notes = DBUtils
							.findTravelNotesById(travelId, 0);
					try {
						showMapLocation(notes, lines,
								new ArrayList<Map<String, Object>>(), true);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError error_memory) {
						error_memory.printStackTrace();
					}
				}
			}
		}.execute();
	}

	/**
	 * Builds all overlays for one travel in two phases. doInBackground turns the point, note and
	 * nearby maps into a polyline, day flags and cluster inputs, and onPostExecute puts them on
	 * the map. Every list uses only entries with a positive latitude and longitude. The zoom flag
	 * chooses between fitting the camera to the collected bounds and keeping the view while
	 * new-note markers are attached to the cluster layer.
	 */
	private void showMapLocation(final List<Map<String, Object>> notes,
			final List<Map<String, Object>> lines,
			final List<Map<String, Object>> nearybyList, final boolean zoom) {
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				List<MarkerOptions> day_marks = null;
				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.color(Constants.MAP_LINE_COLOR).width(Constants.MAP_LINE_WIDTH);
				String currentDate = "";
				int day = 0;
				// day counts the timed points seen so far and also indexes lines to find the
				// previous entry. The first timed point gets a day-1 flag. A later point gets a
				// flag when its day offset from the travel's createTime is positive and its offset
				// from the entry at day - 1 is positive too; the label is that offset plus one.
				// For example, a point two days after the travel's creation whose previous entry
				// is on an earlier date gets service_day 2 and the label 第3天.
				for (Map<String, Object> point : lines) {
					Double lat = (Double) point.get("lat");
					Double lng = (Double) point.get("lng");
					if (lat <= 0 || lng <= 0)
						continue;
					if (pointBuilder == null)
						pointBuilder = LatLngBounds.builder();
					LatLng mLatLng = new LatLng(lat, lng);
					polylineOptions.add(mLatLng);
					pointBuilder.include(mLatLng);
					String pointTime = (String) point.get("createTime");
					// Points without a createTime still extend the line and the bounds, but they
					// get no flag and do not advance day.
					if (pointTime == null || "".equals(pointTime.trim()))
						continue;
					if (day <= 0) {
						// 创建日期旗帜
						currentDate = (String) travel.get("createTime");
						day_marks = new ArrayList<MarkerOptions>();
						MarkerOptions flag = new MarkerOptions();
						flag.icon(BitmapDescriptorFactory
								.fromBitmap(new BitmapUtils()
										.getBitmapText(getResources(),
												R.drawable.date, "第1天")));
						flag.position(mLatLng);
						day_marks.add(flag);
					} else {
						int service_day = TimeUtils.getIntervalDays(
								currentDate, pointTime);
						if (service_day > 0) {
							// 创建日期旗帜,在当前点与其前一点创建
							Map<String, Object> prio = lines.get(day - 1);
							String prioDate = null;
							if (prio == null) {
								prioDate = pointTime;
							} else {
								prioDate = (String) prio.get("createTime");
							}
							int prio_service_day = TimeUtils
									.getIntervalDays(prioDate, pointTime);
							if (prio_service_day > 0) {
								MarkerOptions flag = new MarkerOptions();
								flag.icon(BitmapDescriptorFactory
										.fromBitmap(new BitmapUtils()
												.getBitmapText(
														getResources(),
														R.drawable.date,
														"第"
																+ (service_day + 1)
																+ "天")));
								flag.position(mLatLng);
								day_marks.add(flag);
							}
						}
					}
					day++;
				}
				// noteCacheList and nearbyCacheList are filled here on the background thread and
				// read in onPostExecute, so nothing else should change them between the two
				// phases.
				noteCacheList.clear();
				for (Map<String, Object> note : notes) {
					String content = (String) note.get("content");
					Double lat = (Double) note.get("lat");
					Double lng = (Double) note.get("lng");
					if (lat <= 0 || lng <= 0)
						continue;
					// These extra entries go into the note map, which the InputPoint carries along
					// with its position.
					note.put("isUser", true);
					note.put("travelName", travel.get("title").toString());
					MarkerData markerData = new MarkerData(new LatLng(lat, lng),
							content);
					InputPoint inputPoint = new InputPoint(
							markerData.getLatLng(), markerData, note);
					noteCacheList.add(inputPoint);
				}
				nearbyCacheList.clear();
				for (Map<String, Object> point : nearybyList) {
					Double lat = Commons.getMapDouble(point, "lat");
					Double lng = Commons.getMapDouble(point, "lng");
					if (lat <= 0 || lng <= 0)
						continue;
					if (pointBuilder == null)
						pointBuilder = LatLngBounds.builder();
					// A nearby entry is labelled by its name when the name is present. Otherwise
					// it uses its title only when type is above 2, and a missing type counts as 0,
					// so other entries stay unlabelled.
					String name = "";
					int type = Commons.getMapInteger(point, "type", 0);
					if (point.containsKey("name")) {
						name = (String) point.get("name");
					} else {
						if (type > 2)
							name = (String) point.get("title");
					}
					MarkerData markerData = new MarkerData(new LatLng(lat, lng),
							name);
					InputPoint inputPoint = new InputPoint(
							markerData.getLatLng(), markerData, point);
					nearbyCacheList.add(inputPoint);
					pointBuilder.include(new LatLng(lat, lng));
				}
				// the map is changed on the main thread, in onPostExecute
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("dayMarks", day_marks);
				result.put("polylineOptions", polylineOptions);
				return result;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				if (aMap == null)
					return;
				super.onPostExecute(result);
				List<MarkerOptions> day_marks = (List<MarkerOptions>) result
						.get("dayMarks");
				PolylineOptions polylineOptions = (PolylineOptions) result
						.get("polylineOptions");
				// Day flags replace the previous set only when there are at least two. A lone
				// day-1 flag is never drawn, and an earlier set stays on the map.
				if (day_marks != null && day_marks.size() > 1) {
					for (Marker oldMark : markCacheList) {
						oldMark.remove();
					}
					markCacheList.clear();
					for (MarkerOptions option : day_marks) {
						Marker mk = aMap.addMarker(option);
						markCacheList.add(mk);
					}
				}
				// A route line needs two points; with fewer, the previous line is kept.
				if (polylineOptions != null
						&& polylineOptions.getPoints().size() > 1) {
					if (travelPolyline != null)
						travelPolyline.remove();
					travelPolyline = aMap.addPolyline(polylineOptions);
				}
				// New-note markers are removed before the cluster layer is refilled and re-created
				// from their saved options afterwards, keeping newNoteCacheList equal to the live
				// markers.
				for (Marker mark : newNoteCacheList) {
					mark.remove();
				}
				// Copies the service position into lat and lng and may stop the service. Clearing
				// loadStatus lets route broadcasts through again.
				stopUpdateLocation();
				loadStatus = false;
				items.clear();
				items.addAll(noteCacheList);
				items.addAll(nearbyCacheList);
				newNoteCacheList.clear();
				for (MarkerOptions mark : newNoteMarkCacheList) {
					Marker newMark = aMap.addMarker(mark);
					newNoteCacheList.add(newMark);
				}
				// The first result creates the cluster layer, which needs at least one item. Later
				// results replace its points in place.
				if (clusterkraf == null) {
					initClusterkraf();
				} else {
					clusterkraf.replace(items);
				}
				// Without zoom, the new-note markers are handed to the cluster layer. With zoom,
				// the camera fits the accumulated bounds with 5 pixels of padding, and the user
				// marker is moved without a second zoom.
				if (!zoom) {
					if (clusterkraf != null && newNoteCacheList.size() > 0) {
						clusterkraf.addNewNoteMark(newNoteCacheList);
					}
				}
				if (pointBuilder != null && zoom) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
							pointBuilder.build(), 5));
					showUserLocation(LocationService.currentLatitude,
							LocationService.currentLongitude, false);
				}

				hideNotificationMessage();
			}
		}.execute();
	}

	/**
	 * Fetches nearby places around the fragment's lat and lng, which LocationReceiver sets to the
	 * newest position just before calling it. It then redraws everything from the stored route and
	 * notes together with the new list. A failed request leaves the map unchanged, clears
	 * loadStatus and shows the error message.
	 */
	private void loadNearyby() {
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				String url = Constants.DOMAIN + "/v1/nearbyList?userId="
						+ userId + "&lat=" + lat + "&lng=" + lng + "&event=1";
				return new HttpUtils().JSON2Map(url);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				if (aMap == null)
					return;
				if (result != null && "success".equals(result.get("status"))) {
					UserDefaults.setNearybyTime(getActivity());
					List<Map<String, Object>> nearbyList = (List<Map<String, Object>>) result
							.get("result");
					if (nearbyList == null)
						nearbyList = new ArrayList<Map<String, Object>>();

					List<Map<String, Object>> lines = DBUtils
							.findTravelPointListById(travelId);
					List<Map<String, Object>> notes = DBUtils
							.findTravelNotesById(travelId, 0);
					try {
						showMapLocation(notes, lines, nearbyList, true);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError error_memory) {
						error_memory.printStackTrace();
					}
					super.onPostExecute(result);
				} else {
					loadStatus = false;
					errorNotificationMessage();
				}
			}
		}.execute();
	}

	/**
	 * Redraws only the route, from the local database. Fewer than two stored points give a null
	 * result, which takes the error branch. With zoom, the camera fits the route, and the bounds
	 * are built only in that case. Without zoom, the camera centres on the service position at
	 * zoom 18. Whenever a new line is drawn, the user marker moves to the service position.
	 */
	private void showTravelLines(final boolean zoom) {
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {

				List<Map<String, Object>> lines = DBUtils
						.findTravelPointListById(travelId);
				if (lines != null && lines.size() > 1) {
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.color(Constants.MAP_LINE_COLOR).width(Constants.MAP_LINE_WIDTH);

					LatLngBounds.Builder lineBuilder = null;
					for (Map<String, Object> point : lines) {
						Double lat = (Double) point.get("lat");
						Double lng = (Double) point.get("lng");
						if (lat <= 0 || lng <= 0)
							continue;
						if (lineBuilder == null && zoom)
							lineBuilder = LatLngBounds.builder();
						LatLng mLatLng = new LatLng(lat, lng);
						polylineOptions.add(mLatLng);
						if (zoom)
							lineBuilder.include(mLatLng);
					}
					Map<String, Object> result = new HashMap<String, Object>();
					result.put("polylineOptions", polylineOptions);
					result.put("lineBuilder", lineBuilder);
					return result;
				} else
					return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				if (aMap == null)
					return;
				// Also reached when every stored point has a non-positive coordinate. The line
				// then has too few points and nothing is drawn, but the loading message is still
				// hidden.
				if (result != null && result.get("polylineOptions") != null) {
					PolylineOptions polylineOptions = (PolylineOptions) result
							.get("polylineOptions");
					LatLngBounds.Builder lineBuilder = (LatLngBounds.Builder) result
							.get("lineBuilder");
					if (polylineOptions.getPoints().size() > 1) {
						if (travelPolyline != null)
							travelPolyline.remove();
						travelPolyline = aMap.addPolyline(polylineOptions);
						if (userLocationMarker != null)
							userLocationMarker
									.setPosition(new LatLng(
											LocationService.currentLatitude,
											LocationService.currentLongitude));
						if (lineBuilder != null && zoom) {
							aMap.animateCamera(CameraUpdateFactory
									.newLatLngBounds(lineBuilder.build(), 5));
						} else {
							aMap.animateCamera(CameraUpdateFactory
									.newLatLngZoom(
											new LatLng(
													LocationService.currentLatitude,
													LocationService.currentLongitude),
											18));
						}
					}
					hideNotificationMessage();
					super.onPostExecute(result);
				} else {
					loadStatus = false;
					errorNotificationMessage();
				}
			}
		}.execute();
	}

	/**
	 * Downloads the travel's route points. Only when at least two arrive does it replace the
	 * stored points and redraw through showTravelLines with zoom. LocationReceiver runs it on
	 * LOCATION_LINE_UPDATE.
	 */
	public void loadTravelLines() {
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				String url = Constants.DOMAIN
						+ "/v1/travelPointList?userId=" + userId
						+ "&travelId=" + travelId;
				return new HttpUtils().JSON2Map(url);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				if (result != null && "success".equals(result.get("status"))) {
					List<Map<String, Object>> lines = (List<Map<String, Object>>) result
							.get("result");
					if (lines != null && lines.size() > 1) {
						DBUtils.deleteTravelPoint(travelId, 0);
						DBUtils.insertTravelPointList(travelId, lines);
						try {
							showTravelLines(true);
						} catch (Exception e) {
							e.printStackTrace();
						} catch (OutOfMemoryError error_memory) {
							error_memory.printStackTrace();
						}
						super.onPostExecute(result);
					} else {
						loadStatus = false;
					}
				} else {
					loadStatus = false;
					// The error message needs the fragment's activity, so it is skipped once
					// onDestroy has cleared aMap.
					if (aMap == null)
						return;
					errorNotificationMessage();
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (this.travel == null)
			return;
		switch (v.getId()) {
			case R.id.btn_menu :
				((MenuActivity) this.getActivity()).showMenu();
				break;
			case R.id.travel_title :
			case R.id.layout_title :
				if (!this.pop.isShowing())
					this.pop.showAsDropDown(v, 0, 4);
				else
					this.pop.dismiss();
				break;
			case R.id.btn_change : {
				Intent intent = new Intent(this.getActivity(),
						TravelDetailActivity.class);
				intent.putExtra("travelId", (Integer) this.travel.get("id"));
				intent.putExtra("userId", (Integer) this.travel.get("userId"));
				intent.putExtra("title", (String) this.travel.get("title"));
				intent.putExtra("userName",
						(String) this.travel.get("userName"));
				intent.putExtra("userCover",
						(String) this.travel.get("userCover"));
				intent.putExtra("manager", 1);
				this.startActivity(intent);
				this.getActivity().overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out); // 切换动画
			}
				break;
			case R.id.map_overlay :
				break;
			case R.id.btn_travel_finish : {
				if (this.pop.isShowing())
					this.pop.dismiss();
				Intent intent = new Intent(this.getActivity(),
						TravelSettingActivity.class);
				intent.putExtra("travelId", this.travelId);
				// TravelSettingActivity is opened here with code 2 and, for the settings button,
				// with code 0; the values are only passed through.
				intent.putExtra("code", 2);
				this.startActivity(intent);
			}
				break;
			case R.id.btn_travel_share :
				if (this.pop.isShowing())
					this.pop.dismiss();
				new Utils().shareImage(this.getActivity(), this.travel,
						this.finishFlag);
				break;
			case R.id.btn_travel_setting : {
				if (this.pop.isShowing())
					this.pop.dismiss();
				Intent intent = new Intent(this.getActivity(),
						TravelSettingActivity.class);
				intent.putExtra("travelId", this.travelId);
				intent.putExtra("code", 0);
				this.startActivity(intent);
			}
				break;
			case R.id.btn_travel_cancel : {
				if (this.pop.isShowing())
					this.pop.dismiss();
			}
				break;
			case R.id.btn_gps :
				// Flips the button state and passes the new state on. If no provider is available,
				// the enable branch clears the selection again, so the next click tries to enable
				// once more instead of disabling.
				boolean selected = this.userLocationButton.isSelected();
				this.userLocationButton.setSelected(selected ? false : true);
				this.userLocationButtonOnClick(selected ? false : true);
				MobclickAgent.onEvent(this.getActivity(), "E020");
				break;
			case R.id.btn_photo : {
				Intent intent = new Intent(this.getActivity(),
						CreateNoteActivity.class);
				intent.putExtra("travelId", this.travelId);
				intent.putExtra("lat", this.lat);
				intent.putExtra("lng", this.lng);
				intent.putExtra("city", "");
				intent.putExtra("take", true);
				startActivity(intent);
				MobclickAgent.onEvent(this.getActivity(), "E022");
				IntentFilter nfilter = new IntentFilter();
				nfilter.addAction("Intent.SEND_NOTE_MAP_ACTION");
				this.noteMapReceiver = new NoteMapReceiver();
				this.getActivity().registerReceiver(this.noteMapReceiver,
						nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
			}
				break;
			case R.id.btn_txt : {
				Intent intent = new Intent(this.getActivity(),
						CreateNoteActivity.class);
				intent.putExtra("travelId", this.travelId);
				intent.putExtra("lat", this.lat);
				intent.putExtra("lng", this.lng);
				intent.putExtra("city", "");
				startActivity(intent);
				MobclickAgent.onEvent(this.getActivity(), "E023");
				IntentFilter nfilter = new IntentFilter();
				nfilter.addAction("Intent.SEND_NOTE_MAP_ACTION");
				this.noteMapReceiver = new NoteMapReceiver();
				this.getActivity().registerReceiver(this.noteMapReceiver,
						nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
			}
				break;
		}
	}

	/**
	 * One-shot receiver for the note the editor has just created. It unregisters itself on the
	 * first broadcast, then draws a new-note marker and centres the map on it at zoom 18.
	 */
	class NoteMapReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			context.unregisterReceiver(this);
			if (intent.getAction().equals("Intent.SEND_NOTE_MAP_ACTION")) {
				try {
					// The second unregister, through the field, is wrapped because removing a
					// receiver that is no longer registered throws.
					if (noteMapReceiver != null)
						getActivity()
								.unregisterReceiver(noteMapReceiver);
				} catch (Exception ex) {
				}
				// Only the first entry is used. Coordinates arrive as strings, and an empty one
				// drops the note without drawing a marker.
				List dataList = intent.getParcelableArrayListExtra("note");
				if (dataList != null && dataList.size() > 0) {
					Map<String, Object> map = (Map<String, Object>) dataList.get(0);
					String content = (String) map.get("content");
					if (content == null)
						content = "";
					String sLat = (String) map.get("lat");
					String sLng = (String) map.get("lng");
					if (sLat == null || "".equals(sLat) || sLng == null
							|| "".equals(sLng))
						return;
					Integer type = (Integer) map.get("type");
					double slat = Double.parseDouble(sLat);
					double slng = Double.parseDouble(sLng);

					MarkerOptions mymarker = new MarkerOptions();
					mymarker.icon(newNoteLocation);
					mymarker.position(new LatLng(slat, slng));
					// The marker title holds the note type as text, and the snippet holds the
					// image path or the text.
					mymarker.title(String.valueOf(type));
					// image notes carry the image path, other notes their text
					if (type.intValue() == 1) {
						String imagePath = (String) map.get("imagePath");
						if (imagePath == null)
							imagePath = "";
						mymarker.snippet(imagePath);
					} else
						mymarker.snippet(content);
					// The options are kept next to the marker so showMapLocation can re-create it
					// after rebuilding the map layers.
					newNoteMarkCacheList.add(mymarker);
					Marker newMark = aMap.addMarker(mymarker);
					newNoteCacheList.add(newMark);
					if (clusterkraf != null) {
						clusterkraf.addNewNoteMark(newNoteCacheList);
					}
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(slat, slng), 18));
				}
			}
		}
	}

	/**
	 * ACTION_NOTE_MESSAGE sets update so the next LOCATION_UPDATE reloads everything.
	 * ACTION_NOTE_TITLE_MESSAGE renames the title button and the cached travel, so later detail
	 * and share actions pass the new title.
	 */
	class NoteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("Intent.ACTION_NOTE_MESSAGE")) {
				update = true;
			} else if (action.equals("Intent.ACTION_NOTE_TITLE_MESSAGE")) {
				String title = intent.getStringExtra("title");
				btnTitle.setText(title);
				if (travel != null) {
					travel.put("title", title);
				}
			} else if (action.equals("Intent.ACTION_NOTE_CHANGE_MESSAGE")) {
			} else if (action.equals("Intent.ACTION_COMMENT_MESSAGE")) {
			}
		}
	}

	/**
	 * Builds the travel menu popup once; later calls keep the first instance.
	 */
	protected void initPop() {
		if (this.pop == null) {
			ViewGroup view = (ViewGroup) this.getActivity().getLayoutInflater()
					.inflate(R.layout.travel_map_pop, null, true);
			// The last argument makes the popup focusable.
			this.pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			view.findViewById(R.id.btn_travel_share)
					.setOnClickListener(this);
			view.findViewById(R.id.btn_travel_setting)
					.setOnClickListener(this);
			view.findViewById(R.id.btn_travel_finish)
					.setOnClickListener(this);
			view.findViewById(R.id.btn_travel_cancel)
					.setOnClickListener(this);
			this.pop.setAnimationStyle(R.style.AnimationPop);
			// A PopupWindow needs a background drawable to be dismissed by touches outside it.
			this.pop.setBackgroundDrawable(this.getResources().getDrawable(
					android.R.color.transparent));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Creates the car marker on first use, then moves and re-shows it on later calls. A latitude
	 * or longitude of zero or below is replaced by a fixed fallback position, so the marker is
	 * always placed.
	 */
	private void showUserLocation(double user_lat, double user_lng, boolean zoom) {
		if (this.aMap != null) {
			if (user_lat <= 0 || user_lng <= 0) {
				user_lat = 39.984538;
				user_lng = 116.314002;
			}
			if (this.userLocationMarker == null) {
				MarkerOptions myMarker = new MarkerOptions();
				myMarker.icon(this.userLocation);
				myMarker.position(new LatLng(user_lat, user_lng));
				this.userLocationMarker = this.aMap.addMarker(myMarker);
			} else {
				this.userLocationMarker.setPosition(new LatLng(user_lat,
						user_lng));
				this.userLocationMarker.setVisible(true);
			}
			if (zoom)
				this.aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(user_lat, user_lng), 18));
		}
	}

	/**
	 * Turns follow mode on or off. Enabling hides the car marker, shows a position marker and
	 * requests AMap fixes, which onLocationChanged uses to move that marker and the camera.
	 * Disabling removes the position marker, shows the car marker at the last lat and lng, stops
	 * the AMap updates and restarts the app's location service.
	 */
	private void userLocationButtonOnClick(boolean enabled) {
		if (enabled) {
			if (LocationService.isProviderEnabled(this.getActivity())) {
				if (this.userLocationMarker != null)
					this.userLocationMarker.setVisible(false);
				// The position marker starts at the last known lat and lng and is created only if
				// it does not already exist.
				if (this.userLocationAutoMarker == null) {
					MarkerOptions myMarker = new MarkerOptions();
					myMarker.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.position));
					myMarker.position(new LatLng(this.lat, this.lng));
					this.userLocationAutoMarker = this.aMap
							.addMarker(myMarker);
					this.userLocationAutoMarker.setVisible(true);
				}
				this.locationManager = (LocationManager) this.getActivity()
						.getSystemService(Context.LOCATION_SERVICE);
				this.locationManagerProxy = LocationManagerProxy
						.getInstance(this.getActivity());
				this.locationManagerProxy.setGpsEnable(true);
				// Removing this listener first keeps repeated enables from registering it twice.
				// Updates come from the lbs provider with 1000 and 1 as the minimum time and
				// distance.
				this.locationManagerProxy.removeUpdates(this);
				this.locationManagerProxy.requestLocationUpdates(
						"lbs", 1000, 1, this);
			} else {
				// no provider: follow mode does not start, so the button is not left on
				this.userLocationButton.setSelected(false);
			}
		} else {
			// Expects the enable branch to have run, since it uses the position marker and the
			// location proxy created there.
			this.userLocationAutoMarker.setVisible(false);
			this.userLocationAutoMarker = null;
			LatLng latLng = new LatLng(this.lat, this.lng);
			this.userLocationMarker.setVisible(true);
			this.userLocationMarker.setPosition(latLng);
			this.aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
					18));
			this.locationManagerProxy.removeUpdates(this);
			this.locationManagerProxy = null;
			this.locationChangedListener = null;
			this.locationManager = null;
			// Resets LocationService.LAST_UPDATE_TIME to 0 before the service is asked to start
			// again.
			LocationService.LAST_UPDATE_TIME = 0;
			Intent intent = new Intent("com.telmefen.service.locationService");
			Bundle bundle = new Bundle();
			bundle.putInt("category", Constants.LOCATION_SERVICE_START);
			intent.putExtras(bundle);
			intent.setPackage(getActivity().getPackageName());
			this.getActivity().startService(intent);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Takes the service's latest position as the fragment's lat and lng. It asks the location
	 * service to stop only when the fourth travel setting is non-zero; with 0, the service keeps
	 * running.
	 */
	public void stopUpdateLocation() {
		this.lat = LocationService.currentLatitude;
		this.lng = LocationService.currentLongitude;
		int[] setting = UserDefaults.getTravelSetting(this.getActivity()
				.getApplicationContext());
		boolean close = (setting[3] == 0);
		if (!close) {
			Intent intent = new Intent("com.telmefen.service.locationService");
			Bundle bundle = new Bundle();
			bundle.putInt("category", Constants.LOCATION_SERVICE_STOP);
			intent.putExtras(bundle);
			intent.setPackage(getActivity().getPackageName());
			this.getActivity().startService(intent);
		}
	}

	public void showNotificationMessage() {
		showNotificationMessage(R.string.loading_travel);
	}

	/**
	 * Cancels any message still on screen and shows the given text for 20000; the load paths hide
	 * it when they finish.
	 */
	public void showNotificationMessage(int string) {
		if (this.notificationMessage != null
				&& this.notificationMessage.isShowing())
			this.notificationMessage.cancel();
		this.notificationMessage = new AppMsg(this.getActivity()).makeText(
				this.getActivity(), string);
		this.notificationMessage.setDuration(20000);
		this.notificationMessage.show();
	}

	/**
	 * Uses the same replacement rule, but shows the server error text in the info style for 3000.
	 */
	public void errorNotificationMessage() {
		if (this.notificationMessage != null
				&& this.notificationMessage.isShowing())
			this.notificationMessage.cancel();
		this.notificationMessage = new AppMsg(this.getActivity())
				.makeText(this.getActivity(), R.string.tip_server_error,
						this.notificationMessage.STYLE_INFO);
		this.notificationMessage.setDuration(3000);
		this.notificationMessage.show();
	}

	public void hideNotificationMessage() {
		if (this.notificationMessage != null
				&& this.notificationMessage.isShowing())
			this.notificationMessage.cancel();
	}

	/**
	 * These overloads come with the AMap listener interface and do nothing. Fixes arrive through
	 * the AMapLocation overload further down.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Handles broadcasts from the location service and ignores them until the service has a
	 * positive latitude and longitude. The fourth travel setting chooses which route broadcast is
	 * served: LOCATION_LINE_UPDATE only when it is non-zero, LOCATION_USER_LINE_UPDATE only when
	 * it is 0. Both are skipped while loadStatus is set.
	 */
	class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int[] setting = UserDefaults.getTravelSetting(TravelFragment.this
					.getActivity().getApplicationContext());
			if (LocationService.currentLatitude <= 0
					|| LocationService.currentLongitude <= 0)
				return;
			if (intent.getAction().equals("Intent.LOCATION_UPDATE")) {
				if (update) {
					update = false;
					LocationService.MAP_INIT = false;
					// Set before the request starts, so route broadcasts arriving during the full
					// load are skipped.
					loadStatus = true;
					UserDefaults.setMapLocation(TravelFragment.this
							.getActivity(), LocationService.currentLatitude,
							LocationService.currentLongitude);
					UserDefaults.setNearybyTime(TravelFragment.this
							.getActivity());
					showUserLocation(LocationService.currentLatitude,
							LocationService.currentLongitude, true);
					showNotificationMessage();
					loadTravelLocation();
				} else {
					// lat and lng first get the position saved at the previous update, so the
					// distance below is the step taken since then.
					double[] lastLocation = UserDefaults
							.getMapLocation(TravelFragment.this.getActivity());
					lat = lastLocation[0];
					lng = lastLocation[1];
					double distance = UserDefaults
							.getLocationDistance(TravelFragment.this
									.getActivity());
					// An unchanged position needs no reload, so the service is told to stop at
					// once.
					if (lat == LocationService.currentLatitude
							&& lng == LocationService.currentLongitude) {
						stopUpdateLocation();
						return;
					}
					long nearbyTime = UserDefaults
							.getNearybyTime(TravelFragment.this.getActivity());
					double current_distance = AMapUtils
							.calculateLineDistance(
									new LatLng(
											LocationService.currentLatitude,
											LocationService.currentLongitude),
									new LatLng(lat, lng));
					// For example, 8200 m stored plus a 2100 m step gives 10300, which reaches the
					// limit: nearby places reload and the stored distance resets to 0. 4000 m plus
					// 1500 m gives 5500, which is stored, and the service is stopped.
					distance += current_distance;
					lat = LocationService.currentLatitude;
					lng = LocationService.currentLongitude;
					UserDefaults.setMapLocation(TravelFragment.this
							.getActivity(), lat, lng);

					// reload nearby places after 10 km travelled or 6 hours passed
					if (distance >= 10000
							|| System.currentTimeMillis() - nearbyTime > 1000 * 60 * 60 * 6) {
						UserDefaults
								.setNearybyTime(TravelFragment.this.getActivity());
						UserDefaults.setLocationDistance(TravelFragment.this
								.getActivity(), 0.0d);
						showNotificationMessage(R.string.loading_travel_nearyby);
						loadNearyby();
					} else {
						UserDefaults.setLocationDistance(TravelFragment.this
								.getActivity(), distance);
						stopUpdateLocation();
						return;
					}
				}
			} else if (intent.getAction().equals("Intent.LOCATION_LINE_UPDATE")) {
				if (setting[3] == 0)
					return;
				if (loadStatus)
					return;
				showNotificationMessage(R.string.loading_travel_line);
				loadTravelLines();
			} else if (intent.getAction().equals("Intent.LOCATION_USER_LINE_UPDATE")) {
				if (setting[3] != 0)
					return;
				if (loadStatus)
					return;
				// The route is not redrawn while follow mode is on; there, AMap fixes move the
				// camera instead.
				if (userLocationButton.isSelected())
					return;
				try {
					showTravelLines(false);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
				}
			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		this.locationChangedListener = listener;
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (this.locationChangedListener != null)
			this.locationChangedListener.onLocationChanged(aMapLocation);
		this.lat = aMapLocation.getLatitude();
		this.lng = aMapLocation.getLongitude();
		LatLng latLng = new LatLng(this.lat, this.lng);
		this.userLocationAutoMarker.setPosition(latLng);
		this.aMap.animateCamera(CameraUpdateFactory
				.newLatLngZoom(latLng, 18));
	}

	/**
	 * Creates the cluster layer once, and only when there are items, because the options need
	 * items.get(0) for the marker chooser.
	 */
	private void initClusterkraf() {
		if (this.aMap != null && this.clusterkraf == null) {
			if (this.items != null && this.items.size() > 0) {
				com.telmefen.android.clusterkraf.Options myOptions = new com.telmefen.android.clusterkraf.Options();
				applyDemoOptionsToClusterkrafOptions(myOptions);
				this.clusterkraf = new Clusterkraf(this.getActivity(),
						this.aMap, myOptions, items, this.mWindow);
			}
		}
	}

	/**
	 * Default cluster settings, copied into the library options by
	 * applyDemoOptionsToClusterkrafOptions. The interpolator is stored by class name and the join
	 * distance in dips.
	 */
	class Options implements Serializable {
		int pointCount = 20;
		int transitionDuration = 500;
		String transitionInterpolator = LinearInterpolator.class
				.getCanonicalName();
		int dipDistanceToJoinCluster = 20;
		int zoomToBoundsAnimationDuration = 500;
		int showInfoWindowAnimationDuration = 500;
		double expandBoundsFactor = 0.5;
		com.telmefen.android.clusterkraf.Options.SinglePointClickBehavior singlePointClickBehavior = com.telmefen.android.clusterkraf.Options.SinglePointClickBehavior.SHOW_INFO_WINDOW;
		com.telmefen.android.clusterkraf.Options.ClusterClickBehavior clusterClickBehavior = com.telmefen.android.clusterkraf.Options.ClusterClickBehavior.ZOOM_TO_BOUNDS;
		com.telmefen.android.clusterkraf.Options.ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = com.telmefen.android.clusterkraf.Options.ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS;
	}

	private void applyDemoOptionsToClusterkrafOptions(
			final com.telmefen.android.clusterkraf.Options myOptions) {
		myOptions.setTransitionDuration(this.options.transitionDuration);
		Interpolator transitionInterpolator = null;
		try {
			transitionInterpolator = (Interpolator) Class.forName(
					this.options.transitionInterpolator).newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		myOptions.setTransitionInterpolator(transitionInterpolator);
		myOptions.setPixelDistanceToJoinCluster(getPixelDistanceToJoinCluster());
		myOptions
				.setZoomToBoundsAnimationDuration(this.options.zoomToBoundsAnimationDuration);
		myOptions
				.setShowInfoWindowAnimationDuration(this.options.showInfoWindowAnimationDuration);
		myOptions.setExpandBoundsFactor(this.options.expandBoundsFactor);
		myOptions
				.setSinglePointClickBehavior(this.options.singlePointClickBehavior);
		myOptions.setClusterClickBehavior(this.options.clusterClickBehavior);
		myOptions
				.setClusterInfoWindowClickBehavior(this.options.clusterInfoWindowClickBehavior);
		myOptions.setZoomToBoundsPadding(this.getResources()
				.getDrawable(R.drawable.map_icon2s).getIntrinsicHeight());
		myOptions.setMarkerOptionsChooser(new ToastedMarkerOptionsChooser(
				this.getActivity(), this.items.get(0)));
	}

	private int getPixelDistanceToJoinCluster() {
		return convertDeviceIndependentPixelsToPixels(this.options.dipDistanceToJoinCluster);
	}

	/**
	 * Scales dips by the display density and rounds, so 20 dips become 40 pixels at density 2.0
	 * and 30 pixels at 1.5. Without an activity it returns 0.
	 */
	private int convertDeviceIndependentPixelsToPixels(
			final int deviceIndependentPixels) {
		if (this.getActivity() == null)
			return 0;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		return Math.round(deviceIndependentPixels * displayMetrics.density);
	}

	/**
	 * Resets the map when the travel is closed or the user logs out. travelId becomes 0, and
	 * update and MAP_INIT are raised so the next location broadcast does a full load. All
	 * overlays, caches and the cluster layer are dropped, and clusterkraf is set to null so
	 * showMapLocation creates a new one.
	 */
	class StopReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("Intent.CLOSED_TRAVEL_MAP")
					|| intent.getAction().equals("Intent.ACTION_LOGOUT_MESSAGE")) {
				btnTitle.setText("");
				travelId = 0;
				update = true;
				LocationService.MAP_INIT = true;
				// Zeroing the saved map location and the nearby time means the first nearby check
				// after a reload measures its time from 0, well past the six-hour limit.
				UserDefaults.setMapLocation(
						getActivity(), 0.0d, 0.0d);
				UserDefaults.setNearybyTime(getActivity(), 0);
				if (travelPolyline != null)
					travelPolyline.remove();
				if (points != null)
					points.getPoints().clear();
				if (noteCacheList != null)
					noteCacheList.clear();
				if (nearbyCacheList != null)
					nearbyCacheList.clear();
				if (markCacheList != null)
					markCacheList.clear();
				if (newNoteCacheList != null)
					newNoteCacheList.clear();
				if (newNoteMarkCacheList != null)
					newNoteMarkCacheList.clear();
				if (items != null)
					items.clear();
				if (userLocationMarker != null) {
					userLocationMarker.remove();
					userLocationMarker = null;
				}
				if (userLocationAutoMarker != null) {
					userLocationAutoMarker.remove();
					userLocationAutoMarker = null;
				}
				if (clusterkraf != null) {
					clusterkraf.clear();
				}
				clusterkraf = null;
				if (aMap != null)
					aMap.clear();
			}
		}
	}

	/**
	 * Unregisters the receivers from onCreateView and onClick, each in its own try block so one
	 * failure does not skip the rest, and stops AMap updates. It then destroys the map view and
	 * drops every reference, so pending async results that check aMap see null and return.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		super.onDestroy();
		try {
			if (this.noteReceiver != null)
				this.getActivity().unregisterReceiver(this.noteReceiver);
		} catch (Exception ex) {
		}
		try {
			if (this.stopReceiver != null)
				this.getActivity().unregisterReceiver(this.stopReceiver);
		} catch (Exception ex) {
		}
		try {
			if (this.noteMapReceiver != null)
				this.getActivity().unregisterReceiver(this.noteMapReceiver);
		} catch (Exception ex) {
		}
		if (this.locationManagerProxy != null)
			this.locationManagerProxy.removeUpdates(this);
		if (this.aMap != null)
			this.aMap.clear();
		this.aMap = null;
		if (this.mapView != null) {
			this.mapView.onDestroy();
			this.mapView.removeAllViews();
		}
		this.mapView = null;
		this.userLocationButton = null;
		this.editerButton = null;
		this.cameraButton = null;
		this.btnTitle = null;
		this.btnChange = null;
		if (this.travel != null)
			this.travel.clear();
		this.travel = null;
		this.pop = null;
		this.newNotification = null;
		this.mWindow = null;
		this.notification = null;
		this.travelPolyline = null;
		this.points = null;
		this.userLocation = null;
		this.newNoteLocation = null;
		STATE_PAUSE_ON_SCROLL = null;
		STATE_PAUSE_ON_FLING = null;
		this.clusterkraf = null;
		this.options = null;
		this.noteReceiver = null;
		this.noteMapReceiver = null;
		this.stopReceiver = null;
		this.userLocationAutoMarker = null;
		this.userLocationMarker = null;
		this.locationReceiver = null;
		if (this.noteCacheList != null)
			this.noteCacheList.clear();
		this.noteCacheList = null;
		if (this.newNoteCacheList != null)
			this.newNoteCacheList.clear();
		this.newNoteCacheList = null;
		if (this.newNoteMarkCacheList != null)
			this.newNoteMarkCacheList.clear();
		this.newNoteMarkCacheList = null;
		if (this.nearbyCacheList != null)
			this.nearbyCacheList.clear();
		this.nearbyCacheList = null;
		if (this.markCacheList != null)
			this.markCacheList.clear();
		this.markCacheList = null;
		this.notificationMessage = null;
		this.locationManagerProxy = null;
		this.locationChangedListener = null;
		this.locationManager = null;
		this.pointBuilder = null;
		if (this.items != null)
			this.items.clear();
		this.items = null;
		java.lang.System.gc();
	}

}
