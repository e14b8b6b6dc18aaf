/*
 * Lets the user pick a nearby place from a map and a list. When the location provider is enabled,
 * onResume registers a receiver and asks the location service to start. The first location
 * broadcast stores lat/lng, stops the service and starts a POI search within 1000 m of that point.
 * Each page of results is added to `data`, which LocationAdapter shares, and is drawn as map
 * markers; loading more asks for the next page of the same query. Tapping a row sends the
 * launching intent back with RESULT_OK, and a 15-second timer after resume reports when no fix or
 * no results came.
 */
package com.telmefen.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click, list, pull-loading, marker, info-window and POI-search listener,
 * so every callback below runs on this one instance.
 */
public class LocationActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, PoiSearch.OnPoiSearchListener {

    private AMap aMap;
    private MapView mapView;
    private XListView listView;
    private LocationAdapter adapter;
    /**
     * The adapter gets this same list instance, so each change here followed by
     * notifyDataSetChanged updates the rows; index 0 may hold the preselected place.
     */
    private List<PoiItem> data = new ArrayList<PoiItem>();
    /**
     * All four come from the launching intent's extras; a non-empty poiId makes showMapMark add
     * that place as a green pin and as the first row.
     */
    private String address, detail, poiId, city;
    private MarkerOptions selectedMarkerOptions;
    private TextView tvgeo;
    private BitmapDescriptor location;
    /**
     * Set only by LocationUpdateReceiver, so both stay 0 until the first fix; the resume timeout
     * treats a value of 0 or below as no fix.
     */
    private double lat, lng;
    private int currentPage = 1;// 当前页面，从1开始计数（POI搜索的页码从1开始）
    private PoiSearch.Query query;// Poi查询条件类
    PoiSearch poiSearch;
    private LocationUpdateReceiver locationUpdateReceiver;
    /**
     * Set true when a broadcast starts a search and cleared by onPoiSearched, so overlapping
     * broadcasts do not start a second search.
     */
    private boolean searching;
    /**
     * Runs the 15-second timeout posted in onResume; onDestroy removes its pending callbacks.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.location);

        listView = (XListView) findViewById(R.id.location_list);
        tvgeo = (TextView) findViewById(R.id.tv_geo);

        address = getIntent().getStringExtra("address");
        detail = getIntent().getStringExtra("detail");
        poiId = getIntent().getStringExtra("poiId");
        city = getIntent().getStringExtra("city");

        adapter = new LocationAdapter(this, data);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);

        location = BitmapDescriptorFactory.fromResource(R.drawable.point_red);

        // On a newly created activity both fields are still null, so this block always runs once;
        // it sets up the map and its listeners and also wires the back button.
        if (mapView == null || aMap == null) {
            mapView = (MapView) findViewById(R.id.map);
            // The MapView needs the saved state here; onResume, onPause, onSaveInstanceState and
            // onDestroy forward the matching lifecycle calls further down.
            mapView.onCreate(savedInstanceState);
            aMap = mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.setOnMarkerClickListener(this);
            aMap.setInfoWindowAdapter(this);
            findViewById(R.id.btn_back).setOnClickListener(this);
        }

        searching = false;
    }

    @Override
    public void onRefresh() {
        // Starts a new location request with the same receiver registration as onResume, then
        // shows the loading text and empties the list until a broadcast arrives.
        if (LocationService.isProviderEnabled(this)) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("Intent.ADDRESS_LIST_LOCATION_UPDATE");
            locationUpdateReceiver = new LocationUpdateReceiver();
            // Registering with the internal broadcast permission means only senders that hold it
            // can deliver this action.
            registerReceiver(locationUpdateReceiver, intentFilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
            Intent intent = new Intent("com.telmefen.service.locationService");
            Bundle bundle = new Bundle();
            bundle.putInt("category", Constants.LOCATION_SERVICE_START);
            intent.putExtras(bundle);
            // Setting the package limits the service intent to a service inside this app.
            intent.setPackage(getPackageName());
            startService(intent);
            tvgeo.setText(R.string.location_loading);
            data.clear();
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onLoadMore() {
        // Before the first fix no search has started, so there is nothing to page on.
        if (query == null) {
            listView.stopLoadMore();
            return;
        }
        // Only the page number changes; the query keeps its other criteria, and onPoiSearched
        // accepts a result only if its query equals this one.
        currentPage++;
        query.setPageNum(currentPage);// 设置查后一页
        poiSearch.searchPOIAsyn();
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery() {
        aMap.setOnMapClickListener(null);// 进行poi查询时清除掉地图点击事件

        // An empty keyword, a pipe-separated category list and the city as the area; the circular
        // bound set below narrows this to 1000 m around lat/lng.
        query = new PoiSearch.Query("",
                "\u5730\u540d\u5730\u5740\u4fe1\u606f|\u98ce\u666f\u540d\u80dc|\u4ea4\u901a\u8bbe\u65bd\u670d\u52a1|\u516c\u5171\u8bbe\u65bd|\u9053\u8def\u9644\u5c5e\u8bbe\u65bd|\u4f4f\u5bbf\u670d\u52a1|\u5546\u52a1\u4f4f\u5b85|\u653f\u5e9c\u673a\u6784\u53ca\u793e\u4f1a\u56e2\u4f53|\u91d1\u878d\u4fdd\u9669\u670d\u52a1|\u79d1\u6559\u6587\u5316\u670d\u52a1|\u533b\u7597\u4fdd\u5065\u670d\u52a1|\u4f53\u80b2\u4f11\u95f2\u670d\u52a1|\u751f\u6d3b\u670d\u52a1|\u8d2d\u7269\u670d\u52a1|\u9910\u996e\u670d\u52a1|\u6c7d\u8f66\u670d\u52a1|\u6c7d\u8f66\u7ef4\u4fee",
                city);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域
        // The page size of 20 is the same number onPoiSearched compares against to decide whether
        // another page may exist.
        query.setPageSize(20);// 设置每页最多返回多少条poiitem
        query.setLimitDiscount(false);
        query.setLimitGroupbuy(false);
        // The receiver resets currentPage to 1 before calling here, so a new search starts on the
        // first page.
        query.setPageNum(currentPage);
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(lat, lng), 1000, true));// 设置圆形搜索，中心点、半径（米）、是否按照距离排序
        poiSearch.searchPOIAsyn();// 开始搜索
        // The list stays hidden until a page with items arrives; an empty or failed first page
        // leaves it hidden and shows tvgeo instead.
        listView.setVisibility(View.GONE);
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        // The screen is gone (onDestroy nulled the views and the list).
        if (listView == null) return;
        searching = false;
        // A result is used only when rcode is 0 and its query equals the current one; any other
        // case shows the no-service text.
        if (rcode == 0 && result != null && result.getQuery() != null && result.getQuery().equals(query)) {// 是否是同一条
            List<PoiItem> poiis = result.getPois();
            // The first page (1) goes through this branch and replaces the list; pages from 2 on
            // are appended below.
            if (currentPage <= 1) {
                listView.stopRefresh();
                if (poiis != null && poiis.size() > 0) {
                    tvgeo.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    data.clear();
                    data.addAll(poiis);

                    showMapMark(poiis);// 显示mark
                    adapter.notifyDataSetChanged();
                    // A full page suggests more may exist: 20 items keeps the load-more footer,
                    // while 7 items hides it and ends loading.
                    if (poiis.size() >= 20) {
                        listView.showLoadMore(true);
                        listView.setHitText(R.string.xlistview_footer_hint_normal);
                    } else {
                        listView.showLoadMore(false);
                        listView.stopLoadMore(0);
                    }
                } else {
                    tvgeo.setVisibility(View.VISIBLE);
                    tvgeo.setText(R.string.tip_no_server);
                }
            } else {
                // The footer spinner stops whether or not this later page has items; an empty page
                // leaves the list, markers and footer as they were.
                listView.stopLoadMore();
                if (poiis != null && poiis.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    tvgeo.setVisibility(View.GONE);
                    data.addAll(poiis);
                    showMapMark(poiis);// 显示mark
                    adapter.notifyDataSetChanged();
                    if (poiis.size() >= 20) {
                        listView.showLoadMore(true);
                        listView.setHitText(R.string.xlistview_footer_hint_normal);
                    } else {
                        listView.showLoadMore(false);
                        listView.stopLoadMore(0);
                    }
                }
            }
        } else {
            tvgeo.setVisibility(View.VISIBLE);
            tvgeo.setText(R.string.tip_no_server);
        }

    }

    public void showMapMark(final List<PoiItem> poiis) {
        // Clearing removes every marker first, so after a later page only that page's red pins
        // plus the green pin remain.
        aMap.clear();
        // With a preselected poiId, a green pin built from the current lat/lng and the passed-in
        // address and detail is drawn, and on the first page the place is put at data index 0;
        // results with the same id are skipped below so it is not drawn twice.
        if (!TextUtils.isEmpty(poiId)) {
            PoiItem poiItem = new PoiItem(poiId, new LatLonPoint(lat, lng), address, detail);
            if (currentPage <= 1)
                data.add(0, poiItem);
            selectedMarkerOptions = new MarkerOptions().position(new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude()))
                    .title(poiItem.getTitle()).snippet(poiItem.getSnippet()).icon(BitmapDescriptorFactory.fromResource(R.drawable.point_green));
            if (selectedMarkerOptions != null) {
                aMap.addMarker(selectedMarkerOptions);
            }
        }

        for (PoiItem poiItem : poiis) {
            if (!TextUtils.equals(poiItem.getPoiId(), poiId)) {
                MarkerOptions markerItemOption = new MarkerOptions().position(
                        new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude())).title(poiItem.getTitle()).snippet(poiItem.getSnippet()).icon(location);
                aMap.addMarker(markerItemOption);
            }
        }
        // The camera always centres on the device fix at zoom 18, no matter which pins were drawn.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
        // the list has a header row, so list positions are shifted by one
        position = position - 1;
        // The header row gives -1 here and is ignored.
        if (position >= 0) {
            PoiItem poiItem = data.get(position);
            String cityCode = poiItem.getCityCode();
            // The launching intent is reused, so its original extras such as poiId go back to the
            // caller, now aimed at CreateNoteActivity.
            Intent intent = getIntent();
            intent.setClass(this, CreateNoteActivity.class);

            // New coordinates, title and city are added only when the item has a city code;
            // without one the caller gets the original extras unchanged.
            if (!TextUtils.isEmpty(cityCode)) {
                // The city name is read from a string resource whose name is built from the code,
                // for example cityCode "010" looks up "city_010".
                String city = getResources().getString(new Utils().getStringId(this, "city_" + cityCode));
                intent.putExtra("lat", poiItem.getLatLonPoint().getLatitude());
                intent.putExtra("lng", poiItem.getLatLonPoint().getLongitude());
                intent.putExtra("address", poiItem.getTitle());
                intent.putExtra("city", city);
            }
            // The result is set before finish so the caller receives it; the overridden finish
            // then plays the slide-down animation.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;

        default:
            break;
        }

    }

    /**
     * Reads straight from the list it was given, which is the activity's data list, so it shows
     * whatever the activity put there.
     */
    class LocationAdapter extends BaseAdapter {

