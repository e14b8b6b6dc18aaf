/*
 * Shows the signed-in user's favorites in two tabs: travel notes (type 0) and scenic spots (type
 * 1). Each tab has its own pull-to-refresh list backed by a list of maps. load(false) first shows
 * the copy kept in the local database. Pull-down and load-more go through asyncTask, which fetches
 * one page from the server; a first page replaces both the in-memory list and the stored copy. In
 * edit mode, items reported through updateStatus collect in a delete list, which is applied when
 * edit mode ends or the tab button is pressed again. Broadcast receivers either mark the screen
 * for a server reload the next time it is shown, or clear everything on logout.
 */
package com.telmefen.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.ScenicDetailActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.ScenicAdapter;
import com.telmefen.android.utils.TravelAdapter;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.LoginView;
import com.telmefen.android.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的收藏
 * 
 */
public class FavoriteFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		XListView.IXListViewListener {

	private XListView travelList;

	private XListView scenicList;

	private Button btnTravel;

	private Button btnScenic;

	private Button btnEdit;

	private TextView noResult;

	// 游记
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	// 景点
	private List<Map<String, Object>> sData = new ArrayList<Map<String, Object>>();

	// 要删除收藏的游记列表
	private List<Map<String, Object>> travelDeleteList = new ArrayList<Map<String, Object>>();

	// 要删除收藏的景点列表
	private List<Map<String, Object>> scenicDeleteList = new ArrayList<Map<String, Object>>();

	private TravelAdapter travelAdapter;

	private ScenicAdapter scenicAdapter;

	/**
	 * One-based page number sent to the server. It is reset to 1 by refresh and tab switches and
	 * raised by onLoadMore. It is lowered again when a later page fails, so a retry asks for the
	 * same page.
	 */
	private int cur;

	// 0: 游记, 1: 景点
	private int type;

	/**
	 * Set by FavoriteReceiver. onResume or onHiddenChanged consumes it once and reloads from the
	 * server.
	 */
	private boolean update = false;

	/**
	 * True while the current tab's adapter is in edit mode. Leaving edit mode by any path also
	 * leaves the pending deletes to be applied or discarded.
	 */
	private boolean editing;

	// =====改变收藏列表的广播接收器
	private FavoriteReceiver favoriteReceiver;

	/**
	 * Read again from UserDefaults at several points. A value of zero or less is treated as not
	 * logged in, and the login view is shown instead of data.
	 */
	private int userId;

	private LoginView loginView;

	// ======接受注销广播后，清除登录信息和收藏列表
	private LogoutReceiver logoutReceiver;

	/**
	 * Badge view. onResume shows or hides it, and NotificationHitReceiver receives it to update.
	 */
	private View newNotification;

	private NotificationHitReceiver notification;

	/**
	 * Bundle keys under which onSaveInstanceState stores the two pause flags and from which
	 * onCreate restores them.
	 */
	protected final String STATE_PAUSE_ON_SCROLL = "FAV_STATE_PAUSE_ON_SCROLL";
	// 上滑下滑的时候，是否停止加载图片

	protected final String STATE_PAUSE_ON_FLING = "FAV_STATE_PAUSE_ON_FLING";

	/**
	 * Passed to PauseOnScrollListener. With these defaults, image loading keeps running during a
	 * slow scroll and pauses during a fling.
	 */
	protected boolean pauseOnScroll = false;

	protected boolean pauseOnFling = true;

	/**
	 * Runs delayed stops of the refresh and load-more indicators when there is no network.
	 * onDestroy removes its pending callbacks so none run after the list fields are set to null.
	 */
	private Handler handler = new Handler();

