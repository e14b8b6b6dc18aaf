/*
 * Collects shared helpers that the app's screens call on one Utils instance: network checks,
 * status-bar notifications, resource-id lookup by name, string and time trimming, image URL
 * building and loading, share text and images, map and weather icon selection, like and privacy
 * requests, guide dialogs, height animations and launching navigation apps. The network helpers
 * run an AsyncTask whose doInBackground calls HttpUtils.JSON2Map and whose onPostExecute, on the
 * UI thread, acts only when the reply's "status" is "success", then updates DBUtils, the views and
 * sends broadcasts. Icon helpers build a drawable name from map fields and resolve it through
 * getResId. Shared state is the static share-image path and a per-instance cache of image display
 * options keyed by size.
 */
package com.telmefen.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.telmefen.android.R;
import com.telmefen.android.share.ShareListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 工具类
 * 
 */
public class Utils {
	/**
	 * Cached absolute path of the fallback share image; static, so every Utils instance shares it,
	 * and reset to an empty string when writing the file fails so the next call tries again.
	 */
	static String SHARE_IMAGE;
	/**
	 * Appended to the image loader's cache directory to form SHARE_IMAGE.
	 */
	static String FILE_NAME="/share.jpg";
	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public boolean checkNetWork(Context context) {
		// A null context yields false without showing any message.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
				// 设备联网
				return true;
			} else {
				// Only this branch needs the context to be an Activity, because the no-network
				// message is an AppMsg bound to it; hasNetWork below performs the same check with
				// no message.
				new AppMsg((Activity) context).makeText((Activity) context).show();
				return false;
			}
		}
		return false;
	}

	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public boolean hasNetWork(Context context) {
		// Same test as checkNetWork but silent, so it is the one used by the background helpers
		// and by callers that must not show UI.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
				// 设备联网
				return true;
			}
		}
		return false;
	}

	public void showNotification(Context context, int resid, boolean autoHide) {
		// Resolves the string resource and delegates, so both overloads share one notification id
		// and the same auto-hide behaviour.
		showNotification(context, context.getResources().getString(resid),
				autoHide);
	}

	/**
	 * One id for every message, so each call replaces the notification left by the previous one
	 * instead of stacking.
	 */
	public final int NOTIFICATION_ID = 813813;// 通知的id

	/**
	 * 状态栏显示错误信息
	 * 
	 * @param context
	 */
	public void showNotification(Context context, String text,
			boolean autoHide) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any earlier message first, so only the newest text is on the status bar.
		nm.cancel(NOTIFICATION_ID);
		long when = System.currentTimeMillis();
		final Notification notification = new Notification(R.drawable.icon,
				text, when);
		// Wraps an empty Intent, so tapping the notification opens no particular screen.
		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(),
				0);
		notification.setLatestEventInfo(context,
				context.getString(R.string.app_name), text, pi);
		// FLAG_INSISTENT makes the notification sound repeat until it is cancelled, which is one
		// reason for the timed cancel below.
		notification.flags = Notification.FLAG_INSISTENT;
		nm.notify(NOTIFICATION_ID, notification);
		if (autoHide) {
			// The Handler binds to the calling thread's Looper, so this method must run on a
			// thread that has one, normally the UI thread; the cancel fires 3000 ms later.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					nm.cancel(NOTIFICATION_ID);
				}
			}, 3000);
		}
	}

	/**
	 * Looks up a drawable by its lowercased name in the app's own package, for example
	 * "Accident3_Red" becomes "accident3_red"; returns 0 when the name is null, the context is
	 * null or no drawable has that name.
	 */
	public int getResId(Context context, String name) {
		int resId = 0;
		if (context != null && name != null) {
			ApplicationInfo appInfo = context.getApplicationInfo();
			resId = context.getResources().getIdentifier(name.toLowerCase(),
					"drawable", appInfo.packageName);
		}
		return resId;
	}

	/**
	 * Same lookup as getResId but for string resources; 0 also means not found.
	 */
	public int getStringId(Context context, String name) {
		int resId = 0;
		if (context != null && name != null) {
			ApplicationInfo appInfo = context.getApplicationInfo();
			resId = context.getResources().getIdentifier(name.toLowerCase(),
					"string", appInfo.packageName);
		}
		return resId;
	}

	/**
	 * 格式化地址，去除省、市、区的重复内容
	 * 
	 * @param address
	 * @param province
	 * @param city
	 * @param country
	 * @return
	 */
	public String getFormatAddress(String address, String province,
			String city, String country) {
		// Null or empty addresses come back unchanged.
		if (TextUtils.isEmpty(address))
			return address;
		// replace removes every occurrence, not just a prefix; for example "Prov City Dist Lane 3"
		// with "Prov", "City" and "Dist" becomes "   Lane 3", and the final step strips all spaces
		// to give "Lane3".
		if (!TextUtils.isEmpty(province))
			address = address.replace(province, "");
		if (!TextUtils.isEmpty(city))
			address = address.replace(city, "");
		if (!TextUtils.isEmpty(country))
			address = address.replace(country, "");
		return address.replace(" ", "");
	}

	/**
	 * 格式化时间
	 * 
	 * @param time
	 *            //如：2014-04-23 00:00
	 * @return 2014-04-23 00:00
	 */
	public String getFormatTime2(String time) {
		// Keeps the first 16 characters, the length of a "yyyy-MM-dd HH:mm" value, which drops
		// seconds or anything after them; strings of 16 characters or fewer are returned as they
		// are.
		if (!TextUtils.isEmpty(time) && time.length() > 16) {
			time = time.substring(0, 16);
		}
		return time;
	}
	
	/**
	 * 格式化时间，去掉年
	 * 
	 * @param time
	 *            //如：2014-04-23 00:00
	 * @return 04-23 00:00
	 */
	public String getFormatTime3(String time) {
		if (!TextUtils.isEmpty(time) && time.length() > 16) {
			// Characters 5 to 15 skip the "yyyy-" prefix; an input of exactly 16 characters is not
			// longer than 16, so it is returned with its year still in place.
			time = time.substring(5, 16);
		}
		return time;
	}

	/**
	 * 判断是否是今天，如果是返回true
	 * 
	 * @param time
	 * @return
	 */
	public boolean isToday(String time) {
		if (time == null || "".equals(time)) {
			return false;
		}
		// The whole string must equal today's date in "yyyy-MM-dd" form, using the device's
		// default time zone; a value with a time part appended never matches.
		SimpleDateFormat dateTimeFormatHour = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String today = dateTimeFormatHour.format(date);
		if (time.equals(today)) {
			return true;
		}
		return false;
	}

	/**
	 * 设置日程的私有状态
	 * 
	 * @param context
	 */
	public void setTravelPrivate(final Context context, final int travelId,
			final int status) {
		// Without a network nothing is sent and no message is shown.
		if (hasNetWork(context)) {
			new AsyncTask<Object, Void, Map<String, Object>>() {
				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					HttpUtils httpUtils = new HttpUtils();
					// Sends travelId and status as query parameters on a GET URL; JSON2Map's reply
					// map, or null, is handed to onPostExecute.
					Map<String, Object> map = httpUtils.JSON2Map(
							Constants.DOMAIN + "/v1/travelPrivate?travelId="
									+ travelId + "&type=" + status);
					return map;
				}

				protected void onPostExecute(Map<String, Object> result) {
					if (result != null && "success".equals(result.get("status"))) {
						// The local copy is updated only after the server reports success, so the
						// database never runs ahead of the server.
						DBUtils.updateTravel(travelId, status, new Date(), false);
						// The action is the literal text "Intent.ACTION_NOTE_MESSAGE"; receivers
						// must register that exact string.
						context.sendBroadcast(new Intent(
								"Intent.ACTION_NOTE_MESSAGE"), null);
						Toast.makeText(
								context,
								status == 0 ? R.string.set_private_on
										: R.string.set_private_off,
								Toast.LENGTH_SHORT).show();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	/**
	 * 设置日记的得分
	 * 
	 * @param context
	 * @param v
	 * @param map
	 * @param userId
	 */
	public void setNoteScore(final Context context, ImageView v,
			final TextView tvLikeSum, final Map<String, Object> map,
			final int userId) {
		// playLike toggles the tag before it is read below, so obj reflects the new state: a null
		// tag here means the tag held 0 before this tap. The animation and the toggle also run
		// when there is no network and nothing is sent.
		playLike(v);
		Object obj = v.getTag(R.id.tag_like);
		boolean like = obj == null;// 判断是变红还是变灰
		// The map must hold Integer values under "id" and "likeSum"; a missing key or another
		// number type fails on the unboxing cast.
		final int noteId = (Integer) map.get("id");
		final int score = (Integer) map.get("likeSum");
		if (hasNetWork(context)) {
			// Copied into a final local so the anonymous AsyncTask can capture it; true sends
			// status "1", false sends "0".
			final boolean flag = like;
			new AsyncTask<Object, Void, Map<String, Object>>() {
				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("noteId", String
							.valueOf(noteId)));
					nameValuePairs.add(new BasicNameValuePair("userId", String
							.valueOf(userId)));
					if (flag) {
						nameValuePairs.add(new BasicNameValuePair("status", "1"));
					} else {
						nameValuePairs.add(new BasicNameValuePair("status", "0"));
					}
					HttpUtils httpUtils = new HttpUtils();
					Map<String, Object> map = httpUtils.JSON2Map(
							Constants.DOMAIN + "/v1/noteScoreSave",nameValuePairs);
					return map;
				}

				protected void onPostExecute(Map<String, Object> result) {
					if (result != null && "success".equals(result.get("status"))) {
						Integer exists = (Integer) result.get("exists");
						// A reply whose "exists" is not 1 shows the not-found message and leaves
						// the count, the map and the database as they were.
						if (exists != 1) {
							new AppMsg((Activity) context).makeText(
									(Activity) context, R.string.not_find).show();
							return;
						}
						int likeSum;
						// With flag true the count goes down by one and is clamped at 0, otherwise
						// it goes up by one; for example likeSum 3 gives 2 or 4, and likeSum 0
						// with flag true stays 0.
						if(flag){
							likeSum = score-1;
							if(likeSum<0){
								likeSum = 0;
							}
						}else{
							likeSum = score+1;
						}
						if (likeSum < 0) {
							likeSum = 0;
						}
						// A count of zero shows the word "赞" instead of the digit.
						tvLikeSum.setText(likeSum > 0 ? ("" + likeSum) : "赞");
						// Writes back into the caller's map so lists built from it show the new
						// count and like flag without reloading.
						map.put("likeSum", likeSum);
						map.put("likeFlag", flag ? 0 : 1);
						DBUtils.updateNote(noteId, likeSum, flag ? 0 : 1);
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	/**
	 * 根据事件点赞
	 * 
	 * @param context
	 * @param v
	 * @param map
	 * @param userId
	 */
	public void setNoteScore(final Context context, ImageView v, final Map<String, Object> map,
			final int userId,final Handler.Callback callback) {
		// Unlike the other overload this one guards against a null map, returning before any
		// animation.
		if(map==null){
			return;
		}
		playLike(v);
		Object obj = v.getTag(R.id.tag_like);
		boolean like = obj == null;// 判断是变红还是变灰
		final int noteId = (Integer) map.get("id");
		final int score = (Integer) map.get("likeSum");
		if (hasNetWork(context)) {
			final boolean flag = like;
			new AsyncTask<Object, Void, Map<String, Object>>() {
				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("noteId", String
							.valueOf(noteId)));
					nameValuePairs.add(new BasicNameValuePair("userId", String
							.valueOf(userId)));
					if (flag) {
						nameValuePairs.add(new BasicNameValuePair("status", "1"));
					} else {
						nameValuePairs.add(new BasicNameValuePair("status", "0"));
					}
					HttpUtils httpUtils = new HttpUtils();
					Map<String, Object> map = httpUtils.JSON2Map(
							Constants.DOMAIN + "/v1/noteScoreSave",nameValuePairs);
					return map;
				}

				protected void onPostExecute(Map<String, Object> result) {
					if (result != null && "success".equals(result.get("status"))) {
						Integer exists = (Integer) result.get("exists");
						if (exists != 1) {
							new AppMsg((Activity) context).makeText(
									(Activity) context, R.string.not_find).show();
							return;
						}
						// Stores 0 as the like count with the new like flag; the callback, invoked
						// with a null Message, is how the caller learns of success, and it is not
						// called on failure or when the note no longer exists.
						DBUtils.updateNote(noteId, 0, flag ? 0 : 1);
						callback.handleMessage(null);
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	/**
	 * 赞动态效果
	 * 
	 * @param v
	 */
	public void playLike(final ImageView v) {
		// The tag alternates between null and 0 on every call, and the value read here, before the
		// toggle, decides which image the animation ends on.
		final Object obj = v.getTag(R.id.tag_like);
		if (obj == null) {
			v.setTag(R.id.tag_like, 0);// 灰色
		} else {
			v.setTag(R.id.tag_like, null);// 红色
		}
		AnimatorSet set = new AnimatorSet();
		// Both axes go 1 to 2 to 1 together over 500 ms, a single pop; the nineoldandroids
		// animators let this run on platform versions without the built-in property animation API.
		Animator sx = ObjectAnimator.ofFloat(v, "scaleX", 1f, 2f, 1f);
		Animator sy = ObjectAnimator.ofFloat(v, "scaleY", 1f, 2f, 1f);
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				v.setImageResource(R.drawable.but_review4);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// A tag that was null before the toggle ends on but_review4, otherwise on
				// but_review1.
				if (obj == null) {
					v.setImageResource(R.drawable.but_review4);
				} else {
					v.setImageResource(R.drawable.but_review1);
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		set.play(sy).with(sx);
		set.setDuration(500);
		set.start();
	}

	/**
	 * 设置服务提示
	 * 
	 * @param content
	 * @param img1
	 * @param img2
	 * @param img3
	 * @param img4
	 */
	public void setServerLogo(String content, ImageView img1, ImageView img2,
			ImageView img3, ImageView img4) {
		// Each keyword check is independent, so one string can light several icons; an icon whose
		// keyword is absent keeps whatever image it already had, as nothing is reset here.
		if (content != null && !"".equals(content)) {
			if (content.indexOf("加油站") >= 0) {
				img1.setImageResource(R.drawable.facility1s);
			}
			if (content.indexOf("汽修") >= 0 || content.indexOf("维修") >= 0) {
				img2.setImageResource(R.drawable.facility2s);
			}
			if (content.indexOf("停车场") >= 0) {
				img3.setImageResource(R.drawable.facility3s);
			}
			if (content.indexOf("餐厅") >= 0) {
				img4.setImageResource(R.drawable.facility4s);
			}
		}
	}

	/**
	 * 设置极光推送的别名
	 * 
	 * @param activity
	 * @param userId
	 */
	public void setAlias(Context activity, int userId) {
		// The push alias is the user id written in decimal, for example 42 becomes "42"; the
		// callback ignores the result code.
		String alias = "" + userId;
		JPushInterface.setAlias(activity, alias, new TagAliasCallback() {
			@Override
			public void gotResult(int arg0, String arg1, Set<String> arg2) {

			}
		});
	}

	/**
	 * 取得事件LOGO
	 * 
	 * @param context
	 * @param map
	 * @return
	 */
	public int getExceptionId(Context context, Map<String, Object> map) {
		if (map == null) {
			return 0;
		}
		// Builds a drawable name from two map fields; for example exceptionId 3 and level 2 give
		// "accident3_yellow", and a map with neither key gives "accident1_blue".
		String imgId = "accident";
		if (map.containsKey("exceptionId")) {
			imgId += map.get("exceptionId").toString();
		} else {
			imgId += "1";
		}
		if (map.containsKey("level")) {
			String level = map.get("level").toString();
			// A level other than 1, 2 or 3 adds no colour suffix, so the lookup is for a bare name
			// such as "accident3", and the result is 0 if no such drawable exists.
			if ("1".equals(level)) {
				imgId += "_blue";
			} else if ("2".equals(level)) {
				imgId += "_yellow";
			} else if ("3".equals(level)) {
				imgId += "_red";
			}
		} else {
			imgId += "_blue";
		}
		return getResId(context, imgId);
	}

	/**
	 * 取得天气图标ID
	 * 
	 * @param context
	 * @param map
	 * @param type  0取_b图标 1取_c图标
	 * @return
	 */
	public int getWeatherId(Context context, Map<String, Object> map, int type) {
		// Type 0 means the "_b" icon set and type 1 the "_c" set; a null map gives weather4_b or
		// weather4_c, and any other type leaves weather4_b.
		int resId = R.drawable.weather4_b;
		if (map == null) {
			if(type!=0){
				resId = R.drawable.weather4_c;
			}
		} else {
			String imgId = "weather";
			// For example dayWeatherType 7 with type 1 looks up "weather7_c"; a map without the
			// key uses weather type 4.
			if (map.containsKey("dayWeatherType")) {
				imgId += map.get("dayWeatherType").toString();
			} else {
				imgId += "4";
			}
			if (type == 0) {
				imgId += "_b";
				resId = getResId(context, imgId);
				if (resId == 0) {
					resId = R.drawable.weather4_b;
				}
			} else if (type == 1) {
				imgId += "_c";
				resId = getResId(context, imgId);
				if (resId == 0) {
					// A missing "_c" drawable falls back to the "_b" default rather than
					// weather4_c.
					resId = R.drawable.weather4_b;
				}
			}
		}
		return resId;
	}

	/**
	 * 地图显示地点 根据type取得LOGO,isUser生成相关的ID
	 * 
	 * @param result
	 * @return
	 */
	public int getMapImageId(Context context, Map<String, Object> result,
			int category) {
		int imageId = R.drawable.map_icon1;
		// "type" is required and must be an Integer, even for entries that have "isUser" and never
		// use it.
		int type = (Integer) result.get("type");
		// Category 0 picks from the grey icon set and 1 from the coloured "s" set; any other
		// category returns map_icon1.
		if (category == 0) {
			// 灰色
			if (result.containsKey("isUser")) {
				imageId = R.drawable.map_icon1;
			} else {
				switch (type) {
				case 1:
					imageId = R.drawable.map_icon2;
					break;
				case 2:
					List<Map<String, Object>> data = (List<Map<String, Object>>) result
							.get("weather");
					// Uses the first weather entry dated today; if none matches, the icon stays
					// map_icon1.
					for (Map<String, Object> map : data) {
						String time = (String) map.get("weatherTime");
						if (isToday(time)) {
							// Both categories ask getWeatherId for the "_b" icon, so weather icons
							// do not change between grey and colour.
							imageId = getWeatherId(context, map,0);
							break;
						}
					}
					break;
				case 3:
					imageId = R.drawable.map_icon5;
					break;
				case 4:
					imageId = R.drawable.map_icon3;
					break;
				case 5:
					imageId = R.drawable.map_icon4;
					break;
				case 7:
					imageId = R.drawable.map_icon6;
					break;
				case 8:
					// Event icons come from the level-coloured accident drawables and can be 0
					// when the name has no drawable.
					imageId = getExceptionId(context, result);
					break;
				default:
					imageId = R.drawable.map_icon1;
					break;
				}
			}
		} else if (category == 1) {
			// 颜色
			if (result.containsKey("isUser")) {
				// In this branch the default for an unmatched type is map_icon1s, but a weather
				// entry with no reading for today keeps the initial map_icon1.
				imageId = R.drawable.map_icon1s;
			} else {
				switch (type) {
				case 1:
					imageId = R.drawable.map_icon2s;
					break;
				case 2:
					List<Map<String, Object>> data = (List<Map<String, Object>>) result
							.get("weather");
					for (Map<String, Object> map : data) {
						String time = (String) map.get("weatherTime");
						if (isToday(time)) {
							imageId = getWeatherId(context, map,0);
							break;
						}
					}
					break;
				case 3:
					imageId = R.drawable.map_icon5s;
					break;
				case 4:
					imageId = R.drawable.map_icon3s;
					break;
				case 5:
					imageId = R.drawable.map_icon4s;
					break;
				case 7:
					imageId = R.drawable.map_icon6s;
					break;
				case 8:
					imageId = getExceptionId(context, result);
					break;
				default:
					imageId = R.drawable.map_icon1s;
					break;
				}
			}
		}
		return imageId;
	}

	/**
	 * 地图显示地点 规划时用
	 * 
	 * @param type
	 * @return
	 */
	public int getMapImageId(int type) {
		// Type 2 keeps this initial value, so weather shares facility_1 with type 4, type 6 and
		// unknown types.
		int imageId = R.drawable.facility_1;
		switch (type) {
		case 1:
			imageId = R.drawable.facility_5;
			break;
		case 2:
			break;
		case 3:
			imageId = R.drawable.facility_3;
			break;
		case 4:
			imageId = R.drawable.facility_1;
			break;
		case 5:
			imageId = R.drawable.facility_2;
			break;
		case 7:
			imageId = R.drawable.facility_4;
			break;
		case 8:
			imageId = R.drawable.facility_7;
			break;
		default:
			imageId = R.drawable.facility_1;
			break;
		}
		return imageId;
	}

	/**
	 * 取得事件LOGO
	 * 
	 * @param level
	 * @return
	 */
	public int getEventLogo(int level, int categoryId) {
		// Both arguments are ignored; every caller gets the same blue accident icon.
		return R.drawable.accident1_blue;
	}

	/**
	 * 分享图片信息到新浪，QQ，微信等
	 * 
	 * @param context
	 * @param travelMap
	 * @param isFinish
	 */
	public void shareImage(final Context context,
			final Map<String, Object> travelMap ,boolean isFinish) {
		String image = null;
		String text = null;
		// travelMap must hold an Integer "id", a non-null "cover" when isFinish is false, and a
		// non-null "title"; missing "shortUrl" falls back to the site's domain.
		int travelId = (Integer) travelMap.get("id");
		if(isFinish){
			// A finished trip uses the server-side share image under the id's folder path from
			// getIdPath; an ongoing trip uses its cover URL with the 270 size suffix.
			image = Constants.HTTP_URL_SHARE_IMAGE+getIdPath(travelId)+"/share.jpg";
		}else{
			image = travelMap.get("cover").toString() + "270.jpg";
		}
		if (TextUtils.isEmpty(image)) {
			image = initShareImagePath(context);
		}
		String url = (String) travelMap.get("shortUrl");
		if (url == null) {
			url = Constants.DOMAIN;
		}
		if (!TextUtils.isEmpty(image)) {
			if (isFinish) {
				// Missing numeric fields default to 0, except daySum, which defaults to 1, so the
				// text never says a trip lasted zero days.
				text = "我分享了@" + travelMap.get("userName") + " 的[" + travelMap.get("title").toString() +
						"],旅程一共" + Commons.getMapInteger(travelMap, "peopleNumber", 0) + "个人去了" + 
						Commons.getMapInteger(travelMap, "destinationSum", 0)+"个景点，行驶了" + 
						Commons.getMapInteger(travelMap, "daySum", 1) + "天" + 
						Commons.getMapInteger(travelMap, "mileageSum", 0) + "km，还发了" + 
						Commons.getMapInteger(travelMap, "photoSum", 0) + "张图片，共计花费:" + 
						Commons.getMapDouble(travelMap, "cost") +"元 " + "详细:" +
						url;
				// Calling onClick directly with a null view starts the same share flow a tapped
				// share button would.
				new ShareListener(context, text, image, url,false).onClick(null);
			} else {
				text = "我分享了@" + travelMap.get("userName") + " 的[" + travelMap.get("title").toString() +
						"],旅程进行了" + Commons.getMapInteger(travelMap, "daySum", 1) + "天" + 
						Commons.getMapInteger(travelMap, "mileageSum", 0) + "km，精彩内容还在路上！ " + 
						url;
				new ShareListener(context, text, image, url,false).onClick(null);
			}
		}
	}

	public String initShareImagePath(Context context) {
		// Returns the cached path without touching the disk after the first success.
		if (!TextUtils.isEmpty(SHARE_IMAGE)) {
			return SHARE_IMAGE;
		}
		Bitmap pic;
		try {
			SHARE_IMAGE = StorageUtils.getCacheDirectory(context)
					.getAbsolutePath() + FILE_NAME;
			File file = new File(SHARE_IMAGE);
			// The bitmap is written only when the file is absent, so a file left by an earlier run
			// is reused as it is.
			if (!file.exists()) {
				file.createNewFile();
				pic = BitmapFactory.decodeStream(context.getResources()
						.openRawResource(R.drawable.share_weibo));
				FileOutputStream fos = new FileOutputStream(file);
				// Quality 100 is the highest JPEG quality.
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} catch (Throwable e) {
			SHARE_IMAGE = "";
		}
		return SHARE_IMAGE;
	}

	/**
	 * 设置标签的LOGO
	 * 
	 * @param resources
	 * @param tag
	 * @return
	 */
	public int getTagImageId(Resources resources, String tag) {
		int imgId = 0;
		// Compares against the localized tag names in order and stops at the first match; tag must
		// be non-null, and an unknown tag falls through to tag1, the same image as the eating tag.
		if (tag.equals(resources.getString(R.string.tag_eat))) {
			imgId = R.drawable.tag1;
		} else if (tag.equals(resources.getString(R.string.tag_room))) {
			imgId = R.drawable.tag2;
		} else if (tag.equals(resources.getString(R.string.tag_camping))) {
			imgId = R.drawable.tag3;
		} else if (tag.equals(resources.getString(R.string.tag_scenic))) {
			imgId = R.drawable.tag4;
		} else if (tag.equals(resources.getString(R.string.tag_shopping))) {
			imgId = R.drawable.tag5;
		} else if (tag.equals(resources.getString(R.string.tag_play))) {
			imgId = R.drawable.tag6;
		} else if (tag.equals(resources.getString(R.string.tag_photo))) {
			imgId = R.drawable.tag7;
		} else if (tag.equals(resources.getString(R.string.tag_go))) {
			imgId = R.drawable.tag8;
		} else if (tag.equals(resources.getString(R.string.tag_arrive))) {
			imgId = R.drawable.tag9;
		} else if (tag.equals(resources.getString(R.string.tag_oil))) {
			imgId = R.drawable.tag10;
		} else if (tag.equals(resources.getString(R.string.tag_server))) {
			imgId = R.drawable.tag11;
		} else if (tag.equals(resources.getString(R.string.tag_modify))) {
			imgId = R.drawable.tag12;
		} else if (tag.equals(resources.getString(R.string.tag_congestion))) {
			imgId = R.drawable.tag13;
		} else if (tag.equals(resources.getString(R.string.tag_weather))) {
			imgId = R.drawable.tag14;
		} else if (tag.equals(resources.getString(R.string.tag_event))) {
			imgId = R.drawable.tag15;
		}
		if (imgId == 0) {
			imgId = R.drawable.tag1;
		}
		return imgId;
	}

	/**
	 * Cuts to len characters and appends "...", for example "abcdef" with len 4 becomes "abcd...";
	 * text of len characters or fewer, null or empty is returned unchanged.
	 */
	public String getShortText(String text, int len) {
		if (!TextUtils.isEmpty(text)) {
			if (text.length() > len) {
				return text.substring(0, len) + "...";
			}
		}
		return text;
	}
	
	/**
	 * 换算图片的地址
	 * @param imageUrl String 需要处理的图片地址
	 * @param size int 图片大小
	 * @return
	 */
	public String getImageUrl(String imageUrl,int size){
		if (imageUrl.endsWith(".jpg") || imageUrl.endsWith(".png")) {
			if (imageUrl.startsWith("/")) {
				imageUrl = "file://" + imageUrl;
			}
		} else {
			// Otherwise the value is treated as a folder of sized images, for example "photos/7"
			// with size 100 becomes "photos/7/100.jpg"; imageUrl must not be null.
			if (imageUrl.endsWith("/")) {
				imageUrl += size + ".jpg";
			} else {
				imageUrl += "/" + size + ".jpg";
			}
		}
		return imageUrl;
	}
	
	/**
	 * 显示图片
	 * @param imageUrl
	 * @param size
	 * @param imageView
	 */
	public void displayImage(String imageUrl, int size, ImageView imageView) {
		// The second test is true when imageUrl is a prefix of "/180", such as "/", "/1", "/18" or
		// "/180"; these show the size's default image without a request.
		if (TextUtils.isEmpty(imageUrl) || "/180".startsWith(imageUrl)) {
			int defaultImg = getDefaultImg(size);
			imageView.setImageResource(defaultImg);
		} else {
			imageUrl = getImageUrl(imageUrl, size);
			try{
				ImageLoader.getInstance().displayImage(imageUrl, imageView,getCacheImageOptions(size));
			}catch(OutOfMemoryError e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * One options object per requested size, built on first use; a plain HashMap, so it is meant
	 * for the UI thread and lives as long as this Utils instance.
	 */
	private Map<Integer,DisplayImageOptions> optionsMap = new HashMap<Integer, DisplayImageOptions>();
	
	/**
	 * 取得DisplayImageOptions，有缓存
	 * @param size
	 * @return
	 */
	public DisplayImageOptions getCacheImageOptions(int size){
		DisplayImageOptions options = null;
		if(optionsMap.containsKey(size)){
			options = optionsMap.get(size);
		}else{
			options = getDisplayImageOptions(size);
			optionsMap.put(size, options);
		}
		return options;
	}
	
	/**
	 * 取得DisplayImageOptions
	 * @param size
	 * @return
	 */
	private static DisplayImageOptions getDisplayImageOptions(int size){
		DisplayImageOptions options = null;
		int defaultImg = getDefaultImg(size);
		// Both branches build identical options; the only thing that varies with size is the
		// placeholder from getDefaultImg, used while loading, for an empty URI and on failure.
		if(size==80){
			options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImg)
				.showImageForEmptyUri(defaultImg)
				.showImageOnFail(defaultImg)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.build();
		}else{
			options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImg)
				.showImageForEmptyUri(defaultImg)
				.showImageOnFail(defaultImg)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.build();
		}
		return options;
	}
	
	/**
	 * 根据图片大小取得默认图
	 * @param size
	 * @return
	 */
	private static int getDefaultImg(int size) {
		int imgId = R.drawable.default_img100;
		// Sizes 320 and 240 share one placeholder; any size not listed gets default_img100.
		if (size == 56) {// 头像小
			imgId = R.drawable.default_img56;
		} else if (size == 80) {// 头像大
			imgId = R.drawable.default_p80;
		} else if (size == 100) {
			imgId = R.drawable.default_img100;
		} else if (size == 320) {
			imgId = R.drawable.default_img240;
		} else if (size == 240) {
			imgId = R.drawable.default_img240;
		} else if (size == 180) {
			imgId = R.drawable.default_att240;
		} else if (size == 270) {
			imgId = R.drawable.default_img600;
		} else if (size == 853) {
			imgId = R.drawable.default_img640;
		} else if (size == 300) {
			imgId = R.drawable.default_att;
		}
		return imgId;
	}

	/**
	 * 分享图片时取得要分享的路径
	 * @param bmUrl
	 * @param photoType 2小图
	 * @return
	 */
	public  String getShareImagePath(String bmUrl,int photoType){
		// Only remote URLs without an explicit ".jpg" get a size suffix: photoType 2 asks for 240,
		// anything else 320, matching the names that displayImage cached under.
		if(bmUrl.indexOf("http")>=0 && !bmUrl.endsWith(".jpg")){
			if(bmUrl.endsWith("/")){
				if(photoType==2){
					bmUrl+="240.jpg";
				}else{
					bmUrl+="320.jpg";
				}
			}else{
				if(photoType==2){
					bmUrl+="/240.jpg";
				}else{
					bmUrl+="/320.jpg";
				}
			}
		}
		ImageLoader imageLoader = ImageLoader.getInstance();
		DiscCacheAware cache = imageLoader.getDiscCache();
		// Only looks in the image loader's disk cache and downloads nothing, so the result is null
		// until that exact URL has been displayed and cached.
		File file = cache.get(bmUrl);
		if(file!=null){
			return file.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * 分享图片时取得要分享的路径,大图分享用
	 * @param bmUrl
	 * @param photoType 2小图
	 * @return
	 */
	public  String getShareBigImagePath(String bmUrl,int photoType){
		// Same as getShareImagePath but with the larger 480 and 853 sizes.
		if(bmUrl.indexOf("http")>=0 && !bmUrl.endsWith(".jpg")){
			if(bmUrl.endsWith("/")){
				if(photoType==2){
					bmUrl+="480.jpg";
				}else{
					bmUrl+="853.jpg";
				}
			}else{
				if(photoType==2){
					bmUrl+="/480.jpg";
				}else{
					bmUrl+="/853.jpg";
				}
			}
		}
		ImageLoader imageLoader = ImageLoader.getInstance();
		DiscCacheAware cache = imageLoader.getDiscCache();
		File file = cache.get(bmUrl);
		if(file!=null){
			return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * 取得未读消息数
	 * @param mActivity
	 * @param mNewMsg
	 * @param userId
	 * @param time
	 */
	public void loadNotification(final Activity mActivity,final TextView mNewMsg,
			final int userId,final String time) {
		// Runs without a network check; on failure the result is null and nothing changes.
		new AsyncTask<Void, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userId", ""+ userId));
				nameValuePairs.add(new BasicNameValuePair("time", time));
				HttpUtils httpUtils = new HttpUtils();
				Map<String, Object> map = httpUtils.JSON2Map(
						Constants.DOMAIN + "/v1/newNotificationCount",nameValuePairs);
				return map;
			}
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				if (result != null&& "success".equals(result.get("status"))) {
					int count = (Integer) result.get("count");
					// A count of zero leaves the badge's visibility as it was instead of hiding
					// it.
					if (count > 0) {
						mNewMsg.setVisibility(View.VISIBLE);
						Intent intent = new Intent(
								"Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
						mActivity.sendBroadcast(intent, null);
					}
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
    public void animateCollapsing(View view,AnimatorListenerAdapter listener) {
        // Animates the layout height from the current measured height down to 0; visibility is
        // left alone, so the listener must hide or remove the view if needed.
        int origHeight = view.getHeight();
        ValueAnimator animator = createHeightAnimator(view,origHeight, 0);
        animator.addListener(listener);
        animator.start();
    }

    public void animateExpanding(View view) {
    	// Made visible before measuring so the view takes part in layout while it grows.
    	view.setVisibility(View.VISIBLE);
        // UNSPECIFIED specs let the view report its full natural height, not one clipped by the
        // parent, which becomes the animation's end value.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);

        // The height ends as a fixed pixel value, not wrap_content, so later content changes do
        // not resize the view.
        ValueAnimator mAnimator = createHeightAnimator(view,0, view.getMeasuredHeight());
        mAnimator.start();
    }

    /**
     * Uses the animator's default duration; callers that need another must set it.
     */
    private ValueAnimator createHeightAnimator(final View view,int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Reassigning the same LayoutParams object is what triggers a new layout pass;
                // writing the field alone would not redraw.
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }
    
	/**
	 * 设置日记的私有状态
	 * 
	 * @param context
	 */
	public void setNotePrivate(final Context context, final int noteId,
			final int type) {
		// Runs without a network check; a null reply changes nothing.
		new AsyncTask<Object, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				HttpUtils httpUtils = new HttpUtils();
				Map<String, Object> map = httpUtils.JSON2Map(
						Constants.DOMAIN + "/v1/notePrivate?noteId=" + noteId + "&type=" + type);
				return map;
			}

			protected void onPostExecute(Map<String, Object> map) {
				if (map != null && "success".equals(map.get("status"))) {
					Integer exists = (Integer) map.get("exists");
					// Only an existing note is updated locally and confirmed; otherwise a
					// status-bar message is shown and auto-hidden after 3 seconds.
					if (exists == 1) {
						DBUtils.updateNote(noteId, type);
						Toast.makeText(
								context,
								type == 0 ? R.string.set_private_on
										: R.string.set_private_off,
								Toast.LENGTH_SHORT).show();
						context.sendBroadcast(new Intent(
								"Intent.ACTION_NOTE_MESSAGE"), null);
					} else {
						showNotification(context, context.getString(R.string.not_find), true);
					}
					// Sent for any successful reply, whether or not the note existed, so listeners
					// refresh either way.
					context.sendBroadcast(new Intent(
							"Intent.ACTION_NOTE_CHANGE_MESSAGE"), null);
				}
				super.onPostExecute(map);
			}
		}.execute();
	}

	
	public  String getIdPath(int id){
		// Adding 1000000 pads the id to at least seven digits and the last six are split into
		// three two-digit folders, lowest first; for example id 123 becomes "1000123" and the path
		// "23/01/00".
		String idStr = Long.toString(1000000 + id);
		return idStr.substring(idStr.length()-2, idStr.length()) + "/" + 
				idStr.substring(idStr.length()-4, idStr.length()-2) + "/" + 
				idStr.subSequence(idStr.length()-6, idStr.length()-4);
	}
	
	/**
	 * 事件提示
	 * @param context
	 */
	public void guide1(final Context context){
		// A stored false means the guide was already dismissed, so it is shown only once.
		final boolean show = UserDefaults.readGuide(context, "guide1");
		if(show){
			final AlertDialog dlg = new AlertDialog.Builder(context).create();
			dlg.setCancelable(false);
			// The window attributes and content are set after show(), because show() is what
			// creates the dialog's own content, and setting the view afterwards replaces it.
			dlg.show();
			WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			dlg.getWindow().setAttributes(params);
			View view = LayoutInflater.from(context).inflate(R.layout.guide, null);
			View img = view.findViewById(R.id.img_tip);
			TextView txt = (TextView) view.findViewById(R.id.txt_tip);
			updateRule(img, txt ,0);
			// The tag holds the current guide step; here there is only step 0, which the first tap
			// ends.
			view.setTag(0);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					UserDefaults.keepGuide(context, "guide1", false);
				}
			});
			dlg.getWindow().setContentView(view);
		}
	}
	
	/**
	 * 事件提示
	 * @param context
	 */
	public void guide2(final Context context){
		final boolean show = UserDefaults.readGuide(context, "guide2");
		if(show){
			final AlertDialog dlg = new AlertDialog.Builder(context).create();
			dlg.setCancelable(false);
			dlg.show();
			WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			dlg.getWindow().setAttributes(params);
			final View view = LayoutInflater.from(context).inflate(R.layout.guide, null);
			final View img = view.findViewById(R.id.img_tip);
			final TextView txt = (TextView) view.findViewById(R.id.txt_tip);
			updateRule(img, txt ,1);
			view.setTag(1);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag records the step: the first tap moves from step 1 to step 2 and the
					// second closes the dialog and stores that the guide was seen.
					int step = (Integer) v.getTag();
					if(step==1){
						updateRule(img, txt ,2);
						view.setTag(2);
					}else if(step==2){
						dlg.dismiss();
						UserDefaults.keepGuide(context, "guide2", false);
					}
				}
			});
			dlg.getWindow().setContentView(view);
		}
	}
	/**
	 * Type 0 keeps the layout's own text and gravity and only repositions them; types 1 and 2 also
	 * swap in the second or third tip text.
	 */
	private void updateRule(View img,TextView txt,int type){
		int rule = 9;// RelativeLayout.ALIGN_PARENT_LEFT;
		if(type==1){
			rule = 14;//RelativeLayout.CENTER_HORIZONTAL;
			txt.setText(R.string.guide_2);
			txt.setGravity(Gravity.CENTER);
		}else if(type==2){
			rule = 11;//RelativeLayout.ALIGN_PARENT_RIGHT;
			txt.setText(R.string.guide_3);
			txt.setGravity(Gravity.RIGHT);
		}
		// New LayoutParams replace those from the layout file, so any margins or rules declared
		// there are dropped on each call.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(rule);
		img.setLayoutParams(p);
		RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The text is placed under the tip image and aligned with the same horizontal rule, so
		// both move together.
		tp.addRule(RelativeLayout.BELOW,R.id.img_tip);
		tp.addRule(rule);
		txt.setLayoutParams(tp);
	}
	
	/**
	 * (lat, lng) is the start point and (geoLat, geoLng) the destination; list positions 0, 1 and
	 * 2 pick the first, second and third navigation app, and any exception while building or
	 * showing the chooser is swallowed.
	 */
	public void geo(final Activity activity, final double lat, final double lng,
			final double geoLat,final double geoLng) {
		try {
			final String[] array = new String[] {"使用百度地图导航","使用高德地图导航",
					"使用Google Maps导航"};
			Dialog dialog = new AlertDialog.Builder(activity).setTitle(
					R.string.select_navigation).setItems(array,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								if (isInstalled("com.baidu.BaiduMap")) {
									try {
										// The app is reached through an intent URI naming its
										// scheme and package, with driving mode and the
										// destination labelled "终点"; a malformed URI is only
										// printed.
										Intent intent = Intent
												.getIntent("intent://map/direction?"
														+ "origin=latlng:" + lat
														+ "," + lng
														+ "|name=&destination="
														+ "latlng:" + geoLat
														+ "," + geoLng
														+ "|name="
														+ "终点"
														+ "&mode="
														+ "driving"
														+ "&referer="
														+ "com.telmefen.android"
														+ "|"
														+ "telmefen"
														+ "#Intent;scheme="
														+ "bdapp"
														+ ";package="
														+ "com.baidu.BaiduMap"
														+ ";end");
										intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
										activity.startActivity(intent); // 启动调用
									} catch (URISyntaxException e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(activity,
											R.string.baidu_map_inavailable,
											Toast.LENGTH_SHORT).show();
								}
							} else if (which == 1) {
								if (isInstalled("com.autonavi.minimap")) {
									// This app receives only the destination, so it navigates from
									// the device's current position.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://navi?sourceApplication="+
											"telmefen"+"&lat="+
											geoLat+"&lon="+geoLng+"&dev=1"+
											"&style=2"));
									intent.setPackage("com.autonavi.minimap");
									intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
									activity.startActivity(intent); // 启动调用
								} else {
									Toast.makeText(activity,
											R.string.amap_inavailable,
											Toast.LENGTH_SHORT).show();
								}
							} else if (which == 2) {
								if (isInstalled("com.google.android.apps.maps")) {
									Intent intent = new Intent(
											android.content.Intent.ACTION_VIEW,
											Uri.parse("http://ditu.google.cn/maps?f=d&source=s_d&"
													+ "saddr=" + lat + ","
													+ lng + "&daddr=" + geoLat
													+ "," + geoLng
													+ "&hl=zh"));
									intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
									// Setting the class name sends the directions URL to the maps
									// app's activity instead of letting the system offer a
									// browser.
									intent.setClassName(
											"com.google.android.apps.maps",
											"com.google.android.maps.MapsActivity");
									activity.startActivity(intent);
								} else {
									Toast.makeText(activity,
											R.string.google_map_inavailable,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}).create();
			dialog.show();
		} catch (Exception e) {
		}
	}
    
    private static boolean isInstalled(String packageName) {
        // Treats an app as installed when a directory with its package name exists under the app
        // data path.
        return new File("/data/data/" + packageName).exists();
    }
    
    public Bitmap getBitmapFromView(View view) {  
        // The view must already be laid out, since a width or height of 0 makes createBitmap
        // throw; ARGB_8888 takes 4 bytes per pixel, so a 720 by 1280 view needs 3,686,400 bytes.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(returnedBitmap);  
        Drawable bgDrawable =view.getBackground();  
        // The background is painted first, or white when there is none, so transparent areas come
        // out white in the image.
        if (bgDrawable!=null)   
            bgDrawable.draw(canvas);   
        else    
            canvas.drawColor(Color.WHITE);   
        view.draw(canvas);   
        return returnedBitmap;
    }
}
