package com.telmefen.android.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 开机后查询一次未读消息数：有新消息时在状态栏提示并广播显示消息标记，然后停止。
 */
public class NotificationService extends Service {
	private static final int NOTIFICATION_ID = 813814;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final int userId = UserDefaults.getUser(this);
		if (userId > 0 && new Utils().hasNetWork(this)) {
			new AsyncTask<Void, Void, Map<String, Object>>() {
				@Override
				protected Map<String, Object> doInBackground(Void... params) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("userId", "" + userId));
					nameValuePairs.add(new BasicNameValuePair("time", UserDefaults.getNotificationTime(NotificationService.this)));
					return new HttpUtils().JSON2Map(Constants.HTTP_URL_NOTIFICATION_COUNT, nameValuePairs);
				}

				@Override
				protected void onPostExecute(Map<String, Object> result) {
					if (result != null && "success".equals(result.get("status")) && (Integer) result.get("count") > 0) {
						showNotification();
						sendBroadcast(new Intent(Constants.SHOW_NOTIFICATION_ACTION), null);
					}
					stopSelf();
				}
			}.execute();
		} else {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Tapping the notice opens the message list, as an opened push notice does (code 6).
	 */
	private void showNotification() {
		String text = getString(R.string.notification_receive);
		Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
		Intent intent = new Intent(this, MenuActivity.class);
		intent.putExtra("code", 6);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, getString(R.string.app_name), text, pi);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
