/*
 * Shows the signed-in user's notifications in a pull-to-refresh list. It fetches pages from the
 * server and caches the first page in the local database. The lifecycle methods pick between a
 * login prompt, the cached page and a server refresh. onRefresh and onLoadMore set the page
 * counter and call asyncTask, whose onPostExecute replaces or extends the list shared with
 * NotificationAdapter. Broadcast receivers handle logout and the unread badge, and a tap opens a
 * different screen depending on the entry's type.
 */
package com.telmefen.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.EventActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.NewsActivity;
import com.telmefen.android.activity.NoteActivity;
import com.telmefen.android.activity.ScenicDetailActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.activity.WeatherMapActivity;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.TimeUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.LoginView;
import com.telmefen.android.view.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own click, item-click and XListView listener, so every user action and list
 * callback arrives at methods of this class.
 */
public class NotificationFragment extends Fragment implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener,
		XListView.IXListViewListener {
	/**
	 * The adapter holds this same list. Change it in place with clear or addAll and then call
	 * notifyDataSetChanged; reassigning it would leave the adapter showing the old list.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * A value of 0 or below counts as logged out. It is re-read from UserDefaults in
	 * onActivityCreated, updateListEnable and the login callback, and the logout broadcast sets it
	 * to zero.
	 */
	private int userId;
	/**
	 * Page number sent to the server, starting at 1. Refresh resets it, load-more increments it,
	 * and a failed later page steps it back.
	 */
	private int cur = 1;
	private XListView listView;
	private NotificationAdapter notificationAdapter;
	private LoginView loginView;
	private Button tip;
	private LogoutReceiver logoutReceiver;
	private View newNotification;
	/**
	 * True only after a page of 10 or more entries, or after a failed later page; onLoadMore does
	 * nothing while it is false.
	 */
	private boolean more;
	private NotificationHitReceiver notification;
	/**
	 * Posts the delayed header resets. onDestroy clears its queue so that no pending runnable
	 * reaches the nulled listView.
	 */
	private Handler handler = new Handler();

	public NotificationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_notification, container, false);
		rootView.findViewById(R.id.btn_menu).setOnClickListener(this);
		tip = (Button) rootView.findViewById(R.id.no_notification_tip_view);
		tip.setOnClickListener(this);
		listView = (XListView) rootView.findViewById(R.id.list_notification);
		listView.setPullLoadEnable(true);
		notificationAdapter = new NotificationAdapter(getActivity(), data);
		listView.setAdapter(notificationAdapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		// Pull-up loading is enabled, but the footer stays hidden until a full page arrives.
		listView.showLoadMore(false);
		// Badge view handed to NotificationHitReceiver on every resume.
		newNotification = (TextView) rootView.findViewById(R.id.menu_notification_count);
		listView.setRefreshTime(UserDefaults.getTime(getActivity(),
				"UPDATE_TIME_NOTIFICATION_LIST"));
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_menu) {
			((MenuActivity) getActivity()).showMenu();
		}
		else if (v.getId() == R.id.no_notification_tip_view) {
			// Without a user the tip opens the login view. With one, it hides the tip, shows the
			// list and starts a refresh that comes back through onRefresh.
			if (userId <= 0) {
				showLogin();
			} else {
				v.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listView.startRefresh();
			}
		}
	}

	@Override
	public void onRefresh() {
		// Restarting at page 1 makes onPostExecute replace the data instead of appending to it.
		cur = 1;
		asyncTask(true);
	}

	@Override
	public void onLoadMore() {
		if (more) {
			cur += 1;
			asyncTask(false);
		}
	}

	/**
	 * Both the URL and the branch taken in onPostExecute read cur, so callers must set cur before
	 * calling this.
	 */
	private void asyncTask(final boolean refresh) {
		new AsyncTask<Object, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				String url = Constants.DOMAIN + "/v1/notificationList?userId="
						+ userId + "&cur=" + cur;
				return new HttpUtils().JSON2Map(url);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				// the screen was destroyed while the request ran
				if (listView == null)
					return;
				// The header spinner stops first, so every outcome ends it, failure included.
				listView.stopRefresh(true);
				// Cleared up front, so only a full page or a failed later page sets it back to
				// true.
				more = false;
				// Success requires the status value to be exactly "success". A null result, a
				// missing status or any other value goes to the error branch.
				if (result != null && result.get("status") != null && "success".equals((String) result.get("status"))) {
					List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
					if (cur <= 1) {
						// The fetch time is stored even when the first page turns out to be empty.
						UserDefaults.setNotificationbyTime(getActivity(), Commons.getTime());
						// An empty first page returns early. The old list, the cache and the
						// footer stay as they were, and updateListEnable is skipped.
						if (list == null || list.size() <= 0) {
							return;
						}
						UserDefaults.keepTime(getActivity(), "UPDATE_TIME_NOTIFICATION_LIST");
						listView.setRefreshTime(UserDefaults.getTime(getActivity(),
								"UPDATE_TIME_NOTIFICATION_LIST"));
						// The cache is replaced wholesale by the first page; load() reads it back
						// when the menu reports no pending notification.
						DBUtils.deleteNotification();
						DBUtils.insertNotificationList(list);
						// The system tray entries and the menu indicator are cleared because the
						// list now matches the server.
						JPushInterface.clearAllNotifications(getActivity());
						clearNotification();
						data.clear();
						data.addAll(list);
						notificationAdapter.notifyDataSetChanged();
						handler.postDelayed(new Runnable() {
							public void run() {
								listView.stopRefresh(true);
							}
						}, 1000);
						// 10 entries count as a full page, so more may follow. For example, 10
						// entries show the footer and set more, while 7 entries hide it and show
						// the no-more text.
						if (list.size() >= 10) {
							listView.showLoadMore(true);
							listView.setHitText(R.string.xlistview_footer_hint_normal);
							more = true;
						} else {
							listView.showLoadMore(false);
							listView.stopLoadMore();
							listView.setHitText(R.string.no_more);
						}
					} else {
						// Later pages are appended to the list only; they are never written to the
						// database.
						listView.stopLoadMore();
						// An empty later page leaves more false, so further load-more calls stop.
						if (list == null || list.size() <= 0) {
							return;
						}
						data.addAll(list);
						notificationAdapter.notifyDataSetChanged();
						handler.postDelayed(new Runnable() {
							public void run() {
								listView.stopRefresh(true);
							}
						}, 1000);
						if (list.size() >= 10) {
							listView.showLoadMore(true);
							listView.setHitText(R.string.xlistview_footer_hint_normal);
							more = true;
						} else {
							listView.showLoadMore(false);
							listView.stopLoadMore();
							listView.setHitText(R.string.no_more);
						}
					}
					// Switches between the list and the empty tip after the data has changed.
					updateListEnable();
					super.onPostExecute(result);
				} else {
					// A failed later page is asked for again by the next load-more.
					if (cur > 1) {
						// For example, if page 3 fails, cur becomes 2, and the next onLoadMore
						// increments it back to 3.
						cur--;
						more = true;
						listView.stopLoadMore();
					}
					// The same error toast is shown whether the first page or a later page failed.
					new AppMsg(getActivity()).makeText(getActivity(), R.string.tip_server_error).show();
				}
			}
		}.execute();
	}

	/**
	 * The host activity is cast to MenuActivity here and throughout the class, so the fragment
	 * must be attached to one.
	 */
	private void clearNotification() {
		((MenuActivity) getActivity()).clearNotification();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read before choosing between the login prompt and loading.
		userId = UserDefaults.getUser(getActivity());
		IntentFilter logout = new IntentFilter();
		logout.addAction("Intent.ACTION_LOGOUT_MESSAGE");
		logoutReceiver = new LogoutReceiver();
		// Only senders holding the permission can reach this receiver. It stays registered until
		// onDestroy, unlike the badge receiver.
		getActivity().registerReceiver(logoutReceiver, logout, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		if (userId <= 0) {
			showLogin();
		} else {
			load();
		}
		MobclickAgent.onEvent(getActivity(), "E048");
	}

	@SuppressWarnings("serial")
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// position 0 is the list header
		int i = index - 1;
		// Index 0, the header, becomes -1 and is ignored. Indices past the data, such as the
		// footer, are also ignored.
		if (i < 0) {
			return;
		}
		if (i >= data.size()) {
			return;
		}
		Map<String, Object> m = data.get(i);
		int type = (Integer) m.get("type");
		int read = Commons.getMapInteger(m, "read", 0);
		// The first tap marks the entry read both in memory and in the database, so the adapter
		// greys it and later cache loads keep it read.
		if (read == 0) {
			m.put("read", 1);
			DBUtils.updateNotification((Integer) m.get("id"), 1);
			notificationAdapter.notifyDataSetChanged();
			handler.postDelayed(new Runnable() {
				public void run() {
					listView.stopRefresh(true);
				}
			}, 1000);
		}
		// Types below 5 all open NoteActivity with a category. Types 2 and 3 map to 1, type 4 to
		// 2, and any other to 0; for example, type 3 sends category 1.
		if (type < 5) {
			int category = 0;
			if (type == 2 || type == 3) {
				category = 1;
			}
			if (type == 4) {
				category = 2;
			}
			Intent intent = new Intent(getActivity(), NoteActivity.class);
			intent.putExtra("noteId", (Integer) m.get("noteId"));
			intent.putExtra("travelTitle", (String) m.get("travelTitle"));
			intent.putExtra("category", category);
			intent.putExtra("refresh", true);
			startActivity(intent);
			if (type == 1) {
				MobclickAgent.onEvent(getActivity(), "E054");
			}
			if (type == 2) {
				MobclickAgent.onEvent(getActivity(), "E053");
			}
			if (type == 4) {
				MobclickAgent.onEvent(getActivity(), "E055");
			}
		} else {
			// Each higher type reads its id from a different key, and type 6 passes the whole
			// entry map. Types above 9 only mark the entry read.
			if (type == 5) {
				Intent intent = new Intent(getActivity(),
						TravelDetailActivity.class);
				intent.putExtra("travelId", (Integer) m.get("travelId"));
				intent.putExtra("title", (String) m.get("travelTitle"));
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "E051");
			} else if (type == 6) {
				Intent intent = new Intent(getActivity(),
						WeatherMapActivity.class);
				Bundle args = new Bundle();
				args.putSerializable("map", (Serializable) m);
				intent.putExtras(args);
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "E049");
			} else if (type == 7) {
				Intent intent = new Intent(getActivity(), EventActivity.class);
				intent.putExtra("eventId", (Integer) m.get("messageId"));
				intent.putExtra("title", (String) m.get("title"));
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "E050");
			} else if (type == 8) {
				Intent intent = new Intent(getActivity(), NewsActivity.class);
				intent.putExtra("newsId",
						Commons.getMapInteger(m, "advertId", 0));
				intent.putExtra("title", (String) m.get("title"));
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "E056");
			} else if (type == 9) {
				Intent intent = new Intent(getActivity(),
						ScenicDetailActivity.class);
				intent.putExtra("scenicId",
						Commons.getMapInteger(m, "destinationId", 0));
				intent.putExtra("title", (String) m.get("destinationName"));
				startActivity(intent);
			}
		}
	}

	/**
	 * When the menu reports pending notifications, this always refreshes from the server.
	 * Otherwise it shows the cached page for cur and falls back to the server only when the cache
	 * is empty.
	 */
	private void load() {
		if (userId > 0) {
			if (((MenuActivity) getActivity()).hasNotification()) {
				updateListEnable();
				listView.startRefresh();
			} else {
				List<Map<String, Object>> result = DBUtils.listNotification(cur);
				if (result != null && result.size() > 0) {
					data.clear();
					data.addAll(result);
					notificationAdapter.notifyDataSetChanged();
					handler.postDelayed(new Runnable() {
						public void run() {
							listView.stopRefresh(true);
						}
					}, 1000);
				} else {
					listView.startRefresh();
				}
				updateListEnable();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the image-loader pause flags; the defaults match the field initializers.
		if (savedInstanceState != null) {
			pauseOnScroll = savedInstanceState.getBoolean(
					STATE_PAUSE_ON_SCROLL, false);
			pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING,
					true);
		}
	}

	/**
	 * Declared after onCreate, but instance initializers run before any method, so the keys are
	 * set by the time onCreate reads them.
	 */
	protected final String STATE_PAUSE_ON_SCROLL = "MESSAGE_PAUSE_ON_SCROLL";
	protected final String STATE_PAUSE_ON_FLING = "MESSAGE_PAUSE_ON_FLING";

	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	@Override
	public void onResume() {
		super.onResume();
		// ImageLoader pauses according to the two flags while the list scrolls or flings.
		applyScrollListener();
		MobclickAgent.onResume(getActivity());
		((MenuActivity) getActivity()).showMenu(7);
		IntentFilter filter = new IntentFilter();
		filter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
		filter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");
		// A new badge receiver is made on every resume and unregistered in onPause, so the two
		// calls stay paired.
		notification = new NotificationHitReceiver(newNotification);
		getActivity().registerReceiver(notification, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		int uid=UserDefaults.getUser(getActivity());
		// A signed-in user reloads only when the menu reports new notifications. A signed-out user
		// gets the login view, unless one already exists.
		if (uid > 0) {
			if (((MenuActivity) getActivity()).hasNotification()) {
				load();
			}
		} else if (loginView == null) {
			showLogin();
		}
	}

	private void applyScrollListener() {
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
	}

	private void updateListEnable() {
		// Re-read on every call, which also overrides the zero set by the logout receiver.
		userId = UserDefaults.getUser(getActivity());
		// Signed in: pull-refresh is enabled, and the empty tip or the list is shown depending on
		// the data. Signed out: the login tip is shown and pull-refresh is disabled.
		if (userId != 0) {
			listView.setPullRefreshEnable(true);
			if (data.size() <= 0) {
				listView.setVisibility(View.GONE);
				tip.setVisibility(View.VISIBLE);
				tip.setText(R.string.notification_tip);
			} else {
				tip.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		} else {
			tip.setText(R.string.notification_login);
			listView.setPullRefreshEnable(false);
			tip.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	private void showLogin() {
		// The login view is built once and reused. Its callback re-reads the user, tells the menu,
		// closes the view and starts a refresh to fill the list.
		if (loginView == null) {
			loginView = new LoginView(new LoginView.LoginViewListener() {
				@Override
				public void callback(LoginView loginView) {
					userId = UserDefaults.getUser(getActivity()
							.getApplicationContext());
					updateListEnable();
					((MenuActivity) getActivity()).login();
					loginView.dismiss();
					listView.startRefresh();
				}
			});
		}
		loginView.show(getActivity());
	}

	/**
	 * Public entry for the host to start a refresh; it does nothing before the view exists or
	 * after destroy.
	 */
	public void refreshNotification() {
		if (listView != null) {
			listView.startRefresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
		// Exceptions from unregisterReceiver are caught and ignored here and in onDestroy.
		try {
			if (notification != null) {
				getActivity().unregisterReceiver(notification);
			}
		} catch (Exception e) {
		}
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the delayed stopRefresh runnables before listView is nulled below.
		handler.removeCallbacksAndMessages(null);
		try {
			if (logoutReceiver != null) {
				getActivity().unregisterReceiver(logoutReceiver);
			}
		} catch (Exception e) {
		}
		try {
			if (notification != null) {
				getActivity().unregisterReceiver(notification);
			}
		} catch (Exception e) {
		}
		if (data != null) {
			data.clear();
		}
		data = null;
		listView = null;
		notificationAdapter = null;
		loginView = null;
		tip = null;
		logoutReceiver = null;
		newNotification = null;
		notification = null;
		System.gc();
	}

	/**
	 * Renders the fragment's data list, which it holds by reference.
	 */
	class NotificationAdapter extends BaseAdapter {
		private List<Map<String, Object>> data;
		private Context context;
		private Utils utils = new Utils();

		public NotificationAdapter(Context context,
				List<Map<String, Object>> data) {
			this.context = context;
			this.data = data;
			// getResources belongs to the enclosing fragment, so the adapter must be created while
			// the fragment is attached, as it is in onCreateView.
			readColor = getResources().getColor(R.color.color_666);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the entry map; onItemClick reads data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView title;
			ImageView logo;
			TextView date;
		}

		private int readColor;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Map<String, Object> map = data.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.fragment_notification_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.notification_item_title);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.notification_item_logo);
				holder.date = (TextView) convertView
						.findViewById(R.id.notification_item_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Types 6, 7 and 8 use fixed drawables, type 9 loads the destination cover, and every
			// other type loads the travel cover.
			int type = (Integer) map.get("type");
			holder.title.setText((String) map.get("title"));
			if (type == 6) {
				holder.logo.setImageDrawable(getResources().getDrawable(
						R.drawable.notice_w));
			} else if (type == 7) {
				holder.logo.setImageDrawable(getResources().getDrawable(
						R.drawable.notice_l));
			} else if (type == 8) {
				holder.logo.setImageDrawable(getResources().getDrawable(
						R.drawable.notice_n));
			} else if (type == 9) {
				String path = (String) map.get("destinationCover");
				utils.displayImage(path, 100, holder.logo);
			} else {
				String path = (String) map.get("travelCover");
				utils.displayImage(path, 100, holder.logo);
			}
			holder.date.setText(TimeUtils.getListTime((String) map
					.get("pushTime")));
			// A missing read value defaults to 0, which shows the row as unread in black.
			int read = Commons.getMapInteger(map, "read", 0);
			if (read == 0) {
				holder.title.setTextColor(Color.BLACK);
				holder.date.setTextColor(Color.BLACK);
			} else {
				holder.title.setTextColor(readColor);
				holder.date.setTextColor(readColor);
			}
			return convertView;
		}
	}

	class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// userId is set to zero, but updateListEnable re-reads it, so the login tip appears
			// only if UserDefaults no longer holds a user.
			if (intent.getAction().equals("Intent.ACTION_LOGOUT_MESSAGE")) {
				userId = 0;
				data.clear();
				notificationAdapter.notifyDataSetChanged();
				handler.postDelayed(new Runnable() {
					public void run() {
						listView.stopRefresh(true);
					}
				}, 1000);
				listView.showLoadMore(false);
				updateListEnable();
			}
		}
	}
}
