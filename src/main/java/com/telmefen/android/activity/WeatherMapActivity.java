/*
 * Shows a single place on an AMap 2D map with a weather marker and a multi-day forecast popup,
 * built from a map passed as the "map" extra of the intent. onCreate picks the title from city,
 * title or name, reads lat and lng, and parses the weatherJson string with Jackson into a list of
 * daily entries. The list is attached to the marker with setObject, and render reads it back from
 * there whenever the map asks for the info window. The MapView's lifecycle is forwarded from
 * onCreate, onResume, onPause, onSaveInstanceState and onDestroy.
 */
package com.telmefen.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.telmefen.android.R;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.TimeUtils;
import com.telmefen.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class WeatherMapActivity extends FragmentActivity implements View.OnClickListener, AMap.OnMarkerClickListener,
        AMap.InfoWindowAdapter {

    private AMap aMap;
    private MapView mapView;
    /**
     * Single inflated info window view, reused by getInfoWindow and getInfoContents; each render
     * writes over its slots rather than building a new view.
     */
    private View mWindow;
    private Utils utils = new Utils();
    // 标题
    private String title;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scenic_map);

        findViewById(R.id.btn_back).setOnClickListener(this);

        Map<String, Object> map = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            map = (Map<String, Object>) bundle.getSerializable("map");
        }

        // 根据省市区显示标题
        if (map.containsKey("city")) {
            title = map.get("city").toString();
        } else if (map.containsKey("title")) {
            title = map.get("title").toString();
        } else {
            title = map.get("name").toString();
        }

        ((TextView) this.findViewById(R.id.title)).setText(title);

        // 获取经纬度
        double lat = Commons.getMapDouble(map, "lat");
        double lng = Commons.getMapDouble(map, "lng");

        // 初始化地图对象
        if (mapView == null || aMap == null) {
            // Runs once, since the guard holds only while mapView and aMap are still unset.
            mWindow = getLayoutInflater().inflate(R.layout.map_window3, null);

            mapView = (MapView) findViewById(R.id.map);
            // The saved state goes to the MapView's own onCreate before getMap is called.
            mapView.onCreate(savedInstanceState);

            aMap = mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.setOnMarkerClickListener(this);
            aMap.setInfoWindowAdapter(this);

            // 设置中心点
            if (lat != 0) {

                String weatherJson = map.get("weatherJson").toString();
                List<Map<String, Object>> data = null;
                // A parse failure only prints the stack trace and leaves data null, so the marker
                // carries no forecast and imageId stays 0.
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    data = mapper.readValue(weatherJson, List.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int level = 0;
                int imageId = 0;
                if (data != null && data.size() > 0) {
                    for (Map<String, Object> w : data) {
                        int curLevel = Commons.getMapInteger(w, "level", 0);
                        // Only a strictly higher level replaces the icon, so ties keep the earlier
                        // entry: for levels 2, 3, 3 the icon comes from the second entry. Entries
                        // with level 0 or less never set it.
                        if (curLevel > level) {
                            level = curLevel;
                            imageId = utils.getWeatherId(this, w, 0);
                        }
                    }
                }

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(lat, lng)).title(" ").snippet(" ")
                        .icon(BitmapDescriptorFactory.fromResource(imageId));

                // Centres on the marker's position at zoom level 10 before the marker is added.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerOptions.getPosition(), 10));
                Marker marker = aMap.addMarker(markerOptions);
                // The parsed list is carried on the marker so that render can read it back through
                // getObject.
                marker.setObject(data);
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    // 监听标注物被点击事件
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker-click handling as well.
        marker.showInfoWindow();
        return false;
    }

    // 自定义infowindow窗口内容
    @Override
    public View getInfoContents(Marker marker) {
        render(marker, mWindow);
        return mWindow;
    }

    // 自定义infowindow窗口
    @Override
    public View getInfoWindow(Marker marker) {
        render(marker, mWindow);
        return mWindow;
    }

    public void render(Marker marker, View view) {

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> data = (List<Map<String, Object>>) marker.getObject();

        // Today's date in yyyy-MM-dd form is compared with each entry's weatherTime through
        // Commons.getDifferDays; the absolute value is used, so a day before and a day after land
        // in the same slot.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (data != null && data.size() > 0) {
            for (Map<String, Object> w : data) {
                TextView weatherUi = null;
                ImageView weatherIconUi = null;
                String time = (String) w.get("weatherTime");

                int dayDistance = Commons.getDifferDays(today, time);
                dayDistance = Math.abs(dayDistance);
                // Entries one, two or three days away fill slots 1 to 3; slot 1 is titled with the
                // place name, and slots 2 and 3 with TimeUtils.getWeekTime of the entry's date.
                // Entries 0 days away, or 4 or more days away, fill no slot.
                if (dayDistance == 1) {
                    TextView titleUi = (TextView) view.findViewById(R.id.map_marker_weather_day1_title);
                    weatherUi = ((TextView) view.findViewById(R.id.map_marker_weather_day1_content));
                    weatherIconUi = (ImageView) view.findViewById(R.id.map_marker_weather_day1_icon);
                    titleUi.setText(title);

                } else if (dayDistance == 2) {
                    TextView titleUi = (TextView) view.findViewById(R.id.map_marker_weather_day2_title);
                    weatherUi = ((TextView) view.findViewById(R.id.map_marker_weather_day2_content));
                    weatherIconUi = (ImageView) view.findViewById(R.id.map_marker_weather_day2_icon);
                    titleUi.setText(TimeUtils.getWeekTime(time));

                } else if (dayDistance == 3) {
                    TextView titleUi = (TextView) view.findViewById(R.id.map_marker_weather_day3_title);
                    weatherUi = ((TextView) view.findViewById(R.id.map_marker_weather_day3_content));
                    weatherIconUi = (ImageView) view.findViewById(R.id.map_marker_weather_day3_icon);
                    titleUi.setText(TimeUtils.getWeekTime(time));
                }

                if (weatherUi != null) {
                    String weather = (String) w.get("dayWeather");
                    String dayTemperature = (String) w.get("dayTemperature");
                    String nightTemperature = (String) w.get("nightTemperature");

                    // The day temperature loses its ℃ sign and the night one keeps it: for
                    // dayWeather Sunny, 25℃ and 18℃, the text is Sunny 25~18℃.
                    if (!TextUtils.isEmpty(dayTemperature)) {
                        weather += " " + dayTemperature.replace("℃", "");
                    }

                    if (!TextUtils.isEmpty(nightTemperature)) {
                        weather += "~" + (String) w.get("nightTemperature");
                    }

                    weatherUi.setText(weather);
                }

                if (weatherIconUi != null) {
                    // Asks getWeatherId with 1 here, against 0 for the marker icon in onCreate.
                    int weatherId = utils.getWeatherId(this, w, 1);
                    weatherIconUi.setImageDrawable(getResources().getDrawable(weatherId));
                }
            }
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
        utils = null;
        // Removes the map's markers before the MapView itself is destroyed.
        if (aMap != null) {
            aMap.clear();
        }
        aMap = null;

        if (mapView != null) {
            mapView.onDestroy();
            mapView.removeAllViews();
        }
        mapView = null;

        if (mWindow != null) {
            mWindow.destroyDrawingCache();
        }
        mWindow = null;
        title = null;
        System.gc();
    }
}
