/*
 * Drives a settings screen hosted by MenuActivity: it shows the signed-in user's avatar, name and
 * draft count, toggles Sina and Tencent Weibo authorization through ShareSDK, measures and clears
 * cached files, and opens other screens. The user id and head URL stored in UserDefaults decide
 * which sections are visible, and loadUser re-reads them at start and after a login. Two broadcast
 * receivers update the view. One handles sync state; it is registered once in onActivityCreated
 * and removed in onDestroy. The other handles notification badges; it is registered in each
 * onResume and removed in onPause.
 */
package com.telmefen.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.AboutActivity;
import com.telmefen.android.activity.DraftActivity;
import com.telmefen.android.activity.FeedbackActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.NotificationSettingActivity;
import com.telmefen.android.activity.QQGroupActivity;
import com.telmefen.android.activity.RecommendActivity;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.share.ShareListener;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.FileUtils;
import com.telmefen.android.utils.UpdateManager;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.LoginView;

import java.io.File;
import java.util.HashMap;

/**
 * Handles clicks on every row and both Weibo toggles itself, choosing the action by the view id.
 */
public class SettingFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private LoginView loginView;
	private Button user;
	private ImageView head;
	/** 注销 */
	private Button logout;
	private TextView cache;
	private TextView name;
	private TextView draftCount;
	private TextView newNotification;
	private TextView draftSync;
	private TextView version;
	private Button btnNotification;
	private TextView notificationLine;
	private UpdateManager update;
	private ToggleButton btnSina;
	private ToggleButton btnTencent;
	private NotificationHitReceiver notification;
	private SyncReceiver sync;
	private Button btnDraft;
	private LinearLayout weiboAuthLyout;
	private RelativeLayout draftLayout;
	/**
	 * Starts at -1 and is set to 0 by loadUser when the stored head URL contains "sinaimg" after
	 * its first character.
	 */
	private int loginType=-1;
	/**
	 * Created with the fragment, it runs the delayed cache-size refresh posted in onResume;
	 * onDestroy clears its queue.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialises ShareSDK before any Platform is looked up in onActivityCreated,
		// onCheckedChanged or the logout click.
		ShareSDK.initSDK(getActivity());
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_setting, container, false);
		rootView.findViewById(R.id.setting_about).setOnClickListener(this);
		rootView.findViewById(R.id.setting_qqGroup).setOnClickListener(this);
		rootView.findViewById(R.id.setting_feedback).setOnClickListener(this);
		rootView.findViewById(R.id.setting_recommend).setOnClickListener(this);
		rootView.findViewById(R.id.btn_menu).setOnClickListener(this);
		rootView.findViewById(R.id.setting_cache).setOnClickListener(this);
		rootView.findViewById(R.id.setting_draft).setOnClickListener(this);
		rootView.findViewById(R.id.setting_update).setOnClickListener(this);
		// The share row gets its own listener, so onClick has no case for it.
		rootView.findViewById(R.id.setting_share).setOnClickListener(
				new ShareListener(getActivity(),
						false,
						false,
						getResources().getString(
								R.string.share_text)));
		user = (Button) rootView.findViewById(R.id.setting_user);
		head = (ImageView) rootView.findViewById(R.id.user_head);
		logout = (Button) rootView.findViewById(R.id.user_logout);
		cache = (TextView) rootView.findViewById(R.id.tv_cache);
		name = (TextView) rootView.findViewById(R.id.user_name);
		draftCount = (TextView) rootView.findViewById(R.id.draft_count);
		draftSync = (TextView) rootView.findViewById(R.id.draft_sync);
		btnNotification = (Button) rootView
				.findViewById(R.id.setting_notification);
		notificationLine = (TextView) rootView
				.findViewById(R.id.setting_notification_line);
		version = (TextView) rootView.findViewById(R.id.tv_version);
		btnSina = (ToggleButton) rootView.findViewById(R.id.btn_sinaweibo);
		btnTencent = (ToggleButton) rootView
				.findViewById(R.id.btn_tencentweibo);
		newNotification = (TextView) rootView
				.findViewById(R.id.menu_notification_count);
		weiboAuthLyout = (LinearLayout) rootView
				.findViewById(R.id.weiboAuth_lyout);
		draftLayout = (RelativeLayout) rootView.findViewById(R.id.draft_lyout);
		btnNotification.setOnClickListener(this);
		// Reads the installed package's version name; if the lookup fails, the label keeps its
		// layout text.
		try {
			String versionName = getActivity().getApplicationContext()
					.getPackageManager()
					.getPackageInfo("com.telmefen.android",
							PackageManager.GET_ACTIVITIES).versionName;
			version.setText(versionName);
		} catch (Exception e) {

		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a successful login, the dialog's callback reloads the user section, tells the
		// activity, then closes the dialog.
		loginView = new LoginView(new LoginView.LoginViewListener() {
			public void callback(LoginView login) {
				loadUser(true);
				((MenuActivity) getActivity()).login();
				login.dismiss();
			}
		});
		// Runs before the toggle listeners below are attached, so setting the Weibo toggles here
		// neither starts authorization nor logs events.
		loadUser(true);
		cache.setText(getCache());
		IntentFilter sfilter = new IntentFilter();
		sfilter.addAction("Intent.ACTION_HIDE_SYNC_MESSAGE");
		sfilter.addAction("Intent.ACTION_SHOW_SYNC_MESSAGE");
		this.sync = new SyncReceiver();
		// The sync receiver lives from here until onDestroy; the permission limits delivery to
		// senders that hold it.
		getActivity().registerReceiver(this.sync, sfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		user.setOnClickListener(this);
		logout.setOnClickListener(this);
		btnTencent.setOnCheckedChangeListener(this);
		btnSina.setOnCheckedChangeListener(this);
		MobclickAgent.onEvent(getActivity(), "E057");
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.btn_tencentweibo:
			Platform tenplat = ShareSDK.getPlatform(getActivity(),
					TencentWeibo.NAME);
			if (isChecked) {
				// Authorization starts only when the platform has no valid account; switching on
				// while already valid just logs the event. The listener then sets the toggle from
				// the outcome: on for completion, off for error or cancel.
				if (!tenplat.isValid()) {
					tenplat.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onError(Platform platform, int action,
								Throwable arg2) {
							btnTencent.setChecked(false);
						}

						@Override
						public void onComplete(Platform platform, int action,
								HashMap<String, Object> arg2) {
							btnTencent.setChecked(true);
						}

						@Override
						public void onCancel(Platform platform, int action) {
							btnTencent.setChecked(false);
						}
					});
					// 授权
					tenplat.showUser(null);
				}
			} else {
				// Switching off removes the stored account for this platform.
				tenplat.removeAccount();
			}
			MobclickAgent.onEvent(getActivity(), "E063");
			break;
		case R.id.btn_sinaweibo:
			Platform plat = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
			if (isChecked) {
				if (!plat.isValid()) {
					plat.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onError(Platform platform, int action,
								Throwable arg2) {
							btnSina.setChecked(false);
						}

						@Override
						public void onComplete(Platform platform, int action,
								HashMap<String, Object> arg2) {
							btnSina.setChecked(true);
						}

						@Override
						public void onCancel(Platform platform, int action) {
							btnSina.setChecked(false);
						}
					});
					// 授权
					plat.showUser(null);
				}
			} else {
				plat.removeAccount();
			}
			MobclickAgent.onEvent(getActivity(), "E062");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu:
			((MenuActivity) getActivity()).showMenu();
			break;
		case R.id.setting_about:
			startActivity(
					new Intent(getActivity(), AboutActivity.class));
			break;
		case R.id.setting_qqGroup:
			startActivity(
					new Intent(getActivity(), QQGroupActivity.class));
			break;
		case R.id.setting_user:
			loginView.show(getActivity());
			MobclickAgent.onEvent(getActivity(), "E058");
			break;
		case R.id.setting_feedback:
			Intent intent = new Intent(getActivity(), FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_recommend:
			startActivity(
					new Intent(getActivity(), RecommendActivity.class));
			break;
		case R.id.setting_draft:
			// While the sync indicator is visible, tapping the draft row does nothing.
			if (draftSync.getVisibility() != View.VISIBLE) {
				startActivity(
						new Intent(getActivity(), DraftActivity.class));
			}
			break;
		case R.id.setting_notification:
			startActivity(
					new Intent(getActivity(), NotificationSettingActivity.class));
			break;
		case R.id.setting_cache:
			this.clearAppCache(getActivity());
			MobclickAgent.onEvent(getActivity(), "E066");
			break;
		case R.id.setting_update:
			// Created on the first update tap and reused after that; the check runs only when
			// Utils reports a network.
			if (update == null)
				update = new UpdateManager(getActivity());
			if (new Utils().checkNetWork(getActivity()))
				update.checkUpdate();
			MobclickAgent.onEvent(getActivity(), "E065");
			break;
		case R.id.user_logout:
			// 移除认证
			ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME)
					.removeAccount();
			ShareSDK.getPlatform(getActivity(), TencentWeibo.NAME)
					.removeAccount();
			// 发送注销广播
			getActivity().sendBroadcast(
					new Intent("Intent.ACTION_LOGOUT_MESSAGE"), null);
			((MenuActivity) getActivity()).logout();
			// The logout row collapses first. Only when its animation ends are the Weibo, draft
			// and notification sections hidden and the login button expanded, reversing what
			// loadUser shows.
			final View parent = (View) v.getParent();
			final Utils utils = new Utils();
			utils.animateCollapsing(parent, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					weiboAuthLyout.setVisibility(View.GONE);
					draftLayout.setVisibility(View.GONE);
					parent.setVisibility(View.GONE);
					btnNotification.setVisibility(View.GONE);
					notificationLine.setVisibility(View.GONE);
					utils.animateExpanding(user);
				}
			});
			MobclickAgent.onEvent(getActivity(), "E059");
			break;
		}
	}

	/**
	 * The draft row is the parent view of draftCount; hiding also blanks the count text.
	 */
	private void showUserInfo(boolean isShow) {
		if (isShow) {
			View v = (View) draftCount.getParent();
			if (v != null)
				v.setVisibility(View.VISIBLE);
			if (btnNotification != null) {
				notificationLine.setVisibility(View.VISIBLE);
				btnNotification.setVisibility(View.VISIBLE);
			}
		} else {
			if (draftCount != null) {
				draftCount.setText("");
				View parent = (View) draftCount.getParent();
				if (parent != null)
					parent.setVisibility(View.GONE);
			}
			if (btnNotification != null) {
				notificationLine.setVisibility(View.GONE);
				btnNotification.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With no stored user (id 0 or less), the label is left unchanged. A count of 0 shows as
	 * blank, and a count of 3 shows "3".
	 */
	private void loadDraft() {
		int uid = UserDefaults.getUser(getActivity());
		if (uid>0) {
			int result = DBUtils.findDraftCountByUserId(uid);
			if (result>0) {
				this.draftCount.setText("" + result);
			} else
				this.draftCount.setText("");
		}
	}

	private void loadUser(boolean refresh) {
		int uid = UserDefaults.getUser(getActivity());
		// Any id above zero counts as signed in and shows the draft and notification rows.
		showUserInfo(uid>0);
		if (refresh) {
			String url = UserDefaults.getUserHead(getActivity());
			// The profile section is filled only when a head URL is stored; an empty URL leaves
			// the login button as it was.
			if (!TextUtils.isEmpty(url)) {
				if (url.indexOf("sinaimg")>0) {
					loginType=0;
				}
				final Utils utils = new Utils();
				String nickName=UserDefaults.getUserName(getActivity());
				utils.displayImage(url, 80, head);
				name.setText(nickName);
				user.setVisibility(View.GONE);
				weiboAuthLyout.setVisibility(View.VISIBLE);
				draftLayout.setVisibility(View.VISIBLE);
				btnNotification.setVisibility(View.VISIBLE);
				notificationLine.setVisibility(View.VISIBLE);
				// The toggles mirror ShareSDK's current authorization for each platform.
				boolean sinaValid = ShareSDK.getPlatform(getActivity(),
						SinaWeibo.NAME).isValid();
				btnSina.setChecked(sinaValid);
				boolean tentValid = ShareSDK.getPlatform(getActivity(),
						TencentWeibo.NAME).isValid();
				btnTencent.setChecked(tentValid);
				utils.animateExpanding((View) logout.getParent());
				loadDraft();
			}
		}
	}

	/**
	 * 清除app缓存
	 */
	private void clearAppCache(final Activity activity) {
		// An empty size label, which getCache produces when its folders total 0 bytes or less,
		// skips clearing entirely.
		String sum = cache.getText().toString();
		if (sum == null || sum.trim().equals("")) {
			return;
		}
		// Built on the calling thread, which is the main thread for click handling, so the toast
		// and label update happen there. A what of 1 means success and re-measures the size; any
		// other value shows the failure toast.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// the screen was destroyed while the cache was cleared
				if (cache == null)
					return;
				if (msg.what == 1) {
					Toast.makeText(getActivity(), R.string.clear_cache_success,
							Toast.LENGTH_LONG).show();
					cache.setText(getCache());
				} else {
					Toast.makeText(getActivity(), R.string.clear_cache_fail,
							Toast.LENGTH_LONG).show();
				}
			}
		};
		// Deletion runs off the main thread. Each folder gets the current time as its cutoff, so
		// files last modified before the call are removed. An exception escaping any of the four
		// calls makes the message report failure.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					clearCacheFolder(getActivity().getExternalCacheDir(),
							System.currentTimeMillis());
					clearCacheFolder(getActivity().getFilesDir(),
							System.currentTimeMillis());
					clearCacheFolder(new File(Constants.IMAGE_PATH + "/pic"),
							System.currentTimeMillis());
					clearCacheFolder(StorageUtils.getCacheDirectory(getActivity()),System.currentTimeMillis());
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			};
		}.start();

	}

	/**
	 * 获取缓存大小
	 * 
	 * @return 格式化后的大小，无缓存时为空字符串
	 */
	private String getCache() {
		// Sums three folders' sizes. A total of 0 or less gives the empty string that
		// clearAppCache treats as nothing to clear; otherwise Commons formats the byte count.
		long sum = 0;
		sum += FileUtils.getDirSize(getActivity().getExternalCacheDir());
		sum += FileUtils.getDirSize(getActivity().getFilesDir());
		sum += FileUtils.getDirSize(new File(Constants.IMAGE_PATH + "/pic"));
		if (sum <= 0)
			return "";
		return Commons.formatFileSize(sum);
	}

	/**
	 * 递归删除目录下修改时间早于给定时间的文件和子目录，返回删除的数量
	 */
	private int clearCacheFolder(File dir, long cutoff) {
		int deletedFiles = 0;
		// Null or non-directory input returns 0.
		if (dir != null && dir.isDirectory()) {
			try {
				// A child directory is emptied recursively before its own delete is tried, because
				// a directory delete only succeeds when it is empty. Example: dir/a/b.txt, both
				// older than cutoff, deletes b.txt then a and returns 2. If listing fails, the
				// caught exception ends the loop and the count so far is returned.
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, cutoff);
					}
					if (child.lastModified() < cutoff) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
		((MenuActivity) getActivity()).showMenu(8);
		IntentFilter filter = new IntentFilter();
		filter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
		filter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");
		// A new receiver bound to the badge view is made on each resume; onPause unregisters it.
		this.notification = new NotificationHitReceiver(newNotification);
		getActivity().registerReceiver(this.notification, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		// Badge visibility is read from the activity on resume, because this receiver is not
		// registered while paused.
		if (((MenuActivity) getActivity()).hasNotification()) {
			newNotification.setVisibility(View.VISIBLE);
		} else {
			newNotification.setVisibility(View.GONE);
		}
		// The cache size is re-measured 200 ms after resume; onDestroy drops the pending runnable
		// before cache is nulled.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cache.setText(getCache());
			}
		}, 200);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
		// onPause does not null the field, so onDestroy may unregister the same receiver again;
		// the swallowed exception covers unregistering one that is no longer registered.
		try {
			if (notification != null)
				getActivity().unregisterReceiver(notification);
		} catch (Exception e) {

		}
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		super.onDestroy();
		// Pending delayed refreshes are dropped before the views they touch are nulled below.
		handler.removeCallbacksAndMessages(null);
		try {
			if (notification != null)
				getActivity().unregisterReceiver(notification);
		} catch (Exception e) {

		}
		try {
			if (this.sync != null) {
				getActivity().unregisterReceiver(this.sync);
			}
		} catch (Exception e) {

		}
		if (head != null) {
			head.destroyDrawingCache();
		}
		head = null;
		user = null;
		logout = null;
		btnNotification = null;
		btnDraft = null;
		cache = null;
		name = null;
		draftCount = null;
		newNotification = null;
		draftSync = null;
		version = null;
		notificationLine = null;
		loginView = null;
		update = null;
		btnSina = null;
		btnTencent = null;
		notification = null;
		sync = null;
		weiboAuthLyout = null;
		draftLayout = null;
		System.gc();
	}

	/**
	 * A show action makes the sync indicator visible, which also blocks opening drafts. A hide
	 * action hides it and reloads the draft count from the database.
	 */
	class SyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"Intent.ACTION_SHOW_SYNC_MESSAGE")) {
				draftSync.setVisibility(View.VISIBLE);
			} else if (intent.getAction().equals(
					"Intent.ACTION_HIDE_SYNC_MESSAGE")) {
				draftSync.setVisibility(View.GONE);
				loadDraft();
			}
		}
	}
}
