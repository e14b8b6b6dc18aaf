/*
 * Shows the signed-in user's trips in a pull-to-refresh list, with a header that holds a start
 * button and the totals for trips, destinations and mileage. When the view is set up it fills the
 * list from the local database cache, and it asks the server only when that cache is empty.
 * Pull-to-refresh and load-more both go through asyncTask, which fetches pages of ten using the
 * shared cur counter. A successful first page replaces the user's cached rows and stored totals,
 * while later pages are only appended in memory. Broadcasts for login, logout and trip or note
 * changes mostly set update, so onResume reloads the list.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.activity.TravelSettingActivity;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.TravelAdapter;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.LoginView;
import com.telmefen.android.view.ScaleListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own button, row-click and pull/load listener, so the list view and the
 * header button drive every callback below.
 */
public class MyTravelFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ScaleListView.IXListViewListener{

	private ScaleListView listView;
	private View header, tipView, start;
	private View hint;
	private LogoutReceiver logoutReceiver;
	private NotificationHitReceiver notification;
	
	private TravelAdapter travelAdapter;
	/**
	 * Backs the adapter, one map per trip with keys such as id, userId, title, finishFlag,
	 * userName and userCover; a first page replaces it, later pages append to it, and onDestroy
	 * sets it to null.
	 */
	private ArrayList<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
	
	/**
	 * A value of 0 or less means nobody is signed in; several callbacks reread it from
	 * UserDefaults because login and logout can change it while the fragment lives.
	 */
	private int userId, travelId;
	/**
	 * Page number sent to the server, starting at 1: onRefresh resets it, onLoadMore raises it
	 * before the request, and a failed later page lowers it again.
	 */
	private int cur = 1;
	private boolean showHint;
	
	private LoginView loginView;
	
	private boolean flag;
	/**
	 * Header totals passed to setRefreshView; showUser reads them from UserDefaults, and a
	 * successful first page takes them from the server reply.
	 */
	private int travelSum, destinationSum, mileageSum;
	
