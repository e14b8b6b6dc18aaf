/*
 * Builds the side menu of a sliding-menu activity and switches the main content area to the item
 * the user taps. Each child of the menu layout is a clickable item. onClick and the public show
 * methods call showFragment, which reuses a fragment found by its numeric tag or creates one, puts
 * it in the content frame and records its number in currentMenuId. The menu also shows the
 * signed-in user's name and picture, and a notification count that a registered broadcast receiver
 * handles. onActivityCreated must run before any method that reads menuLayout, because that field
 * is set there.
 */
package com.telmefen.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.slidingmenu.lib2.SlidingMenu;
import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.utils.BitmapUtils;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.RoundImageView;

/**
 * The lint check is suppressed because of the MenuFragment(int) constructor, which keeps the menu
 * id in a field rather than in the fragment's arguments.
 */
@SuppressLint("ValidFragment")
public class MenuFragment extends Fragment implements View.OnClickListener {
	private boolean login = false;
	private MenuActivity menuActivity = null;
	private View contextView = null;
	private FragmentManager fragmentManager = null;
	private LinearLayout menuLayout;
	/**
	 * The number of the item whose content is shown, from 1 to 9; zero or less means no item has
	 * been chosen yet.
	 */
	private int currentMenuId;
	private TextView notificationCount;
	private TextView uName;
	private RoundImageView uLogo;
	
	/**
	 * Handles the show and hide notification broadcasts and is given the count view. It is
	 * registered in onActivityCreated and unregistered in onDestroy.
	 */
	private NotificationHitReceiver notification;
	
	public MenuFragment() {};
	
	public MenuFragment(int menuId) {
		this.currentMenuId = menuId;
	}
	
