/*
 * Connects the result of a social-platform authorization to the app's own login. When
 * authorization completes and no user is stored, onComplete takes the fields it needs from the
 * platform's user info, chosen by platform name, and passes them to login. login posts them in the
 * background; on success it saves the user, counters, notification flags and travel settings, then
 * calls loadMyTravel. loadMyTravel fetches the user's travels and ends with an OnLoginListener
 * call. Every failure ends in onError, while platform cancel and platform error both reach
 * onCancel.
 */
package com.telmefen.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginPlatformActionListener implements PlatformActionListener {

	/**
	 * Outcome callbacks. Once a server call is involved, they run on the main thread through
	 * AsyncTask.onPostExecute.
	 */
	public interface OnLoginListener {

		public void callback();

		public void onError();

		public void onCancel();

	}

	private Context context;
	private Dialog dialog;
	private OnLoginListener loginListener;

	public boolean isQqStatus() {
		return qqStatus;
	}

	public void setQqStatus(boolean qqStatus) {
		this.qqStatus = qqStatus;
	}

	private boolean qqStatus;

	public LoginPlatformActionListener(Context context, OnLoginListener loginListener) {
		this.context = context;
		this.loginListener = loginListener;
	}

	@Override
	public void onCancel(Platform platform, int action) {
		this.loginListener.onCancel();
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> userInfo) {
		// A user id that is already stored skips the server entirely and reports success.
		this.qqStatus = false;
		int userId = UserDefaults.getUser(this.context);
		if (userId > 0) {
			this.loginListener.callback();
		} else {
			// A name matching none of the three checks stays 1, so it is read with the first
			// platform's field keys.
			int platform = 1;
			if (SinaWeibo.NAME.equals(plat.getName())) {
				// 新浪微博
				platform = 1;
			}
			if (QZone.NAME.equals(plat.getName())) {
				// QQ
				platform = 2;
			}
			if (TencentWeibo.NAME.equals(plat.getName())) {
				// 腾讯微博
				platform = 3;
			}
			switch (platform) {
			case 1:
				String sinaId = "";
				String city = "";
				String userCover = "";
				String nickName = "";
				for (Map.Entry<String, Object> entry : userInfo.entrySet()) {
					// Keys that are absent leave their field as an empty string, and that empty
					// string is still sent to the server.
					if ("id".equals(entry.getKey())) {
						sinaId = entry.getValue().toString();
					}
					if ("name".equals(entry.getKey())) {
						nickName = entry.getValue().toString();
					}
					if ("location".equals(entry.getKey())) {
						city = entry.getValue().toString();
					}
					if ("avatar_large".equals(entry.getKey())) {
						userCover = entry.getValue().toString();
					}
				}
				this.login(this.context, this.loginListener, sinaId, "", nickName, city, userCover);
				break;

			case 2:
				// QZone results are reported as errors without contacting the server.
				this.loginListener.onError();
				break;

			case 3:
				String qqId = "";
				city = "";
				userCover = "";
				nickName = "";
				for (Map.Entry<String, Object> entry : userInfo.entrySet()) {
					if ("openid".equals(entry.getKey())) {
						qqId = entry.getValue().toString();
					}
					if ("nick".equals(entry.getKey())) {
						nickName = entry.getValue().toString();
					}
					if ("location".equals(entry.getKey())) {
						city = entry.getValue().toString();
					}
					if ("head".equals(entry.getKey())) {
						// The suffix is added before storing the cover; for example, a head of "X"
						// is saved as "X/180".
						userCover = entry.getValue().toString() + "/180";
					}
				}
				this.login(this.context, this.loginListener, "", qqId, nickName, city, userCover);
				break;
			}
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		// Platform errors are passed on as a cancellation, not through onError.
		this.loginListener.onCancel();
	}

	public void login(final Context context, final OnLoginListener onLoginListener, final String sinaId, final String qqId, final String nickName, final String city, final String cover) {
		// Without a network, the error is reported at once on the calling thread.
		if (!new Utils().hasNetWork(context)) {
			onLoginListener.onError();
		} else {
			// Read before the task starts, so the request carries the id stored at call time. An
			// id of 0 makes postUser leave the id field out.
			final int uid = UserDefaults.getUser(context);
			new AsyncTask<Object, Void, Map<String, Object>>() {

				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					return new HttpUtils().postUser(uid, sinaId, qqId, nickName, city, cover);

				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Map<String, Object> result) {
					// Success needs a "status" of exactly "success" and a user map with an id. A
					// missing travel map is allowed.
					if (result == null || result.get("status") == null || !"success".equals(result.get("status"))) {
						onLoginListener.onError();
					} else {
						@SuppressWarnings("unchecked")
						Map<String, Object> user = (Map<String, Object>) result.get("user");
						if (user == null || user.get("id") == null) {
							onLoginListener.onError();
						} else {
							@SuppressWarnings("unchecked")
							Map<String, Object> travel = (Map<String, Object>) result.get("travel");
							int travelId = 0;
							// Jackson produces an Integer for any id that fits in an int, which is
							// what this cast expects.
							Integer userId = (Integer) user.get("id");
							if (travel != null) {
								travelId = Commons.getMapInteger(travel, "id", 0);
								List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
								list.add(travel);
								DBUtils.insertTravelList(list);
							}
							// travelId stays 0 when the reply has no travel.
							UserDefaults.keepUser(context, userId, nickName, cover, travelId);

							int travelSum = Commons.getMapInteger(user, "travelSum", 0);
							int mileageSum = Commons.getMapInteger(user, "mileageSum", 0);
							int destinationSum = Commons.getMapInteger(user, "destinationSum", 0);
							UserDefaults.keepUserInfo(context, travelSum, destinationSum, mileageSum);
							//消息提醒
							int configLikeStatus = Commons.getMapInteger(user, "configLikeStatus", 0);
							int configCommentStatus = Commons.getMapInteger(user, "configCommentStatus", 0);
							int configReplyStatus = Commons.getMapInteger(user, "configReplyStatus", 0);
							int configSharedStatus = Commons.getMapInteger(user, "configSharedStatus", 0);
							int configFavoriteStatus = Commons.getMapInteger(user, "configFavoriteStatus", 0);
							int configWeatherStatus = Commons.getMapInteger(user, "configWeatherStatus", 0);
							int configEventStatus = Commons.getMapInteger(user, "configEventStatus", 0);
							//推送
							int remoteNotificationEnabled = Commons.getMapInteger(user, "remoteNotificationEnabled", 0);
							// 通知消息数改变
							context.sendBroadcast(new Intent("Intent.LOGIN_MESSAGE_ACTION"), null);
							// 通知信息
							UserDefaults.keepNotification(context, configLikeStatus, configCommentStatus, configReplyStatus, configSharedStatus, configFavoriteStatus, configWeatherStatus, configEventStatus);
							// 行程设置
							int sinaWeiboSyncStatus = Commons.getMapInteger(travel, "sinaWeiboSyncStatus", 1);
							int qqWeiboSyncStatus = Commons.getMapInteger(travel, "qqWeiboSyncStatus", 1);
							int noteWifiSyncEnabled = Commons.getMapInteger(travel, "noteWifiSyncEnabled", 0);
							int locationKeepEnabled = Commons.getMapInteger(travel, "locationKeepEnabled", 0);
							int locationServicesEnabled = Commons.getMapInteger(travel, "locationServicesEnabled", 0);
							// These settings come from the travel map, defaulting to 1 for the two
							// sync flags and 0 for the others; the push flag comes from the user
							// map. Right after this, keepWeiboSetting stores 1 for an empty
							// platform id and 0 otherwise.
							UserDefaults.keepTravelSetting(context, sinaWeiboSyncStatus, qqWeiboSyncStatus, noteWifiSyncEnabled, locationKeepEnabled, locationServicesEnabled, remoteNotificationEnabled);
							// 保存绑定微博信息
							UserDefaults.keepWeiboSetting(context, TextUtils.isEmpty(sinaId) ? 1 : 0, TextUtils.isEmpty(qqId) ? 1 : 0);
							// 登录成功后的动作,加载我的行程
							LoginPlatformActionListener.this.loadMyTravel(context, userId, onLoginListener);
						}
					}
					super.onPostExecute(result);
				}

			}.execute();
		}
	}

	public void loadMyTravel(final Context context, final int userId, final OnLoginListener onLoginListener) {
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				// The ids are in the query string, so JSON2Map sends the POST with no body.
				return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/myTravelList" + "?userId=" + userId + "&currentUserId=" + userId);
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				if (result == null || result.get("status") == null || !"success".equals(result.get("status"))) {
					onLoginListener.onError();
				} else {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
					// Both branches end in callback, so an empty travel list still counts as
					// success. Only a failed request or a non-success status leads to onError.
					if (list != null && list.size() > 0) {
						DBUtils.insertTravelList(list);
						onLoginListener.callback();
					} else {
						onLoginListener.callback();
					}
				}
				super.onPostExecute(result);
			}

		}.execute();
	}
}