	/**
	 * Whether image loading pauses while scrolling or flinging; the flags are saved in
	 * onSaveInstanceState, restored in onCreate and handed to PauseOnScrollListener in onResume.
	 */
	protected final String STATE_PAUSE_ON_SCROLL = "MY_STATE_PAUSE_ON_SCROLL";
	protected final String STATE_PAUSE_ON_FLING = "MY_STATE_PAUSE_ON_FLING";
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;
	/**
	 * Runs the delayed spinner stops used when offline; onDestroy clears its pending callbacks.
	 */
	private Handler handler = new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_mytravel, container, false);
		listView = (ScaleListView) rootView.findViewById(R.id.my_travel);
		// The header is added before setAdapter so it sits at the top of the list, which shifts
		// row positions (see onItemClick).
		header = LayoutInflater.from(getActivity()).inflate(R.layout.user_travel_header, null);
		listView.addHeaderView(header);
		// Load-more is enabled, but the footer stays hidden below until a full page of ten
		// suggests there may be more rows.
		listView.setPullLoadEnable(true);
		travelAdapter = new TravelAdapter(getActivity(), data, 1);
		listView.setAdapter(travelAdapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		
		start = header.findViewById(R.id.btn_mytravel_start);
		start.setOnClickListener(this);
		
		tipView = rootView.findViewById(R.id.no_travel_tip_view);
				
		rootView.findViewById(R.id.btn_menu).setOnClickListener(this);
				
		listView.showLoadMore(false);
		
		// Notification badge that NotificationHitReceiver shows or hides.
		hint = (TextView) rootView.findViewById(R.id.menu_notification_count);
		
		return rootView;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh stays on only for a signed-in user; when offline or signed out the
		// spinner is still stopped after one second, so the list does not stay stuck refreshing.
		updateListEnable();
		if(new Utils().checkNetWork(getActivity()) && userId != 0){
			// Resetting to 1 makes asyncTask treat the reply as a first page that replaces the
			// rows.
			cur = 1;
			asyncTask();
		}else{	
			handler.postDelayed(new Runnable() {			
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
			// The page is advanced before the request, so from cur 1 this asks for page 2; when
			// offline cur stays unchanged and the footer is hidden.
			cur++;
			asyncTask();
		}else{
			handler.postDelayed(new Runnable() {			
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
		// Both the header button and the tip view shown to signed-out users end here, and a login
		// is required before anything else.
		if(v.getId() == R.id.btn_mytravel_start || v.getId() == R.id.no_travel_tip_view)
		{
			userId = UserDefaults.getUser(getActivity());
			if(userId <= 0){
				userLogin();
			}else{
				
				// A nonzero id from hasTravel means a trip is still open, so a message is shown
				// instead of opening the settings screen.
				travelId = DBUtils.hasTravel(userId, 0);
				if(travelId != 0){
					new AppMsg(getActivity()).makeText(getActivity(), R.string.to_stop_travel).show();
				}else{
					Intent intent = new Intent(getActivity(), TravelSettingActivity.class);
					intent.putExtra("code", 1);
					intent.putExtra("travelId", 0);
					startActivity(intent);
				}
			}
		}else if(v.getId() == R.id.btn_menu)
		{
			((MenuActivity)getActivity()).showMenu();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// The first two list positions are header rows, so position 2 maps to data[0]; smaller
		// positions are ignored.
		int i = index-2;
		if(i >= 0 && data.size() > 0){
			// A finishFlag of 0 switches the host activity to its current-trip screen; any other
			// value opens TravelDetailActivity with the row's id, owner, title and owner details.
			int finishFlag = (Integer) data.get(i).get("finishFlag");
			if(finishFlag == 0){
				((MenuActivity)getActivity()).setLogin(true);
				((MenuActivity) getActivity()).showTravel();
	        }else{
	        	Intent intent = new Intent(getActivity(), TravelDetailActivity.class);
	    		intent.putExtra("travelId", (Integer) data.get(i).get("id"));
	    		intent.putExtra("userId", (Integer) data.get(i).get("userId"));
	    		intent.putExtra("title", (String) data.get(i).get("title"));
	    		intent.putExtra("userName", (String) data.get(i).get("userName"));
	    		intent.putExtra("userCover", (String) data.get(i).get("userCover"));
	    		startActivity(intent);
	        }
		}
	}
	
	/**
	 * Updates the menu and header first, then fills the list from the local cache; only an empty
	 * cache asks the list to start a server refresh.
	 */
	private void load(){
		updateCurrentTravelStatus();
		showUser();
		
		if(userId <= 0){
			userLogin();
		}else{
			List<Map<String, Object>> result = DBUtils.listTravel(userId, 0);
			if(result != null && result.size()>0){
				// The cache holds the first page, so paging starts again after it.
				cur = 1;
				data.clear();
				data.addAll(result);
				travelAdapter.notifyDataSetChanged();
				
				// Ten or more cached rows show the load-more footer; fewer leave it hidden as set
				// in onCreateView.
				if(data.size() >= 10){
					if(result.size() >= 10){
						listView.showLoadMore(true);
						listView.setHitText(R.string.xlistview_footer_hint_normal);
					}else{
						listView.showLoadMore(false);
						listView.stopLoadMore(0);
						listView.setHitText(R.string.no_more);
					}
				}
			}else{
				//nothing cached locally, fetch from the server
				listView.startRefresh();						
			}
		}
	}
	
	/**
	 * Signed in, this pushes the stored name, avatar and totals into the list's refresh view;
	 * signed out, it hides the header, shows the tip view and zeroes the totals.
	 */
	private void showUser(){
		userId = UserDefaults.getUser(getActivity());
		if(userId > 0){
			tipView.setVisibility(View.GONE);
			
			int tid = UserDefaults.getCurrentTravel(getActivity());
			// The header and its start button are hidden while a current trip id is stored.
			if(header != null) header.setVisibility(tid > 0 ? View.GONE : View.VISIBLE);
			if(start != null) start.setVisibility(tid > 0 ? View.GONE : View.VISIBLE);
			
			// The stored order is trips, destinations, mileage, while setRefreshView takes them in
			// reverse order.
			int[] info = UserDefaults.getUserInfo(getActivity());
				
			travelSum = info[0];
			destinationSum = info[1];
			mileageSum = info[2];
			
			String userName = UserDefaults.getUserName(getActivity());
			String logo = UserDefaults.getUserHead(getActivity());
			listView.setRefreshView(mileageSum, destinationSum, travelSum, userName, logo);
		}else{
			
			start.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			
			tipView.setVisibility(View.VISIBLE);
			tipView.setOnClickListener(this);
			
			travelSum = 0;
			destinationSum = 0;
			mileageSum = 0;
			listView.setRefreshView(mileageSum, destinationSum, travelSum, "", R.drawable.default_p120);
		}
	}
	
	private void updateCurrentTravelStatus(){
		((MenuActivity)getActivity()).showTravelMenu();
	}

	/**
	 * Fetches page cur of ten trips for userId, sending the same id as both owner and viewer; cur
	 * is read both when the URL is built and again when the reply arrives to choose between
	 * replacing and appending.
	 */
	private void asyncTask(){

		new AsyncTask<Object, Void, Map<String, Object>>(){

	        @Override
	        protected Map<String, Object> doInBackground(Object... params) {
	            StringBuilder query = new StringBuilder();
	            query.append("http://www.travelapp.example/");
	            query.append("v1/myTravelList?userId=").append(userId);
	            query.append("&currentUserId=").append(userId);
	            query.append("&cur=").append(cur);
	            query.append("&limit=").append(10);
	            // The parsed reply is expected to carry status, a result list and the three
	            // totals; a null return counts as failure below.
	            return new HttpUtils().JSON2Map(query.toString());
	        }
	        
	        @Override
	        protected void onPreExecute() {
	        	super.onPreExecute();
	        }

	        @SuppressWarnings("unchecked")
			@Override
	        protected void onPostExecute(Map<String, Object> result) {
	        	// the screen was destroyed while the request ran
	        	if(listView == null) return;
	        	// Any reply without status "success" counts as a failure; a failed later page
	        	// undoes its advance of cur, so the next load-more asks for it again.
	        	if(result == null || result.get("status") == null || !"success".equals((String) result.get("status"))){
	        		new AppMsg(getActivity()).makeText(getActivity(), R.string.tip_server_error).show();
	        		listView.stopRefresh();
	        		if(cur > 1){
	        			cur--;
	        			listView.stopLoadMore();
	        		}
	        		return;
	        	}
	        	List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
	        	// An empty first page stops the spinner but keeps the cache and the rows already
	        	// shown.
	        	if(cur <= 1){       		
	        		listView.stopRefresh();
		        	
		            if(list == null || list.size() <= 0){
		                return;
		            }
		            // The user's cached rows are replaced only when the server returns at least
		            // one trip, so the next load can show this page from the database.
		            DBUtils.deleteTravelByUser(userId);
	                DBUtils.insertTravelList(list);
		            
		            updateCurrentTravelStatus();
		            
		            travelSum = Commons.getMapInteger(result, "travelSum", 0);
		    		destinationSum = Commons.getMapInteger(result, "destinationSum", 0);
		    		mileageSum = Commons.getMapInteger(result, "mileageSum", 0);
		    		// Persisting the totals lets showUser read the same values back right after
		    		// this.
		    		UserDefaults.keepUserInfo(getActivity(), travelSum, destinationSum, mileageSum);
		    		showUser();//显示信息
		    		
		    		String userName = UserDefaults.getUserName(getActivity());
		    		String logo = UserDefaults.getUserHead(getActivity());
		    		listView.setRefreshView(mileageSum, destinationSum, travelSum, userName, logo);
		            
		            listView.stopRefresh();
		            data.clear();
		            data.addAll(list);
		            travelAdapter.notifyDataSetChanged();
            		// A full page of ten means more rows may exist; a shorter one ends paging, for
            		// example seven rows hide the footer.
            		if(list.size() >= 10){
            			listView.showLoadMore(true);
            			listView.setHitText(R.string.xlistview_footer_hint_normal);
            		}else{
            			listView.showLoadMore(false);
            			listView.stopLoadMore(0);
            		}
		            
	        	}else{
	        		// An empty later page hides the footer, and cur is not rolled back here.
	        		if(list == null || list.size() <= 0){
	        			listView.showLoadMore(false);
	        			listView.stopLoadMore(0);
	                    return;
	                }
	        		// Later pages are appended in memory only and are not written to the cache.
	        		listView.stopLoadMore();
		            data.addAll(list);
		            travelAdapter.notifyDataSetChanged();
            		if(list.size() >= 10){
            			listView.showLoadMore(true);
            			listView.setHitText(R.string.xlistview_footer_hint_normal);
            		}else{
            			listView.showLoadMore(false);
            			listView.stopLoadMore(0);
            		}	
	        	}
	            super.onPostExecute(result);
	        }
	    }.execute();
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // userId must be read before load and updateListEnable, which both branch on it.
        userId = UserDefaults.getUser(getActivity());
        
		IntentFilter logout = new IntentFilter();
		logout.addAction("Intent.ACTION_LOGOUT_MESSAGE");
		logout.addAction("Intent.LOGIN_MESSAGE_ACTION");
		logout.addAction("Intent.ACTION_CREATE_TRAVEL_MESSAGE");
		logout.addAction("Intent.ACTION_NOTE_MESSAGE");
		logout.addAction("Intent.ACTION_NOTE_TITLE_MESSAGE");
		logout.addAction("Intent.ACTION_HIDE_SYNC_MESSAGE");
		logoutReceiver = new LogoutReceiver();
		// This receiver stays registered until onDestroy, so broadcasts that arrive while paused
		// still set update for the next onResume; senders need
		// Constants.INTERNAL_BROADCAST_PERMISSION.
		getActivity().registerReceiver(logoutReceiver, logout, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		
		if(showHint) hint.setVisibility(View.VISIBLE);
		
		load();
		updateListEnable();

        // Records an analytics event each time the host activity finishes creating this view.
        MobclickAgent.onEvent(getActivity(), "E012");
	    
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
        if(bundle != null){
        	// Bundle.getInt returns 0 when the key is absent.
        	travelId = bundle.getInt("travelId");
        }
		if(savedInstanceState != null) {
			// The defaults match the fields' initial values, so a missing key changes nothing.
			pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
			pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MenuActivity) getActivity()).showMenu(1);
		applyScrollListener();
		
		MobclickAgent.onResume(getActivity());
		
		IntentFilter nfilter = new IntentFilter();
		nfilter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
		nfilter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");
		// Registered on every resume and unregistered in onPause, so at most one of these is
		// active.
		notification = new NotificationHitReceiver(hint);
		getActivity().registerReceiver(notification, nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		
		userId = UserDefaults.getUser(getActivity());
		
		// The reload runs once per raised flag and only for a signed-in user; otherwise the flag
		// stays set for a later resume.
		if(update && userId > 0){
			update = false;
			load();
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
	
	/**
	 * Set by LogoutReceiver and consumed in onResume.
	 */
	boolean update = false;
	
	/**
	 * The login view is created once and reused; its callback rereads the user, tells the host
	 * activity, enables refresh and reloads the list before dismissing.
	 */
	private void userLogin(){

		if(loginView == null){
			loginView = new LoginView(new LoginView.LoginViewListener() {
				@Override
				public void callback(LoginView loginView) {
					tipView.setVisibility(View.GONE);
					userId = UserDefaults.getUser(getActivity());
					((MenuActivity)getActivity()).login();
					updateListEnable();
					load();
					loginView.dismiss();
				}
			});
		}
		loginView.show(getActivity());
	}
	
	/**
	 * Refresh needs a user id for the query, so it is allowed only when one is set.
	 */
	private void updateListEnable(){
		if(listView != null){
			if(userId > 0){
				listView.setPullRefreshEnable(true);
			}else{
				listView.setPullRefreshEnable(false);
			}
		}
		
	}
	
	/**
	 * Clears the open trip and reloads the first page from the server so the finished trip's
	 * status shows; it does nothing once the view is destroyed.
	 */
	public void stopTravel(){
		travelId = 0;
		if(listView != null){
			listView.startRefresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
		// unregisterReceiver throws if the receiver is not registered, so that failure is ignored.
		try {
			if(notification != null)
				getActivity().unregisterReceiver(notification);
			} catch (Exception e) {
		}
	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
		super.onDestroy();
		// Drops pending delayed runnables so they cannot reach listView after it is set to null
		// below.
		handler.removeCallbacksAndMessages(null);
		try {
			if(logoutReceiver != null)
				getActivity().unregisterReceiver(logoutReceiver);
			} catch (Exception e) {
		}
		try {
			if(notification != null)
				getActivity().unregisterReceiver(notification);
			} catch (Exception e) {
		}
		// onPostExecute checks listView for null, so a request still running returns early once
		// these are cleared.
		listView = null;
		travelAdapter = null;
        if(data != null){
        	data.clear();
        }
        data = null;
        loginView = null;
        tipView = null;
        header = null;
        start = null;
        hint = null;
        logoutReceiver = null;
        notification = null;
        
        System.gc();
	}
	
	
	/**
	 * Logout clears the list and header at once; the other actions only set update, and login also
	 * rereads the ids, so the reload waits for onResume.
	 */
	class LogoutReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				if(intent.getAction().equals("Intent.ACTION_LOGOUT_MESSAGE")){
					userId = 0;
					travelId = 0;
					data.clear();
					travelAdapter.notifyDataSetChanged();
					
					updateListEnable();
					listView.showLoadMore(false);
					showUser();
				}else if(intent.getAction().equals("Intent.ACTION_CREATE_TRAVEL_MESSAGE")){
					// Stores the new trip's id from the intent, or 0 when the extra is missing.
					travelId = intent.getIntExtra("travelId", 0);
					update = true;
				}else if(intent.getAction().equals("Intent.ACTION_NOTE_MESSAGE")
						|| intent.getAction().equals("Intent.ACTION_NOTE_TITLE_MESSAGE")
						|| intent.getAction().equals("Intent.ACTION_HIDE_SYNC_MESSAGE")){
					
					update = true;
				}else if(intent.getAction().equals("Intent.LOGIN_MESSAGE_ACTION")){
					update = true;
					userId = UserDefaults.getUser(getActivity());
					travelId = UserDefaults.getCurrentTravel(getActivity());
				}
			}
		}	
	}
}