	public void setLogin(boolean login) {
		this.login = login;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps currentMenuId and the other fields across configuration
		// changes.
		setRetainInstance(true);
		
		menuActivity = (MenuActivity)getActivity();				
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contextView = inflater.inflate(R.layout.list_menu, container, false);
			
		notificationCount = (TextView)contextView.findViewById(R.id.menu_notification_count);
		 
		uName = (TextView)contextView.findViewById(R.id.user_name);
		uLogo = (RoundImageView)contextView.findViewById(R.id.user_logo);
		
		return contextView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A current travel id above zero means a travel is active, and that decides which items
		// are revealed below.
		int currentTravelId = UserDefaults.getCurrentTravel(getActivity());		
		
		super.onActivityCreated(savedInstanceState);
		
		menuLayout = (LinearLayout)contextView.findViewById(R.id.listMenu_layout);
		menuLayout.setBackgroundDrawable(new BitmapUtils().getResource(getActivity(), R.drawable.menu_bg));
		// Only VISIBLE is ever set here, so an unmatched item keeps its layout visibility. For
		// example, currentMenuId 7 selects child index 7, and 9 selects index 5.
		for(int i=0; i<menuLayout.getChildCount(); i++) {
			View v = menuLayout.getChildAt(i);
			v.setOnClickListener(this);
			// 设置按钮显示/隐藏
			if (currentMenuId > 0) {
				// The children are menu ids 1, 2, 3, 4, 5, 9, 6, 7, 8. The selected item is always
				// shown, and the others are shown only while a travel is active.
				if (i == (currentMenuId == 9 ? 5 : currentMenuId > 5 ? currentMenuId : currentMenuId - 1)) {					
					v.setVisibility(View.VISIBLE);
					v.setSelected(true);
				} else if (currentTravelId > 0) {
					v.setVisibility(View.VISIBLE);
				}
			} else {
				// With no chosen item, an active travel reveals and selects index 2, the item for
				// menu id 3.
				if (currentTravelId > 0 && i == 2) {
					v.setVisibility(View.VISIBLE);
					v.setSelected(true);
				}
			}
		}	
		
		loadUser();
	
		// 注册消息广播接收器
		IntentFilter nfilter = new IntentFilter();
		nfilter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
		nfilter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");
		notification = new NotificationHitReceiver(notificationCount);
		// Because a permission is passed, only senders holding it can deliver these actions to the
		// receiver.
		getActivity().registerReceiver(notification, nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
	}
	
	
	private void showFragment(int cur) {
		// 显示游记界面时，菜单开关禁用
		int currentTravelId = UserDefaults.getCurrentTravel(this.getActivity());
		
		// 触摸模式：2 为禁用，1 为全屏
		if(cur == 3) {
			// Menu number 3 turns off dragging of the sliding menu over the content; every other
			// number allows it full screen.
			menuActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		} else {
			menuActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		fragmentManager = menuActivity.getSupportFragmentManager();
		boolean isFragmentExist = true;
		// Fragments are tagged with their menu number as text, so cur 7 is looked up under "7" and
		// reused if the manager still holds it.
		Fragment fragmentByTag = fragmentManager.findFragmentByTag(""+cur);
		if (fragmentByTag == null) {
			isFragmentExist = false;
			
			Bundle args = new Bundle();
			if (cur == 1) {
				fragmentByTag = new SearchFragment();
			}else if (cur == 2) {
				fragmentByTag = new MyTravelFragment();
				args.putInt("travelId", currentTravelId);			
			} else if (cur == 3) {
				fragmentByTag = new TravelFragment();	
				args.putInt("travelId", currentTravelId);
			} else if (cur == 4) {
				fragmentByTag = new HotTravelFragment();
			} else if (cur == 5) {
				fragmentByTag = new ScenicFragment();
			} else if (cur == 6) {
				fragmentByTag = new FavoriteFragment();
			} else if (cur == 7) {
				fragmentByTag = new NotificationFragment();
			} else if (cur == 8) {
				fragmentByTag = new SettingFragment();
			} else if (cur == 9) {
				fragmentByTag = new UserTopFragment();
			}
			fragmentByTag.setArguments(args);
		}
		// A fragment that is already added is left as it is, and currentMenuId does not change.
		if (!fragmentByTag.isAdded()) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
			if (isFragmentExist) {
				transaction.replace(R.id.content_frame, fragmentByTag);
			} else {
				// Only a new fragment needs the tag, because a fragment found by its tag already
				// carries it.
				transaction.replace(R.id.content_frame, fragmentByTag, ""+cur);
			}
			transaction.addToBackStack(""+(cur));
			// Allowing state loss lets the switch commit even after the activity has saved its
			// state.
			transaction.commitAllowingStateLoss();
			currentMenuId = cur;									
		}
	}
	
	@Override
	public void onClick(View v) {
		// Tapping the item already shown only toggles the sliding menu. Any other item first
		// switches the content, then is marked selected while the others are cleared, and the menu
		// is toggled.
		switch(v.getId()) {
		case R.id.menu_item_1:
			if(currentMenuId == 1) {
				menuActivity.getSlidingMenu().toggle();
				return;
			}
			this.showFragment(1);
			break;
		case R.id.menu_item_2:
			if(currentMenuId == 2 ) {
				menuActivity.getSlidingMenu().toggle();
				return;
			}
			this.showFragment(2);
			break;
		case R.id.menu_item_3:
			if(currentMenuId == 3) {
				menuActivity.getSlidingMenu().toggle();
				return;
			}
			this.showFragment(3);
			break;
		case R.id.menu_item_4:
			if(currentMenuId == 4) {
				menuActivity.getSlidingMenu().toggle();
				return;
			}
			this.showFragment(4);
			break;
		case R.id.menu_item_5:
			if(currentMenuId == 5) {
				menuActivity.getSlidingMenu().toggle();
				return;
			}
			this.showFragment(5);
			break;
		case R.id.menu_item_9:
			if(currentMenuId == 9) {
				menuActivity.getSlidingMenu().toggle();
				return;
			}
			this.showFragment(9);
			break;
		case R.id.menu_item_6:
			if(currentMenuId == 6) {
				menuActivity.getSlidingMenu().toggle();
				return;
			}
			this.showFragment(6);
			break;
		case R.id.menu_item_7:
			if(currentMenuId == 7) {
				menuActivity.getSlidingMenu().toggle();
				return;
			}
			this.showFragment(7);
			break;
		case R.id.menu_item_8:
			if(currentMenuId == 8) {
				menuActivity.getSlidingMenu().toggle();
				return;
			}
			this.showFragment(8);
			break;
		}
		v.setSelected(true);
		clearBg(v);
		menuActivity.getSlidingMenu().toggle();
	}
	
	/**
	 * 显示消息
	 */
	public void showNotification() {
		// The broadcast goes out first. Then, unless notifications are already the shown content,
		// index 7 (menu id 7) is revealed, selected and shown.
		getActivity().sendBroadcast(new Intent("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE"), null);
		if(currentMenuId != 7) {
			View view = menuLayout.getChildAt(7);	// 消息索引为7
			if(view!= null) {
				view.setVisibility(View.VISIBLE);
				view.setSelected(true);
				clearBg(view);
				this.showFragment(7);
			}
		}
	}
	
	/**
	 * 显示游记界面
	 */
	public void showTravel() {
		View view = menuLayout.getChildAt(2);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			view.setSelected(true);
			clearBg(view);
			this.showFragment(3);
		}
	}
	
