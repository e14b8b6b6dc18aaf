package com.telmefen.android.browse;

import static com.telmefen.android.browse.Browse.text;
import static com.telmefen.android.browse.Browse.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telmefen.android.R;
import com.telmefen.android.activity.ScenicMapActivity;
import com.telmefen.android.activity.ServerActivity;
import com.telmefen.android.activity.WeatherMapActivity;
import com.telmefen.android.utils.Constants;

import stubserver.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	@Before
	public void server() {
		TravelServer.start();
		TravelServer.reset();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> notice(int type) {
		int userId = Browse.user("sina-notice", "看天");
		for (Map<String, Object> m : (List<Map<String, Object>>) Browse.HTTP.JSON2Map(Constants.DOMAIN + "/v1/notificationList?userId=" + userId + "&cur=1").get("result")) {
			if ((Integer) m.get("type") == type) {
				return m;
			}
		}
		throw new AssertionError("no notice of type " + type);
	}

	/** job 7: a destination's map; with a fix, the navigation chooser */
	@Test
	public void destinationMapOffersNavigation() throws Exception {
		Browse.gpsOn();
		ScenicMapActivity a = Robolectric.buildActivity(ScenicMapActivity.class,
				new Intent().putExtra("title", "故宫").putExtra("lat", 39.9163).putExtra("lng", 116.3972)).setup().get();
		assertEquals("故宫", text(a, R.id.title));
		Browse.fix(39.90, 116.40);
		View navigate = a.findViewById(R.id.btn_hot_search);
		assertEquals(View.VISIBLE, navigate.getVisibility());
		navigate.performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, chooser.getListView().getAdapter().getCount());
	}

	/** job 8: a weather alert from the notification list on its map, today's forecast in the marker's window */
	@Test
	public void weatherAlertOnItsMap() throws Exception {
		Bundle args = new Bundle();
		args.putSerializable("map", (Serializable) notice(6));
		WeatherMapActivity a = Robolectric.buildActivity(WeatherMapActivity.class, new Intent().putExtras(args)).setup().get();
		assertEquals("北京", text(a, R.id.title));
		assertEquals("北京", text(a, R.id.map_marker_weather_day1_title));
		assertEquals("晴 25~13℃", text(a, R.id.map_marker_weather_day1_content));
	}

	/** job 8: a service point from search: details, distance from the fix, phone to call, navigation */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void servicePointWithDistanceCallAndNavigation() throws Exception {
		Browse.gpsOn();
		ServerActivity a = Robolectric.buildActivity(ServerActivity.class,
				new Intent().putExtra("serverId", 1).putExtra("name", "居庸关服务区")).setup().get();
		until(() -> a.findViewById(R.id.server_title).getVisibility() == View.VISIBLE);
		assertEquals("tel:01069771234", ((TextView) a.findViewById(R.id.server_phone)).getUrls()[0].getURL());
		Browse.fix(40.0, 116.0);
		assertEquals("32.43 km", text(a, R.id.server_distance));
		a.findViewById(R.id.btn_navigation).performClick();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}
}
