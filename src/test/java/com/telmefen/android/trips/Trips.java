package com.telmefen.android.trips;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.telmefen.android.R;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.LoginPlatformActionListener;
import com.telmefen.android.utils.UserDefaults;

import stubserver.TravelServer;

/** What the trip tests share: a fresh server, a signed-in user, waiting for the app's background work. */
final class Trips {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void freshServer() {
		TravelServer.start();
		TravelServer.reset();
		ShareSDK.setAccount(SinaWeibo.NAME, null);
	}

	/** Signs in with a Sina Weibo account the way LoginView does; returns the user id. */
	static int login(String name) {
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("id", "sina-" + name);
		account.put("name", name);
		account.put("location", "杭州");
		account.put("avatar_large", "http://image.travelapp.example/user/" + name + "/");
		ShareSDK.setAccount(SinaWeibo.NAME, account);
		final boolean[] done = new boolean[1];
		Platform sina = ShareSDK.getPlatform(app(), SinaWeibo.NAME);
		sina.setPlatformActionListener(new LoginPlatformActionListener(app(), new LoginPlatformActionListener.OnLoginListener() {
			public void callback() {
				done[0] = true;
			}

			public void onError() {
			}

			public void onCancel() {
			}
		}));
		sina.showUser(null);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		return UserDefaults.getUser(app());
	}

	/** Starts a trip on the server for the user, with route points (lat, lng, time ...); returns its id. */
	@SuppressWarnings("unchecked")
	static int serverTrip(int userId, String title, Object... points) {
		HttpUtils http = new HttpUtils();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("userId", "" + userId));
		form.add(new BasicNameValuePair("travelId", "0"));
		form.add(new BasicNameValuePair("title", title));
		int travelId = (Integer) ((Map<String, Object>) http.JSON2Map(Constants.HTTP_URL_SAVE_TRAVEL, form).get("travel")).get("id");
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < points.length; i += 3) {
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"lat\":").append(points[i]).append(",\"lng\":")
					.append(points[i + 1]).append(",\"createTime\":\"").append(points[i + 2]).append("\",\"status\":1}");
		}
		form.clear();
		form.add(new BasicNameValuePair("travelId", "" + travelId));
		form.add(new BasicNameValuePair("json", json.append("]").toString()));
		http.JSON2Map(Constants.DOMAIN + "/v1/travelPointSave", form);
		return travelId;
	}

	/** Draws the screen once, as the display would (the map reports itself loaded after its first draw). */
	static void draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Runs the main looper until the app's AsyncTasks and the work they posted are done. */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			pause();
		}
	}

	/** Waits for the server to have answered a request on the path (e.g. "/v1/travelDetail"). */
	static void requested(final String path) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return TravelServer.lastForm(path) != null;
			}
		});
		settle();
	}

	static void until(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				ShadowLooper.idleMainLooper();
				pause();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The text of the newest message strip (AppMsg) the screen shows, or null. */
	static String message(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			TextView text = (TextView) content.getChildAt(i).findViewById(R.id.text);
			if (text != null && text.isShown()) {
				return text.getText().toString();
			}
		}
		return null;
	}

	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