	/**
	 * 显示游记菜单
	 */
	public void showMenu() {
		// An active travel reveals the travel item at index 2; no travel hides it through
		// hideMenu.
		int currentTravelId = UserDefaults.getCurrentTravel(getActivity());
		View view = menuLayout.getChildAt(2);
		if (currentTravelId > 0 && view != null) {
			view.setVisibility(View.VISIBLE);
		} else if (currentTravelId <= 0) {
			hideMenu();
		}
	}
	
	public void showMenu(int index) {	
		View view = menuLayout.getChildAt(index);
		// Only an item that is not yet visible is changed. clearBg deselects every other item, and
		// this item's own selected state stays as it was.
		if (view != null && view.getVisibility() != View.VISIBLE) {			
			clearBg(view);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * GONE takes the travel item out of the layout, so it leaves no gap.
	 */
	public void hideMenu() {
		View view = menuLayout.getChildAt(2);
		if (view != null)
			view.setVisibility(View.GONE);
	}
	
	public void stopAndShowMyTravel() {
		// Index 1 is the item for menu id 2. After its content is shown and the travel stopped,
		// the travel item at index 2 is hidden.
		View view = menuLayout.getChildAt(1);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			view.setSelected(true);
			clearBg(view);
			this.showFragment(2);
			// Relies on the fragmentManager that showFragment just set, and assumes tag "2" holds
			// a MyTravelFragment. Its commit is run at once, so a fragment it has just created is
			// found and shown with its views before the stop.
			fragmentManager.executePendingTransactions();
			Fragment f = fragmentManager.findFragmentByTag("2");
			if (f != null) {
				((MyTravelFragment) f).stopTravel();
			}
		}
		
		view = menuLayout.getChildAt(2);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Deselects every child except v and leaves v unchanged, so callers select v themselves.
	 */
	private void clearBg(View v) {
		for(int i=0; i<menuLayout.getChildCount(); i++) {
			View vv = menuLayout.getChildAt(i);
			if(vv!=null && vv != v) {
				vv.setSelected(false);
			}
		}
	}
	
	
	public void clearNotification() {
		if (notificationCount == null) {
			notificationCount = (TextView)contextView.findViewById(R.id.menu_notification_count);
		}
		notificationCount.setVisibility(View.GONE);
		menuActivity.sendBroadcast(new Intent("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE"), null);
	}
	
	/**
	 * 检测当前界面是否设置了Notification
	 */
	public boolean hasNotification() {
		if (notificationCount == null) {
			notificationCount = (TextView)contextView.findViewById(R.id.menu_notification_count);			
		}
		
		// A visible count view is taken as the sign that notifications are present.
		return (notificationCount.getVisibility() == View.VISIBLE);
	}
	
	public void logout() {
		uName.setText(R.string.no_login);
		uLogo.setImageDrawable(getResources().getDrawable(R.drawable.default_p80));
		this.hideMenu();
	}
	
	public void loadUser() {
		int userId = UserDefaults.getUser(getActivity());		
		// A stored user id of zero or less means nobody is signed in, so the defaults are shown
		// and no count is loaded.
		if(userId <= 0) {
			uName.setText(R.string.no_login);
			uLogo.setImageDrawable(getResources().getDrawable(R.drawable.default_p80));
			return;
		}
		
		String nickName = UserDefaults.getUserName(getActivity());
		uName.setText(nickName);
		
		Utils utils = new Utils();
		
		String url = UserDefaults.getUserHead(getActivity());
		// If the head URL is empty, the logo keeps whatever it already shows.
		if (!TextUtils.isEmpty(url)) {
			utils.displayImage(url, 80, uLogo);
		}
		
		// 设置消息数
		if(notificationCount==null)
			notificationCount = (TextView)contextView.findViewById(R.id.menu_notification_count);
		// Loads the count for this user, using the stored notification time.
		utils.loadNotification(menuActivity, notificationCount, userId, UserDefaults.getNotificationTime(getActivity()));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the number of the shown menu item each time the fragment pauses.
		UserDefaults.setCurrentMenu(getActivity(), currentMenuId);
		
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Any exception from unregistering is caught and ignored, so onDestroy still completes.
		try {
			if (notification != null) {
				getActivity().unregisterReceiver(notification);
			}
		} catch (Exception e) {
			
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();	
	}
}
