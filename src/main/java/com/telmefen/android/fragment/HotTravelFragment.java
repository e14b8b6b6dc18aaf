/*
 * Shows a paged list of travel entries under a header gallery of featured items, filled first from
 * the local database and then from a server. onActivityCreated calls load(), which copies cached
 * rows into both lists or, if none are cached, asks the list to start refreshing. onRefresh and
 * onLoadMore set the page counter cur and call asyncTask. A first-page result replaces the list,
 * caches it and updates the gallery, while later pages are appended. onResume registers a receiver
 * that toggles the notification badge and onPause unregisters it; onDestroy nulls the views so a
 * late result is dropped.
 */
package com.telmefen.android.fragment;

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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.NewsActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.FocusAdapter;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.TravelAdapter;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.FocusGallery;
import com.telmefen.android.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotTravelFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private XListView listView;
	private TravelAdapter travelAdapter;
	/**
	 * Rows backing travelAdapter; they are changed in place and followed by notifyDataSetChanged
	 * so the adapter sees them.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	/**
	 * Featured rows shown by the header gallery; its positions are reduced modulo this list's
	 * size.
	 */
	private List<Map<String, Object>> focusData = new ArrayList<Map<String, Object>>();
	private FocusAdapter focusAdapter;

	/**
	 * Page number sent as the cur query parameter: refresh resets it to 1, load-more increments
	 * it, and a failed later page steps it back.
	 */
	private int cur = 1;
	
    /**
     * Bundle keys under which the two scroll-pause flags survive recreation.
     */
    protected final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    protected final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    /**
     * Passed to PauseOnScrollListener: image loading continues while scrolling but pauses during a
     * fling unless restored otherwise.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    private FocusGallery focusGallery;
    private TextView pageTextView;
    private View newNotification;
	/**
	 * Created anew on each onResume and unregistered in onPause.
	 */
	private NotificationHitReceiver notification;
	private int userId;
	private View focusView;
	/**
	 * Runs the delayed stop calls; all its pending callbacks are removed in onDestroy.
	 */
	private Handler handler = new Handler();

	public HotTravelFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_hottravel, container, false);
		listView = (XListView) rootView.findViewById(R.id.list_travel);
		listView.setPullLoadEnable(true);
		// The adapter holds the same data list the fragment fills later.
		travelAdapter = new TravelAdapter(getActivity(), data, 2);
		listView.setAdapter(travelAdapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		
		// Inflated without a parent because it becomes the list header at addHeaderView below.
		focusView = inflater.inflate(R.layout.focus_gallery, null);
		focusGallery = (FocusGallery) focusView.findViewById(R.id.focus_gallery);
		focusAdapter = new FocusAdapter(getActivity(), focusData);
		focusGallery.setAdapter(focusAdapter);
		focusGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				// the gallery repeats its items, so wrap the position
				Map<String, Object> map = focusData.get(i % focusData.size());
				// A commandId of 0 means no target, so the tap does nothing; type 0 opens a travel
				// detail and any other type opens a news page.
				int type = Commons.getMapInteger(map, "type", 0);
				int cid = Commons.getMapInteger(map, "commandId", 0);
				if(cid!=0) {
					if(type==0) {
						Intent intent = new Intent(getActivity(), TravelDetailActivity.class);
						intent.putExtra("travelId", cid);
						intent.putExtra("userId", -1);
						intent.putExtra("title", Commons.getMapString(map, "title"));
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), NewsActivity.class);
						intent.putExtra("newsId", cid);
						intent.putExtra("title", "详细内容");
						startActivity(intent);
					}
				}
			}
		});
		// The page label and gallery are registered as ignored views of the sliding menu and
		// removed again in onDestroy.
		pageTextView = (TextView) focusView.findViewById(R.id.focus_page);
		((MenuActivity)getActivity()).getSlidingMenu().addIgnoredView(pageTextView);
		((MenuActivity)getActivity()).getSlidingMenu().addIgnoredView(focusGallery);
		focusGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The label is 1-based and wraps: position 7 with 5 items gives 7 % 5 + 1, shown
				// as "3 / 5".
				if(focusData!=null && focusData.size()>0) {
					pageTextView.setText(String.valueOf(position%focusData.size()+1)+" / "+focusData.size());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Adding this header shifts every row index, which onItemClick undoes.
		listView.addHeaderView(focusView);
		listView.setRefreshTime(UserDefaults.getTime(getActivity(),
				"UPDATE_TIME_TRAVEL_LIST"));
		rootView.findViewById(R.id.btn_menu).setOnClickListener(this);
		// The footer stays hidden until a page of at least ten rows arrives.
		listView.showLoadMore(false);
		
		userId = UserDefaults.getUser(getActivity());
		newNotification = (TextView) rootView.findViewById(R.id.menu_notification_count);
		return rootView;
	}

	@Override
	public void onRefresh() {
		// Offline, cur is left unchanged and the refresh indicator is stopped after one second
		// instead of staying on.
		if (new Utils().checkNetWork(getActivity())) {
			// Page 1 makes onPostExecute replace the list rather than append to it.
			cur = 1;
			asyncTask();
		} else {
			handler.postDelayed(new Runnable() {
				public void run() {
					listView.stopRefresh(true);
				}
			}, 1000);
		}
	}

	@Override
	public void onLoadMore() {
		if (new Utils().checkNetWork(getActivity())) {
			// Advanced before the request; the failure branch of onPostExecute steps it back.
			cur++;
			asyncTask();
		} else {
			handler.postDelayed(new Runnable() {
				public void run() {
					listView.showLoadMore(false);
					listView.stopLoadMore(0);
				}
			}, 1000);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_menu) {
			((MenuActivity) getActivity()).showMenu();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index,
			long id) {
		// Removes the header offset: with one header, index 3 is data row 2, and the header itself
		// gives a negative i and is ignored.
		int i = index - listView.getHeaderViewsCount();
		if (i >= 0 && data.size() > 0) {
			Intent intent = new Intent(getActivity(), TravelDetailActivity.class);
			// The casts require id and userId stored as Integer and the names as String; any other
			// type throws ClassCastException.
			intent.putExtra("travelId", (Integer)data.get(i).get("id"));
			intent.putExtra("userId", (Integer)data.get(i).get("userId"));
			intent.putExtra("title", (String)data.get(i).get("title"));
			intent.putExtra("userName", (String)data.get(i).get("userName"));
			intent.putExtra("userCover", (String)data.get(i).get("userCover"));
			startActivity(intent);
		}
	}

	private void load() {
		List<Map<String, Object>> result = DBUtils.listTravel(0, 1);
		if(result!=null && result.size()>0) {
			data.clear();
			data.addAll(result);
			travelAdapter.notifyDataSetChanged();
			
			// Cached featured rows are read only when cached travel rows exist.
			List<Map<String, Object>> focusList = DBUtils.findTravelFocus();
			if(focusList!=null && focusList.size()>0) {
				focusData.clear();
				focusData.addAll(focusList);
				focusAdapter.notifyDataSetChanged();
			}
			
			// The refresh indicator is stopped one second later, on the UI thread.
			handler.postDelayed(new Runnable() {
				public void run() {
					listView.stopRefresh(true);
				}
			}, 1000);
			
			// Ten rows counts as a full page; with fewer cached rows the footer stays hidden.
			if(data.size()>=10) {
				if (result.size() >= 10) {
					listView.showLoadMore(true);
					listView.setHitText(R.string.xlistview_footer_hint_normal);
				} else {
					listView.showLoadMore(false);
					listView.stopLoadMore(0);
				}
			}
		} else {
			// With an empty cache the list is asked to begin a refresh.
			listView.startRefresh();
		}
	}

	private void asyncTask() {
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				// Runs off the main thread and reads userId and cur when it starts; a null map is
				// handled as an error in onPostExecute.
				return new HttpUtils()
						.JSON2Map(Constants.DOMAIN + "/v1/travelList?userId="+userId+"&cur="
								+ cur);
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
				// The indicator is stopped whatever the outcome.
				listView.stopRefresh(true);
				// Only a status of "success" is accepted; a null map or any other status takes the
				// error branch.
				if (result != null && result.get("status")!=null && "success".equals((String)result.get("status"))) {
					List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
					// First page: the update time is stored and shown even when the list turns out
					// empty.
					if (cur <= 1) {
						UserDefaults.keepTime(getActivity(),
								"UPDATE_TIME_TRAVEL_LIST");
						listView.setRefreshTime(UserDefaults.getTime(
								getActivity(),
								"UPDATE_TIME_TRAVEL_LIST"));
						listView.stopRefresh();
						// An empty first page leaves the old rows and the gallery as they were.
						if (list == null || list.size() <= 0)
							return;
						DBUtils.insertTravelList(list);
						data.clear();
						data.addAll(list);
						travelAdapter.notifyDataSetChanged();
						// Seven rows, for example, hide the footer and end paging; ten or more
						// keep it.
						if (list.size() >= 10) {
							listView.showLoadMore(true);
							listView.setHitText(R.string.xlistview_footer_hint_normal);
						} else {
							listView.showLoadMore(false);
							listView.stopLoadMore(0);
						}
						
						// Cached featured rows are replaced only when the response carries a
						// non-empty commandList.
						List<Map<String, Object>> focusList = (List<Map<String, Object>>) result.get("commandList");
						if(focusList!=null && focusList.size()>0) {
							DBUtils.deleteTravelFocus();
							DBUtils.insertTravelFocusList(focusList);
							focusData.clear();
							focusData.addAll(focusList);
							focusAdapter.notifyDataSetChanged();
						}
					} else {
						// Later page: an empty result returns with cur still advanced.
						listView.stopLoadMore();
						if (list == null || list.size() <= 0)
							return;
						data.addAll(list);
						travelAdapter.notifyDataSetChanged();
						if (list.size() >= 10) {
							listView.showLoadMore(true);
							listView.setHitText(R.string.xlistview_footer_hint_normal);
						} else {
							listView.showLoadMore(false);
							listView.stopLoadMore(0);
						}
					}
					super.onPostExecute(result);
				} else {
					// A failed later page is asked for again by the next load-more.
					if (cur > 1) {
						cur--;
						listView.stopLoadMore();
					}
					// Shown for any failure, including a failed first page, where cur stays 1.
					new AppMsg(getActivity()).makeText(getActivity(),
							R.string.tip_server_error).show();
				}
			}

		}.execute();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the list view and both adapters already exist.
		load();
		MobclickAgent.onEvent(getActivity(), "E001");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the flags written by onSaveInstanceState, with defaults equal to the field
		// initialisers.
		if (savedInstanceState != null) {
			pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
			pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on each resume so it uses the current pause flags.
		applyScrollListener();
        MobclickAgent.onResume(getActivity());
        ((MenuActivity)getActivity()).showMenu(3);
        
        // The badge starts from the activity's state; the receiver then keeps it updated.
        if(((MenuActivity)getActivity()).hasNotification()){
			newNotification.setVisibility(View.VISIBLE);
		}else{
			newNotification.setVisibility(View.GONE);
		}
		
		// Only broadcasts with these literal action names, from senders holding
		// INTERNAL_BROADCAST_PERMISSION, reach the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
		filter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");
		notification = new NotificationHitReceiver(newNotification);
		getActivity().registerReceiver(notification, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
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
	
	@Override
	public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
		// Any exception from unregistering is ignored, so onPause always finishes.
		try {
			if(notification != null){
				getActivity().unregisterReceiver(notification);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		super.onDestroy();
		// Queued delayed callbacks are dropped so none touches listView after it is nulled.
		handler.removeCallbacksAndMessages(null);
		((MenuActivity)getActivity()).getSlidingMenu().removeIgnoredView(pageTextView);
		((MenuActivity)getActivity()).getSlidingMenu().removeIgnoredView(focusGallery);
		// A null listView makes any request still running return early in onPostExecute.
		listView = null;
		travelAdapter = null;
		if(data!=null)
			data.clear();
		data = null;
		focusGallery = null;
		focusAdapter = null;
		if(focusData!=null)
			focusData.clear();
		focusData = null;
		pageTextView = null;
		newNotification = null;
		notification = null;
		focusView = null;
		System.gc();
	}
	
}