        private Context context;
        private List<PoiItem> data;

        public LocationAdapter(Context context, List<PoiItem> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position index, not the PoiItem; onItemClick reads data directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            PoiItem poiItem = data.get(position);
            // Each row view is inflated once and keeps its child views in the tag, so recycled
            // rows skip the findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.location_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.location_name);
                holder.desc = (TextView) convertView.findViewById(R.id.location_desc);
                holder.logo = (ImageView) convertView.findViewById(R.id.location_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only row 0 shows the selection icon; that is the preselected place when a poiId was
            // given.
            if (position == 0) {
                holder.logo.setVisibility(View.VISIBLE);
            } else {
                holder.logo.setVisibility(View.GONE);
            }

            // The row title starts with its index, for example "3 " followed by the place title.
            holder.name.setText(position + " " + poiItem.getTitle());
            holder.desc.setText(poiItem.getSnippet());
            return convertView;
        }

        class ViewHolder {
            ImageView logo;
            TextView name;
            TextView desc;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the map's default marker-click handling in place after the info
        // window is shown.
        marker.showInfoWindow();
        return false;
    }

    @Override
    public View getInfoContents(Marker arg0) {
        // Returning null from both info-window methods leaves the map to draw its default window
        // with the marker's title and snippet.
        return null;
    }

    @Override
    public View getInfoWindow(Marker arg0) {
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // The receiver may already have unregistered itself in onReceive or in the timeout, and
        // unregisterReceiver throws for a receiver that is not registered, so the exception is
        // swallowed.
        try {
            if (locationUpdateReceiver != null)
                unregisterReceiver(locationUpdateReceiver);
        } catch (Exception e) {
            // receiver may already be unregistered
        }
        LocationService.closeAlertDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        MobclickAgent.onResume(this);
        // With the provider disabled, no receiver is registered, the service is not started and no
        // timeout is posted.
        if (LocationService.isProviderEnabled(this)) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("Intent.ADDRESS_LIST_LOCATION_UPDATE");
            locationUpdateReceiver = new LocationUpdateReceiver();
            registerReceiver(locationUpdateReceiver, intentFilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
            Intent intent = new Intent("com.telmefen.service.locationService");
            Bundle bundle = new Bundle();
            bundle.putInt("category", Constants.LOCATION_SERVICE_START);
            intent.putExtras(bundle);
            intent.setPackage(getPackageName());
            startService(intent);
            tvgeo = (TextView) findViewById(R.id.tv_geo);
            // After 15000 ms the receiver is removed; if no fix arrived the location error is
            // shown, and if a fix arrived but the list is still empty the no-service text is
            // shown.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // 移除监听器
                    try {
                        if (locationUpdateReceiver != null)
                            unregisterReceiver(locationUpdateReceiver);
                    } catch (Exception e) {
                        // receiver may already be unregistered
                    }
                    // lat and lng start at 0, so a value of 0 here means no broadcast came within
                    // the timeout.
                    if (lat <= 0 || lng <= 0) {

                        tvgeo.setVisibility(View.VISIBLE);
                        tvgeo.setText(R.string.location_error);
                    } else {

                        if (data == null || data.size() <= 0) {
                            tvgeo.setVisibility(View.VISIBLE);
                            tvgeo.setText(R.string.tip_no_server);
                        }
                    }
                }
            }, 15000);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot run against the views that are nulled below.
        handler.removeCallbacksAndMessages(null);
        // onPoiSearched checks this field and returns, so a search result that arrives after
        // destroy touches no views.
        listView = null;
        if (aMap != null)
            aMap.clear();
        aMap = null;
        if (mapView != null) {
            mapView.onDestroy();
            mapView.removeAllViews();
        }
        mapView = null;
        adapter = null;
        if (data != null)
            data.clear();
        data = null;
        address = null;
        detail = null;
        poiId = null;
        city = null;
        location = null;
        selectedMarkerOptions = null;
        tvgeo = null;
        query = null;
        poiSearch = null;
        locationUpdateReceiver = null;
        System.gc();
    }

    /**
     * Handles the first location broadcast after each registration and then unregisters itself, so
     * each registration yields at most one search.
     */
    class LocationUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("Intent.ADDRESS_LIST_LOCATION_UPDATE")) {
                // The position is copied from LocationService's static fields, not from the
                // intent's extras.
                lat = LocationService.currentLatitude;
                lng = LocationService.currentLongitude;
                try {
                    if (locationUpdateReceiver != null)
                        unregisterReceiver(locationUpdateReceiver);
                } catch (Exception e) {
                    // receiver may already be unregistered
                }
                // Sends the stop command to the same service, so location updates end once the
                // first fix has been taken.
                Intent locationIntent = new Intent("com.telmefen.service.locationService");
                Bundle bundle = new Bundle();
                bundle.putInt("category", Constants.LOCATION_SERVICE_STOP);
                locationIntent.putExtras(bundle);
                locationIntent.setPackage(getPackageName());
                startService(locationIntent);
                // Location broadcasts can arrive while a search is still running; this flag lets
                // only one search start, always from page 1.
                if (!searching) {
                    searching = true;
                    currentPage = 1;
                    doSearchQuery();
                }
            }

        }
    }
}