	/**
	 * Finds the views and creates both adapters over the shared data and sData lists. Later code
	 * changes these lists with clear/addAll and then calls notifyDataSetChanged. Listeners for the
	 * tab buttons and the lists are attached later, in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_favorite, container, false);
		btnEdit = (Button) rootView.findViewById(R.id.btn_edit);

		btnEdit.setOnClickListener(this);

		noResult = (TextView) rootView.findViewById(R.id.no_result_text);
		noResult.setOnClickListener(this);

		userId = UserDefaults.getUser(getActivity().getApplicationContext());

		travelList = (XListView) rootView.findViewById(R.id.travel_list);
		travelList.setPullLoadEnable(true);
		travelAdapter = new TravelAdapter(getActivity(), data, 3);

		travelAdapter.setFavoriteFragment(this);// 为了实现游记收藏的批量删除
		travelList.setAdapter(travelAdapter);

		scenicList = (XListView) rootView.findViewById(R.id.scenic_list);
		scenicList.setPullLoadEnable(true);
		// 景点的Adapter
		scenicAdapter = new ScenicAdapter(getActivity(), sData);

		scenicAdapter.setFavoriteFragment(this);
		scenicList.setAdapter(scenicAdapter);

		btnTravel = (Button) rootView.findViewById(R.id.btn_favorite_travel);
		btnScenic = (Button) rootView.findViewById(R.id.btn_favorite_scenic);

		rootView.findViewById(R.id.btn_menu).setOnClickListener(this);

		newNotification = (TextView) rootView.findViewById(R.id.menu_notification_count);
		// Starts at the first page so the first request asks for page 1.
		cur = 1;
		return rootView;
	}

	/**
	 * Pull-down handler. With a network and a logged-in user, it leaves edit mode by rebuilding
	 * the current tab's adapter over the current data, resets to page 1 and requests it. Otherwise
	 * it stops the refresh header of the current tab one second later.
	 */
	@Override
	public void onRefresh() {

		// The login check is here and not in onLoadMore. Without a user, a refresh only stops its
		// indicator and sends no request.
		if (new Utils().checkNetWork(getActivity()) && userId > 0) {
			if (editing) {
				if (type == 0) {
					travelAdapter = new TravelAdapter(getActivity(), data, 3);
					travelAdapter.setFavoriteFragment(this);
					travelList.setAdapter(travelAdapter);
				} else {
					scenicAdapter = new ScenicAdapter(getActivity(), sData);
					scenicAdapter.setFavoriteFragment(this);
					scenicList.setAdapter(scenicAdapter);
				}
			}
			cur = 1;
			editing = false;
			btnEdit.setSelected(false);
			asyncTask(true);
		} else {
			if (type == 0) {
				// The runnable is posted on handler so onDestroy can remove it before the lists
				// become null.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						travelList.stopRefresh(true);

					}
				}, 1000);
			} else {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						scenicList.stopRefresh(true);

					}
				}, 1000);
			}
		}
	}

	/**
	 * Load-more handler. It raises cur before the request: after a first page (cur 1), the next
	 * call asks for cur 2. If that request fails, asyncTask lowers cur back to 1.
	 */
	@Override
	public void onLoadMore() {
		if (new Utils().checkNetWork(getActivity())) {
			if (editing) {
				if (type == 0) {
					travelAdapter = new TravelAdapter(getActivity(), data, 3);
					travelAdapter.setFavoriteFragment(this);
					travelList.setAdapter(travelAdapter);
				} else {
					scenicAdapter = new ScenicAdapter(getActivity(), sData);
					scenicAdapter.setFavoriteFragment(this);
					scenicList.setAdapter(scenicAdapter);
				}
			}

			editing = false;
			btnEdit.setSelected(false);
			cur++;
			asyncTask(false);
		} else {
			// Without a network, the footer is hidden and stopped after one second, so load-more
			// is not offered again until a refresh shows it.
			if (type == 0) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						travelList.showLoadMore(false);
						travelList.stopLoadMore(0);
					}

				}, 1000);
			} else {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						scenicList.showLoadMore(false);
						scenicList.stopLoadMore(0);
					}

				}, 1000);
			}

		}
	}

	/**
	 * Handles the edit toggle, the two tab buttons, the empty-state text and the menu button.
	 * userId is re-read on every click so a login made elsewhere is picked up.
	 */
	@Override
	public void onClick(View v) {

		userId = UserDefaults.getUser(getActivity().getApplicationContext());

		if (v.getId() == R.id.btn_edit) {

			// Entering edit mode starts with an empty delete list. Leaving it removes every
			// pending map from the tab's data and rebuilds the adapter.
			editing = !editing;

			v.setSelected(editing);

			if (type == 0) {
				if (editing) {
					travelDeleteList.clear();
					travelAdapter.setEdit(editing);// 设置为可剔除状态
					travelAdapter.notifyDataSetChanged();
				} else {
					// List.remove(Object) drops the first element equal to the map, and Map
					// equality compares entries. A pending map therefore removes one matching row.
					for (Map<String, Object> deleteMap : travelDeleteList)
						data.remove(deleteMap);
					travelDeleteList.clear();

					travelAdapter = new TravelAdapter(getActivity(), data, 3);
					travelAdapter.setFavoriteFragment(this);
					travelList.setAdapter(travelAdapter);

				}

			} else {
				if (editing) {
					scenicDeleteList.clear();
					scenicAdapter.setEdit(editing);
					scenicAdapter.notifyDataSetChanged();
				} else {
					for (Map<String, Object> deleteMap : scenicDeleteList) {
						sData.remove(deleteMap);
					}
					scenicDeleteList.clear();

					scenicAdapter = new ScenicAdapter(getActivity(), sData);
					scenicAdapter.setFavoriteFragment(this);
					scenicList.setAdapter(scenicAdapter);
				}

			}

		} else if (v.getId() == R.id.btn_favorite_travel) {

			// Switching to the travel tab resets paging. When nothing is pending, it shows the
			// local database copy and only starts a refresh if that copy is empty.
			cur = 1;
			type = 0;

			v.setSelected(true);
			btnScenic.setSelected(false);
			noResult.setText(R.string.travel_favorite_tip);
			if (userId <= 0) {
				showLogin();
				editing = false;
			} else {
				editing = false;

				btnEdit.setSelected(false);

				// Deletes still pending from an edit session are applied first. In that case the
				// database copy is not read again.
				if (travelDeleteList.size() > 0) {
					for (Map<String, Object> deleteMap : travelDeleteList) {
						data.remove(deleteMap);
					}
					travelDeleteList.clear();
					travelAdapter = new TravelAdapter(getActivity(), data, 3);
					travelAdapter.setFavoriteFragment(this);
					travelList.setAdapter(travelAdapter);

					travelList.setVisibility(View.VISIBLE);
					scenicList.setVisibility(View.GONE);

				} else {

					List<Map<String, Object>> subData = DBUtils.findFavoriteTravelListbyId(userId);
					if (subData != null && subData.size() > 0) {
						btnEdit.setVisibility(View.VISIBLE);
						noResult.setVisibility(View.GONE);
						travelList.setVisibility(View.VISIBLE);
						scenicList.setVisibility(View.GONE);
						data.clear();
						data.addAll(subData);

						// The adapter is only null after onDestroy cleared it. Otherwise, turning
						// edit mode off and notifying is enough, because data was refilled in
						// place.
						if (travelAdapter == null) {
							travelAdapter = new TravelAdapter(getActivity(), data, 3);
							travelAdapter.setEdit(false);
							travelAdapter.setFavoriteFragment(this);
							travelList.setAdapter(travelAdapter);
						} else {
							travelAdapter.setEdit(false);
							travelAdapter.notifyDataSetChanged();
						}

					} else {
						travelList.startRefresh();
					}
				}

			}

		} else if (v.getId() == R.id.btn_favorite_scenic) {

			// Mirrors the travel branch for scenic spots, using sData, scenicDeleteList and the
			// scenic database copy.
			cur = 1;
			editing = false;
			type = 1;

			v.setSelected(true);
			btnTravel.setSelected(false);
			noResult.setText(R.string.scenic_favorite_tip);

			if (userId <= 0) {
				editing = false;
				showLogin();
			} else {
				editing = false;
				btnEdit.setSelected(false);

				if (scenicDeleteList.size() > 0) {
					for (Map<String, Object> deleteMap : scenicDeleteList) {
						sData.remove(deleteMap);
					}
					scenicDeleteList.clear();
					scenicAdapter = new ScenicAdapter(getActivity(), sData);
					scenicAdapter.setFavoriteFragment(this);
					scenicList.setAdapter(scenicAdapter);

					scenicList.setVisibility(View.VISIBLE);
					travelList.setVisibility(View.GONE);

				} else {

					List<Map<String, Object>> subData = DBUtils.findFavoriteScenicListbyId(userId);
					if (subData != null && subData.size() > 0) {
						btnEdit.setVisibility(View.VISIBLE);
						sData.clear();
						sData.addAll(subData);

						noResult.setVisibility(View.GONE);
						scenicList.setVisibility(View.VISIBLE);
						travelList.setVisibility(View.GONE);

						if (scenicAdapter == null) {
							scenicAdapter = new ScenicAdapter(getActivity(), sData);
							scenicAdapter.setEdit(false);
							scenicAdapter.setFavoriteFragment(this);
							scenicList.setAdapter(scenicAdapter);
						} else {
							scenicAdapter.setEdit(false);
							scenicAdapter.notifyDataSetChanged();
						}

					} else {

						scenicList.startRefresh();

					}

				}

			}

		} else if (v.getId() == R.id.no_result_text) {

			// The empty-state text doubles as a login prompt when no user is logged in. Otherwise
			// tapping it does nothing.
			if (userId <= 0) {
				showLogin();
			}
		} else if (v.getId() == R.id.btn_menu) {
			((MenuActivity) getActivity()).showMenu();
		}
	}

	/**
	 * Opens the detail screen for the tapped row of the current tab. For example, the first data
	 * row arrives as position 1, becomes index 0 and reads data.get(0) or sData.get(0).
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {

		// 列表第一项是下拉刷新的头部
		index = index - 1;
		if (index >= 0 && type == 0 && data.size() > 0) {

			Map<String, Object> itemData = data.get(index);

			Intent intent = new Intent(getActivity(), TravelDetailActivity.class);
			// Travel rows must carry Integer travelId and travelUserId and String title, userName
			// and userCover. These are passed as extras to TravelDetailActivity.
			intent.putExtra("travelId", (Integer) itemData.get("travelId"));
			intent.putExtra("userId", (Integer) itemData.get("travelUserId"));
			intent.putExtra("title", (String) itemData.get("title"));
			intent.putExtra("userName", (String) itemData.get("userName"));
			intent.putExtra("userCover", (String) itemData.get("userCover"));

			startActivity(intent);
		} else {
			if (index >= 0 && type != 0 && sData.size() > 0) {
				// Scenic rows must carry an Integer destinationId. It is unboxed into id before
				// being sent as scenicId.
				int id = (Integer) sData.get(index).get("destinationId");
				Intent intent = new Intent(getActivity(), ScenicDetailActivity.class);
				intent.putExtra("title", (String) sData.get(index).get("title"));
				intent.putExtra("scenicId", id);
				startActivity(intent);
			}

		}

	}

	/**
	 * Shows the current tab's list. With refresh true it starts the list's refresh. With refresh
	 * false it fills the list from the local database copy.
	 */
	private void load(boolean refresh) {

		if (type == 0) {
			scenicList.setVisibility(View.GONE);
			travelList.setVisibility(View.VISIBLE);
		} else {
			travelList.setVisibility(View.GONE);
			scenicList.setVisibility(View.VISIBLE);
		}

		if (userId <= 0) {
			showLogin();
		} else {
			if (userId > 0) {
				if (type == 0) {

					if (refresh) {
						travelList.startRefresh();
					} else {
						List<Map<String, Object>> subData = DBUtils.findFavoriteTravelListbyId(userId);
						if (subData != null && subData.size() > 0) {
							noResult.setVisibility(View.GONE);
							btnEdit.setVisibility(View.VISIBLE);
							travelList.setRefreshTime(UserDefaults.getTime(getActivity(), "UPDATE_TIME_FAVORITE_TRAVEL_LIST"));
							data.clear();
							data.addAll(subData);
							travelAdapter.notifyDataSetChanged();
							// A stored copy that fills a whole page of 10 may have more on the
							// server, so the load-more footer is shown. For example, 10 stored
							// notes show the footer and 7 hide it.
							if (subData.size() >= 10) {
								travelList.showLoadMore(true);
								travelList.setHitText(R.string.xlistview_footer_hint_normal);
							} else {
								travelList.showLoadMore(false);
								travelList.stopLoadMore(0);
							}

						} else {
							travelList.setVisibility(View.GONE);
							scenicList.setVisibility(View.GONE);
							noResult.setVisibility(View.VISIBLE);
							noResult.setText(R.string.travel_favorite_tip);
							btnEdit.setVisibility(View.GONE);
							// An empty stored copy shows the empty-state text and starts a refresh
							// so the server can supply data.
							travelList.startRefresh();
						}
					}

				} else {

					if (refresh) {
						scenicList.startRefresh();
					} else {
						List<Map<String, Object>> subData = DBUtils.findFavoriteScenicListbyId(userId);
						if (subData != null && subData.size() > 0) {

							noResult.setVisibility(View.GONE);
							btnEdit.setVisibility(View.VISIBLE);

							scenicList.setRefreshTime(UserDefaults.getTime(getActivity(),
									"UPDATE_TIME_FAVORITE_DESTINATION_LIST"));
							sData.clear();
							sData.addAll(subData);
							scenicAdapter.notifyDataSetChanged();
							// Scenic pages hold 20 items, matching the limit asyncTask sends for
							// type 1.
							if (subData.size() >= 20) {
								scenicList.showLoadMore(true);
								scenicList.setHitText(R.string.xlistview_footer_hint_normal);
							} else {
								scenicList.showLoadMore(false);
								scenicList.stopLoadMore(0);
							}

						} else {

							travelList.setVisibility(View.GONE);
							scenicList.setVisibility(View.GONE);
							noResult.setVisibility(View.VISIBLE);
							noResult.setText(R.string.scenic_favorite_tip);
							btnEdit.setVisibility(View.GONE);
							scenicList.startRefresh();

						}
					}
				}
			}
		}

	}

	/**
	 * Fetches one page of the tab selected when the request starts. doInBackground reads userId
	 * and cur from the fields, so they must not change before it runs; the limit is 10 for travel
	 * notes and 20 for scenic spots. onPostExecute replaces or appends data depending on whether
	 * cur is the first page.
	 */
	private void asyncTask(final boolean refresh) {
		// the tab this request is for; the user may switch tabs before it completes
		final int listType = type;
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/favoriteList?userId=" + userId
						+ "&type=" + listType + "&cur=" + cur + "&limit=" + (listType == 0 ? 10 : 20));

			}

			@Override
			protected void onPreExecute() {
				// The callbacks compare against type, the tab shown now. listType is the tab
				// captured when the request was created.
				if (type == 0) {
					scenicList.setVisibility(View.GONE);
					travelList.setVisibility(View.VISIBLE);
					noResult.setVisibility(View.GONE);
				} else {
					travelList.setVisibility(View.GONE);
					scenicList.setVisibility(View.VISIBLE);
				}
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {

				// the screen was destroyed while the request ran
				if (travelList == null)
					return;
				// The other tab is shown now: the answer only stops its own list.
				if (listType != type) {
					XListView list = listType == 0 ? travelList : scenicList;
					list.stopRefresh(true);
					list.stopLoadMore();
					return;
				}
				// A null map, a missing status or any status other than "success" counts as a
				// failure. The user sees a server-error message and the indicators are stopped.
				if (result == null || result.get("status") == null
						|| !"success".equals((String) result.get("status"))) {
					new AppMsg(getActivity()).makeText(getActivity(),
							R.string.tip_server_error).show();
					// A failed later page is asked for again by the next load-more.
					if (cur > 1)
						cur--;
					if (type == 0) {
						travelList.stopRefresh(true);
						travelList.stopLoadMore();
					} else {
						scenicList.stopRefresh(true);
						scenicList.stopLoadMore();
					}

				} else {

					if (type == 0) {
						travelList.stopRefresh(true);
						travelAdapter.setEdit(false);

						List<Map<String, Object>> subData = (List<Map<String, Object>>) result
								.get("result");

						// cur of 1 or less means this answer is the first page, so it replaces
						// everything instead of appending.
						if (cur <= 1) {

							// Stores the time of this successful first-page load and shows it in
							// the list header.
							UserDefaults.keepTime(getActivity(), "UPDATE_TIME_FAVORITE_TRAVEL_LIST");

							travelList.setRefreshTime(UserDefaults.getTime(getActivity(),
									"UPDATE_TIME_FAVORITE_TRAVEL_LIST"));

							travelList.stopRefresh();

							if (subData != null && subData.size() > 0) {

								noResult.setVisibility(View.GONE);
								btnEdit.setVisibility(View.VISIBLE);
								travelList.setVisibility(View.VISIBLE);

								// 清空原有收藏
								DBUtils.cancelFavoriteTravelList(userId);
								// 重新添加
								DBUtils.insertFavoriteTravelList(subData, userId, 1);

								// Pending deletes refer to rows of the old list, which the server
								// page now replaces, so they are dropped.
								travelDeleteList.clear();
								data.clear();
								data.addAll(subData);
								travelAdapter.notifyDataSetChanged();

								// A full page of 10 suggests more exist, so the footer stays
								// active. A shorter page hides it and shows the no-more text.
								if (subData.size() >= 10) {
									travelList.showLoadMore(true);
									travelList.setHitText(R.string.xlistview_footer_hint_normal);
								} else {
									travelList.showLoadMore(false);
									travelList.stopLoadMore();
									travelList.setHitText(R.string.no_more);
								}

							} else {
								// An empty first page clears the in-memory list and shows the
								// empty state. The stored database copy is not changed on this
								// path.
								noResult.setVisibility(View.VISIBLE);
								noResult.setText(R.string.travel_favorite_tip);
								btnEdit.setVisibility(View.GONE);

								if (data.size() > 0) {
									data.clear();
								}

								travelAdapter.notifyDataSetChanged();
							}
						} else {
							// Later pages are appended. For example, page 3 of travel notes
							// returning 4 items (fewer than 10) hides the footer, so no further
							// page is offered.
							if (subData != null && subData.size() > 0) {
								travelList.stopLoadMore();
								data.addAll(subData);
								travelAdapter.notifyDataSetChanged();
								if (subData.size() >= 10) {
									travelList.showLoadMore(true);
									travelList.setHitText(R.string.xlistview_footer_hint_normal);
								} else {
									travelList.showLoadMore(false);
									travelList.stopLoadMore(0);
								}
							} else {
								// An empty later page only stops the footer. cur stays at the page
								// that returned nothing.
								travelList.stopLoadMore();
								travelAdapter.notifyDataSetChanged();
							}

						}

					} else {
						scenicList.stopRefresh(true);
						scenicAdapter.setEdit(false);

						List<Map<String, Object>> subData = (List<Map<String, Object>>) result
								.get("result");

						// Same first-page handling as travel notes, with the destination time key,
						// the scenic database table and a page size of 20.
						if (cur <= 1) {

							UserDefaults.keepTime(getActivity(), "UPDATE_TIME_FAVORITE_DESTINATION_LIST");

							scenicList.setRefreshTime(UserDefaults.getTime(getActivity(),
									"UPDATE_TIME_FAVORITE_DESTINATION_LIST"));

							scenicList.stopRefresh();

							if (subData != null && subData.size() > 0) {
								noResult.setVisibility(View.GONE);
								btnEdit.setVisibility(View.VISIBLE);
								scenicList.setVisibility(View.VISIBLE);

								// 清空原有收藏
								DBUtils.cancelFavoriteScenicList(userId);
								// 重新添加
								DBUtils.insertFavoriteScenicList(subData, userId);

								scenicDeleteList.clear();
								sData.clear();
								sData.addAll(subData);
								scenicAdapter.notifyDataSetChanged();

								if (subData.size() >= 20) {
									scenicList.showLoadMore(true);
									scenicList.setHitText(R.string.xlistview_footer_hint_normal);
								} else {
									scenicList.showLoadMore(false);
									scenicList.stopLoadMore(0);
								}
							} else {

								noResult.setVisibility(View.VISIBLE);
								noResult.setText(R.string.scenic_favorite_tip);
								btnEdit.setVisibility(View.GONE);

								if (sData.size() > 0) {
									sData.clear();
								}

								scenicAdapter.notifyDataSetChanged();
							}
						} else {
							if (subData != null && subData.size() > 0) {
								scenicList.stopLoadMore();
								sData.addAll(subData);
								scenicAdapter.notifyDataSetChanged();
								if (subData.size() >= 20) {
									scenicList.showLoadMore(true);
									scenicList.setHitText(R.string.xlistview_footer_hint_normal);
								} else {
									scenicList.showLoadMore(false);
									scenicList.stopLoadMore(0);
								}
							} else {
								scenicList.stopLoadMore();
								scenicAdapter.notifyDataSetChanged();
							}

						}

					}

					super.onPostExecute(result);
				}

			}

		}.execute();
	}

	/**
	 * Called for one item the user marks for deletion while editing. The item is added to the
	 * current tab's delete list. When the count equals the list size, every row is marked, so the
	 * list is emptied at once and the empty-state text replaces it.
	 */
	public void updateStatus(Map<String, Object> subData) {
		if (type == 0) {
			travelDeleteList.add(subData);
			// Example: with 3 favorites, the third mark makes 3 == 3. data and the delete list are
			// cleared and the edit button is hidden.
			if (travelDeleteList.size() == data.size()) {
				noResult.setText(R.string.travel_favorite_tip);
				noResult.setVisibility(View.VISIBLE);
				travelList.setVisibility(View.GONE);
				btnEdit.setVisibility(View.GONE);

				data.clear();
				travelDeleteList.clear();
				travelAdapter.notifyDataSetChanged();

			}
		} else {
			scenicDeleteList.add(subData);
			if (scenicDeleteList.size() == sData.size()) {
				noResult.setText(R.string.scenic_favorite_tip);
				noResult.setVisibility(View.VISIBLE);
				scenicList.setVisibility(View.GONE);
				btnEdit.setVisibility(View.GONE);

				sData.clear();
				scenicDeleteList.clear();
				scenicAdapter.notifyDataSetChanged();

			}
		}
	}

	/**
	 * Runs after the views exist. It wires listeners, hides both footers until the page size is
	 * known, shows the stored refresh times and registers the favorite and logout receivers. Then
	 * it shows the local database copy through load(false).
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MobclickAgent.onEvent(getActivity(), "E045");

		userId = UserDefaults.getUser(getActivity());

		scenicList.setPullLoadEnable(true);

		travelList.setXListViewListener(this);
		travelList.setOnItemClickListener(this);
		scenicList.setXListViewListener(this);
		scenicList.setOnItemClickListener(this);

		btnTravel.setOnClickListener(this);
		btnScenic.setOnClickListener(this);

		travelList.showLoadMore(false);
		scenicList.showLoadMore(false);

		travelList.setRefreshTime(UserDefaults.getTime(getActivity(),
				"UPDATE_TIME_FAVORITE_TRAVEL_LIST"));

		scenicList.setRefreshTime(UserDefaults.getTime(getActivity(),
				"UPDATE_TIME_FAVORITE_DESTINATION_LIST"));

		btnTravel.setSelected(type == 0);
		btnScenic.setSelected(type == 1);

		IntentFilter filter = new IntentFilter();
		filter.addAction("Intent.FAVORITE_MESSAGE_ACTION");
		favoriteReceiver = new FavoriteReceiver();
		// Both receivers are registered with the internal broadcast permission and unregistered in
		// onDestroy.
		getActivity().registerReceiver(favoriteReceiver, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);

		IntentFilter logout = new IntentFilter();
		logout.addAction("Intent.ACTION_LOGOUT_MESSAGE");
		logoutReceiver = new LogoutReceiver();
		getActivity().registerReceiver(logoutReceiver, logout, Constants.INTERNAL_BROADCAST_PERMISSION, null);

		load(false);

	}

	/**
	 * Creates one LoginView the first time it is needed and reuses it afterwards. After a
	 * successful login, the callback re-reads userId, tells the hosting MenuActivity, closes the
	 * view and starts a refresh of the current tab. The host activity must be a MenuActivity.
	 */
	private void showLogin() {

		if (loginView == null) {
			loginView = new LoginView(new LoginView.LoginViewListener() {

				@Override
				public void callback(LoginView loginView) {

					userId = UserDefaults.getUser(getActivity());
					((MenuActivity) getActivity()).login();
					loginView.dismiss();
					if (type == 0) {
						travelList.startRefresh();
					} else {
						scenicList.startRefresh();
					}

				}
			});
		}
		loginView.show(getActivity());

	}

	/**
	 * When the fragment becomes visible again after a favorite-change broadcast, it reloads from
	 * the server once and clears the flag.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (update) {
				update = false;
				load(true);

			}
		}
	}

	/**
	 * Restores the two pause flags. When nothing was saved, they keep their field defaults of
	 * false and true.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
			pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
		}
	}

	/**
	 * Registers a fresh notification receiver on every resume and unregisters it in onPause. The
	 * badge is synced with the activity, and a pending favorite change triggers one server reload.
	 */
	@Override
	public void onResume() {
		super.onResume();
		applyScrollListener();

		MobclickAgent.onResume(getActivity());
		IntentFilter nfilter = new IntentFilter();
		nfilter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
		nfilter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");

		notification = new NotificationHitReceiver(newNotification);
		getActivity().registerReceiver(notification, nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);

		((MenuActivity) getActivity()).showMenu(6);

		if (((MenuActivity) getActivity()).hasNotification()) {
			newNotification.setVisibility(View.VISIBLE);
		} else {
			newNotification.setVisibility(View.GONE);
		}

		if (update) {
			update = false;
			load(true);

		}
	}

	/**
	 * Only the travel list gets the pause-on-scroll listener. Its flags come from pauseOnScroll
	 * and pauseOnFling.
	 */
	private void applyScrollListener() {
		travelList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
	}

	/**
	 * Unregisters the receiver registered in onResume. Android throws IllegalArgumentException for
	 * a receiver that is not registered, and the empty catch ignores that case.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
		try {
			if (notification != null) {
				getActivity().unregisterReceiver(notification);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes pending handler work, then unregisters all three receivers and ignores failures. The
	 * notification receiver may already have been removed in onPause. It then sets the views,
	 * adapters and lists to null; asyncTask's onPostExecute checks travelList for null for that
	 * reason.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		try {
			if (favoriteReceiver != null) {
				getActivity().unregisterReceiver(favoriteReceiver);
			}
		} catch (Exception e) {
		}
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
		if (travelList != null) {
			travelList.destroyDrawingCache();
		}
		travelList = null;
		if (scenicList != null) {
			scenicList.destroyDrawingCache();
		}
		scenicList = null;
		travelAdapter = null;
		scenicAdapter = null;
		if (data != null) {
			data.clear();
		}
		data = null;

		if (sData != null) {
			sData.clear();
		}
		sData = null;

		if (sData != null) {
			travelDeleteList.clear();
		}
		travelDeleteList = null;

		if (sData != null) {
			scenicDeleteList.clear();
		}
		scenicDeleteList = null;

		btnEdit = null;
		btnTravel = null;
		btnScenic = null;

		noResult = null;
		loginView = null;
		logoutReceiver = null;
		newNotification = null;
		notification = null;

		System.gc();
	}

	/**
	 * Only sets the update flag. The reload waits until onResume or onHiddenChanged, so a change
	 * made elsewhere does not refresh a screen that is not shown.
	 */
	class FavoriteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("Intent.FAVORITE_MESSAGE_ACTION")) {
				update = true;

			}
		}

	}

	/**
	 * Sets userId to 0 so later clicks, refreshes and load() calls show the login view. It empties
	 * both in-memory lists and refreshes the adapters that still exist; the local database copy is
	 * not touched here.
	 */
	class LogoutReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("Intent.ACTION_LOGOUT_MESSAGE")) {
				userId = 0;
				data.clear();
				sData.clear();
				if (travelAdapter != null) {
					travelAdapter.notifyDataSetChanged();
				}
				if (scenicAdapter != null) {
					scenicAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
