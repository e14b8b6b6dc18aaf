/*
 * Shows a paged list of scenic spots in a pull-to-refresh list. The list is first filled from the
 * local database and then refreshed from the server. onActivityCreated calls load, which shows
 * cached rows when there are enough and otherwise starts a refresh. onRefresh and onLoadMore set
 * the page counter cur and run asyncTask, whose result handler replaces or appends to the shared
 * data list behind the adapter. Choosing an area sets province and provinceId, which filter the
 * cached and server queries; hiding and reshowing the fragment clears that filter and reloads.
 */
package com.telmefen.android.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.AreaActivity;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.ScenicDetailActivity;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.ScenicAdapter;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScenicFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private XListView listView;
	/**
	 * The rows the adapter shows. A successful first page replaces them, later pages append to
	 * them, and onDestroy sets the list to null.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ScenicAdapter scenicAdapter;
	private int provinceId;
	private String province;
	/**
	 * The 1-based page number sent with each request. Refresh sets it to 1, load-more increments
	 * it, and a failed later page steps it back.
	 */
	private int cur = 1;
	private TextView tvTitle;
    
    private int userId;
    private View newNotification;
    private NotificationHitReceiver notification;
    private Handler handler = new Handler();
    
    
    /**
     * Bundle keys for the two pause flags. onCreate reads them back with the same defaults as the
     * fields, false and true.
     */
    protected final String STATE_PAUSE_ON_SCROLL = "SCENIC_STATE_PAUSE_ON_SCROLL";
	protected final String STATE_PAUSE_ON_FLING = "SCENIC_STATE_PAUSE_ON_FLING";
    protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;
	
	/**
	 * Set when the fragment is hidden, so that the next reshow resets the area filter and reloads.
	 * It stays false until the first hide.
	 */
	private boolean show = false;
	
	public ScenicFragment(){  
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_scenic, container, false);
		listView = (XListView) rootView.findViewById(R.id.list_scenic);
		listView.setPullLoadEnable(true);
		scenicAdapter = new ScenicAdapter(getActivity(), data);
		listView.setAdapter(scenicAdapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		listView.showLoadMore(false);
		rootView.findViewById(R.id.btn_area).setOnClickListener(this);
		tvTitle = (TextView)rootView.findViewById(R.id.scenic_title);
		rootView.findViewById(R.id.btn_menu).setOnClickListener(this);
        
        this.userId = UserDefaults.getUser(getActivity());
        newNotification = (TextView) rootView.findViewById(R.id.menu_notification_count);
        
        
		// Reads the same key that onPostExecute stamps after each successful first-page load.
		listView.setRefreshTime(UserDefaults.getTime(getActivity(), "UPDATE_TIME_DESTINATION_LIST"));
		return rootView;
	}
	
	@Override
	public void onRefresh() {
		// Without a network no request is made, and the refresh header is closed after one second.
		if(new Utils().checkNetWork(getActivity())){
			cur = 1;
			asyncTask(true);
		}else{
			handler.postDelayed(new Runnable(){
	            @Override
	            public void run() {
	            	listView.stopRefresh(true);
	            }
	        }, 1000);
		}
	}
	
	@Override
	public void onLoadMore() {
		if(new Utils().checkNetWork(getActivity())){
			// The page is advanced before the request because doInBackground reads cur. A failed
			// response rolls it back in onPostExecute.
			cur += 1;
			asyncTask(false);
		}else{
			// cur is not changed on this path, so the next attempt requests the same page.
			handler.postDelayed(new Runnable(){
	            @Override
	            public void run() {
	            	listView.showLoadMore(false);
					listView.stopLoadMore(0);
	            }
	        }, 1000);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_area){
			Intent intent = new Intent(getActivity(), AreaActivity.class);
			startActivityForResult(intent, 0);
			getActivity().overridePendingTransition(R.anim.zoom_in, 0);
		}else if(v.getId() == R.id.btn_menu){
			((MenuActivity)getActivity()).showMenu();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are shifted down by one to index data, so position 0 is ignored. For example,
		// a click at position 3 opens data.get(2).
		position -- ;
		if(position < 0) return;
		if(data.size() > 0){
			Intent intent = new Intent(getActivity(), ScenicDetailActivity.class);
			// The row's "id" must hold an Integer and "title" a String, or these casts throw.
			intent.putExtra("scenicId", (Integer)data.get(position).get("id"));
			intent.putExtra("title", (String)data.get(position).get("title"));
			startActivity(intent);
		}
	}
	
	/**
	 * 优先加载数据库内容
	 */
	private void load() {
		// Cached rows are shown only when there are at least ten; fewer start a network refresh
		// instead. For example, 9 cached rows start a refresh, while 10 are shown with the
		// load-more footer.
		List<Map<String, Object>> result = DBUtils.listScenic(false, 0, province);
		if(result != null && result.size() >= 10){
			data.addAll(result);
			scenicAdapter.notifyDataSetChanged();
			listView.showLoadMore(true);
		}else{
			// listView is null once onDestroy has run.
			if(listView != null){
				listView.startRefresh();
			}
		}
	}
	
	private void asyncTask(final boolean refresh) {
		new AsyncTask<Object, Void, Map<String, Object>>(){
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				// The URL is built from the current fields on each call. For example, cur=2 with
				// provinceId=0 gives "...&cur=2&limit=20" with no provinceId parameter. The limit
				// of 20 matches the full-page checks below.
				String url = Constants.DOMAIN + "/v1/destinationList?userId=" + userId + "&sort=1&cur=" + cur + "&limit=20";
		        if(provinceId != 0){
		        	url = url + "&provinceId=" + provinceId;
		        }
				return new HttpUtils().JSON2Map(url);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				// the screen was destroyed while the request ran
				if(listView == null) return;
				// A response counts as success only when "status" equals "success". A null map, a
				// missing status or any other value goes to the error branch.
				if(result != null && result.get("status") != null && "success".equals((String)result.get("status"))){			// success
					List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
					// update UI
					if(cur <= 1){
						// 刷新
						UserDefaults.keepTime(getActivity(), "UPDATE_TIME_DESTINATION_LIST");
						listView.setRefreshTime(UserDefaults.getTime(getActivity(), "UPDATE_TIME_DESTINATION_LIST"));
						listView.stopRefresh();
						// On an empty first page the old rows stay and the database is not
						// written.
						if(list == null || list.size() <= 0) return;		// 无数据
						// insert into db
                        DBUtils.insertScenicList(list);
						// A first page replaces data rather than appending, and its rows were just
						// cached so load can show them next time.
						data.clear();
						data.addAll(list);
						scenicAdapter.notifyDataSetChanged();
						// A full page of 20 suggests there is more, so the footer stays. A shorter
						// page is the last one: 20 rows keep the footer, while 13 hide it.
						if(list.size() >= 20){
							// 下一次加载
							listView.showLoadMore(true);
							listView.setHitText(R.string.xlistview_footer_hint_normal);
						}else{
							// 最后一次加载
							listView.showLoadMore(false);
							listView.stopLoadMore(0);
						}
					}else{
						// 下一次加载
						listView.stopLoadMore();
						// An empty later page returns without touching the footer, and cur keeps
						// its incremented value.
						if(list == null || list.size() <= 0) return;		// 无数据
						data.addAll(list);
						scenicAdapter.notifyDataSetChanged();
						if(list.size() >= 20){
							// 下一次加载
							listView.showLoadMore(true);
							listView.setHitText(R.string.xlistview_footer_hint_normal);
						}else{
							// 最后一次加载
							listView.showLoadMore(false);
							listView.stopLoadMore(0);
						}
					}
					super.onPostExecute(result);
				}else{				// error
					// The error branch stops the refresh header even when the failed request was a
					// load-more.
					new AppMsg(getActivity()).makeText(getActivity(), R.string.tip_server_error).show();
					listView.stopRefresh();
					// A failed later page is asked for again by the next load-more.
					if(cur > 1){
						// For example, a failed page 3 sets cur back to 2, so the next load-more
						// asks for page 3 again.
						cur -= 1;
						listView.stopLoadMore();
					}
				}
			}
		}.execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An area screen closed without a result returns no intent, and the current filter is
		// kept.
		if(data == null) return;
		String pId = data.getExtras().getString("provinceId");
		// The "provinceId" extra must be a numeric string, because Integer.valueOf throws on
		// anything else.
		provinceId = Integer.valueOf(pId);
		province = data.getExtras().getString("province");
		if(TextUtils.isEmpty(province)){
			tvTitle.setText(R.string.hot_scenic);
		}else{
			tvTitle.setText(province);
		}
		// data is not cleared here. It is replaced only when a first page for the new area
		// succeeds.
		listView.startRefresh();
		MobclickAgent.onEvent(getActivity(), "E036");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// load runs here, after onCreateView has set the listView and scenicAdapter that it uses.
		load();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
			pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding only sets the flag; the reset waits for the next show.
		if(hidden){
			show = true;
		}else{
			if(show){
				show = false;
				if(tvTitle != null)tvTitle.setText(R.string.hot_scenic);
				// data is cleared before load so that cached rows are not appended to the old
				// area's rows.
				if(data != null)data.clear();
				province = "";
				provinceId = 0;			// 重置
				cur=1;
				load();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The scroll listener is rebuilt on every resume from the pause flags. By default it
		// pauses image loading only while flinging.
		applyScrollListener();
		MobclickAgent.onResume(getActivity());
		((com.telmefen.android.activity.MenuActivity)getActivity()).showMenu(4);
        
        final IntentFilter filter = new IntentFilter();
        filter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
        filter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");
        notification = new NotificationHitReceiver(newNotification);
        // The receiver is created anew on each resume and registered with a permission, so only
        // senders holding it can reach it. onPause unregisters it.
        this.getActivity().registerReceiver(notification, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
        
        // The badge is synced here because broadcasts sent while paused were not received.
        if (((MenuActivity)getActivity()).hasNotification()) {
            newNotification.setVisibility(View.VISIBLE);
        } else {
            newNotification.setVisibility(View.GONE);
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
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this.getActivity());
        // unregisterReceiver throws if the receiver is not registered, for example after onPause
        // already removed it. The exception is ignored.
        try {
            if (notification != null) 
                this.getActivity().unregisterReceiver(notification);
        } catch (Exception ex) {
            ;
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        
		super.onDestroy();
		// Drops the pending one-second callbacks, which would otherwise use listView after it is
		// set to null below.
		handler.removeCallbacksAndMessages(null);
        try {
            if (notification != null) 
                this.getActivity().unregisterReceiver(notification);
        } catch (Exception ex) {
            ;
        }
        if (data != null)
            data.clear(); 
        data = null;
        // With listView null, an AsyncTask result that arrives later returns at its first check.
        listView = null;
        scenicAdapter = null;
        province = null;
        tvTitle = null;
        newNotification = null;
        notification = null;
        System.gc();
	}
}
