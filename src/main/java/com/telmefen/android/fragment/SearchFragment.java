/*
 * A search screen fragment. An empty search box shows the saved keyword history. Any other text
 * asks the server for suggestions. Pressing search, or picking a history or suggestion row, runs a
 * full search whose grouped results fill an expandable list, and tapping a result opens a detail
 * screen chosen by its group type. Three shared lists (data, sdata, hData) back the three
 * adapters, so they are filled in place and then notified. onCreateView must run before
 * onActivityCreated, which sets imm, the adapters and the listeners that the click, text and
 * hidden-state callbacks use.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.ScenicDetailActivity;
import com.telmefen.android.activity.ServerActivity;
import com.telmefen.android.activity.TravelDetailActivity;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.TipDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchFragment extends Fragment implements View.OnClickListener,TextWatcher {
	
	/**
	 * Draws the groups held in data. It is created in onActivityCreated and set to null in
	 * onDestroy.
	 */
	private SearchExpandableListAdapter adapter;
	/**
	 * Group maps from the last search. Each map carries "type", "name", "sum" and a "result" list
	 * of child maps, and the list is emptied when a new search starts.
	 */
	private List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	/**
	 * Suggestion maps, read by their "keyword" entry. The same list instance is given to
	 * SuggestAdapter, so clearing or adding here shows after notifyDataSetChanged.
	 */
	private List<Map<String,Object>> sdata = new ArrayList<Map<String,Object>>();
	
	private SuggestAdapter suggestAdapter;
	private ListView sList;
	/**
	 * True from a search's onPreExecute until its onPostExecute; while it is set, httpSearch drops
	 * new requests.
	 */
	private boolean loading;
	private EditText editText;
	private TipDialog dialog;
	private ExpandableListView listView;
	private LinearLayout hView;
	private InputMethodManager imm;
	private boolean showHint;
	private LocationUpdateReceiver locationUpdateReceiver;
	/**
	 * These stay 0.0 until the first location broadcast arrives, and child rows show a distance
	 * only once lat is nonzero.
	 */
	private double lat,lng;
	/**
	 * Saved keywords, shared by reference with HistoryAdapter.
	 */
	private ArrayList<String> hData;
	private ListView hList;
	private HistoryAdapter historyAdapter;
	private ImageView iNone;
	private Button btnClose;
	private NotificationHitReceiver notification;
	private View newNotification;
	/**
	 * Runs the delayed keyboard toggles; onDestroy removes all of its pending callbacks.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_search, container, false);
		hView = (LinearLayout)rootView.findViewById(R.id.history_view);
		hList = (ListView)rootView.findViewById(R.id.history_list);
		listView = (ExpandableListView)rootView.findViewById(R.id.search_list);
		rootView.findViewById(R.id.btn_menu).setOnClickListener(this);
		rootView.findViewById(R.id.btn_clear).setOnClickListener(this);
		editText = (EditText)rootView.findViewById(R.id.edit_search);
		btnClose = (Button)rootView.findViewById(R.id.btn_close);
		iNone = (ImageView)rootView.findViewById(R.id.search_none);
		sList = (ListView)rootView.findViewById(R.id.suggest_list);
		// The badge view, later given to NotificationHitReceiver and shown or hidden on each
		// resume.
		newNotification = (TextView)rootView.findViewById(R.id.menu_notification_count);
		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Hides the keyboard before the menu opens; imm is only set in onActivityCreated.
		if(v.getId()==R.id.btn_menu){
			if(imm.isActive()){
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
			((MenuActivity)getActivity()).showMenu();
		}else if (id==R.id.btn_clear){
			// Clears history in storage and in memory, then hides the clear button itself; the
			// list fills again the next time the text becomes empty.
			UserDefaults.clearKeyWord(getActivity());
			hData.clear();
			historyAdapter.notifyDataSetChanged();
			v.setVisibility(View.GONE);
		}else if (id==R.id.btn_close){
			// Setting empty text fires afterTextChanged, which switches the screen back to
			// history.
			editText.setText("");
		}
	}
	
	// Keywords go into a query string and must be URL-encoded
	private static String encodeKeyword(String keyWord){
		try{
			return URLEncoder.encode(keyWord, "UTF-8");
		}catch(UnsupportedEncodingException e){
			// UTF-8 is always supported by the Java platform, so this fallback is not reached in
			// practice; normally "coffee shop" becomes "coffee+shop".
			return keyWord;
		}
	}
	
	/**
	 * Runs only when the network check passes and no search is loading, otherwise it returns with
	 * no feedback. The request runs in the background and the UI work happens in onPreExecute and
	 * onPostExecute.
	 */
	private void httpSearch(final String keyWord){
		if(new Utils().checkNetWork(getActivity())){
			if(!loading){
			new AsyncTask<Object, Void, Map<String, Object>>() {
				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/searchList?keyword="+encodeKeyword(keyWord));
				}
				
				@Override
				protected void onPreExecute() {
					hView.setVisibility(View.GONE);
					sList.setVisibility(View.GONE);
					// Empties the results on the UI thread before the request, so the reply is
					// appended to an empty list.
					data.clear();
					loading=true;
					// The progress dialog is created once and reused for every later search.
					if(dialog==null){
						dialog = new TipDialog(getActivity());
					}
					dialog.show();
					super.onPreExecute();
				}
				@Override
				@SuppressWarnings("unchecked")
				protected void onPostExecute(Map<String, Object> result) {
					// the screen was destroyed while the request ran
					if(listView==null) return;
					// Saves the keyword to history after every finished search, whether it
					// succeeded or not.
					UserDefaults.keepKeyWord(getActivity(), keyWord);
					// Only status "success" fills the list. A null reply, another status or an
					// empty result shows the parent of iNone as a "nothing found" area and hides
					// the list.
					if(result!=null && "success".equals(result.get("status"))){
						List<Map<String,Object>> list = (List<Map<String,Object>>)result.get("result");
						data.addAll(list);
						if(list.size()==0){
							((View)iNone.getParent()).setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}else{
							((View)iNone.getParent()).setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
						}
					}else{
						((View)iNone.getParent()).setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
					// With exactly one group it is opened at once, so its children show without a
					// tap.
					if(data.size()==1){
						listView.expandGroup(0);
					}
					loading=false;
					dialog.dismiss();
					super.onPostExecute(result);
				}
				
			}.execute();
			}
		}
	}
	
	private void suggest(final String key){
		if(new Utils().hasNetWork(getActivity())){
		// Every text change starts a new request, and earlier ones are not cancelled. Each task
		// clears sdata when it starts; when it finishes, only the answer for the text still in
		// the box replaces the list.
		new AsyncTask<Object, Void, List<Map<String,Object>>>() {
			@SuppressWarnings("unchecked")
			@Override
			protected List<Map<String,Object>> doInBackground(Object... params) {
				// Returns the result list only on "success", and null otherwise, which
				// onPostExecute treats as no suggestions.
				Map<String,Object> map = new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/suggest?keyword="+encodeKeyword(key));
				if(map!=null && "success".equals(map.get("status"))){
					return (List<Map<String,Object>>)map.get("result");
				}else{
					return null;
				}
			}
			
			@Override
			protected void onPreExecute() {
				// Switches the screen to the suggestion list at once, before the reply arrives.
				hView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				sList.setVisibility(View.VISIBLE);
				sdata.clear();
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(List<Map<String,Object>> result) {
				// the screen was destroyed while the request ran
				if(suggestAdapter==null) return;
				// an answer for an earlier text of the box
				if(!key.equals(editText.getText().toString())) return;
				// Example: typing "ab" then "abc" starts two tasks. If the "ab" reply arrives
				// last, the check above drops it, so only "abc" suggestions are shown.
				sdata.clear();
				if(result!=null && result.size()>0){
					sdata.addAll(result);
				}
				suggestAdapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
			
		}.execute();
		}
	}

	/**
	 * A one-shot receiver. On its first update it copies the coordinates from LocationService,
	 * unregisters itself and sends the stop command, so each resume takes a single fix.
	 */
	class LocationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("Intent.SEARCH_LOCATION_UPDATE")){
				lat = LocationService.currentLatitude;
				lng = LocationService.currentLongitude;
				try{
					// unregisterReceiver throws IllegalArgumentException for a receiver that is
					// not registered, and that is swallowed here.
					if(locationUpdateReceiver!=null)
						getActivity().unregisterReceiver(locationUpdateReceiver);
				}catch(Exception e){}
				// setPackage makes the service intent explicit to this app, which startService
				// requires on Android 5.0 and later.
				Intent i = new Intent("com.telmefen.service.locationService");
                Bundle bundle = new Bundle();
                bundle.putInt("category", Constants.LOCATION_SERVICE_STOP);
                i.putExtras(bundle);
                i.setPackage(getActivity().getPackageName());
                getActivity().startService(i);
			}
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hides the keyboard when the fragment is hidden. When it is shown again, the keyboard is
		// forced open 300 ms later through the handler, so onDestroy can still cancel it.
		if(hidden){
			if(imm.isActive()){
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}else{
			handler.postDelayed(new Runnable(){
			    public void run() {
			    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			    }
			}, 300);
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Empty text hides the close button, the empty-result area, the results and the
		// suggestions. History is reloaded from storage, so keywords saved by searches appear
		// here.
		if(TextUtils.isEmpty(s.toString())){
			btnClose.setVisibility(View.GONE);
			((View)iNone.getParent()).setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			sList.setVisibility(View.GONE);
			hView.setVisibility(View.VISIBLE);
			hData.clear();
			hData.addAll(UserDefaults.readKeyWord(getActivity()));
			historyAdapter.notifyDataSetChanged();
		}else{
			// Every non-empty change, including setText from a history or suggestion tap, shows
			// the suggestion list and starts a suggest request.
			btnClose.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			hView.setVisibility(View.GONE);
			sList.setVisibility(View.VISIBLE);
			suggest(s.toString());
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s,
			int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s,
			int start, int before, int count) {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {   
			@Override
			public boolean onEditorAction(TextView v,int actionId, KeyEvent event) {   
		        boolean flag = false;   
		        // A null event means a soft-keyboard action rather than a hardware key. The search
		        // and unspecified actions are consumed, and empty text only hides the history and
		        // the keyboard.
		        if (event == null) {   
		            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {   
		            	
		            	hView.setVisibility(View.GONE);
		            	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            	String keyWord = editText.getText().toString();
		        		if(!TextUtils.isEmpty(keyWord)){
		        			httpSearch(keyWord);
		        		}
		                flag = true;   
		            }   
		        }
		        return flag;   
		    }   
		});
		editText.addTextChangedListener(this);
		// Losing focus hides the close button; afterTextChanged shows it again on the next
		// non-empty edit.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					btnClose.setVisibility(View.GONE);
				}
			}
		});
		btnClose.setOnClickListener(this);
		// Removes the default indicator, because getGroupView draws its own expand arrow.
		listView.setGroupIndicator(null);
		adapter = new SearchExpandableListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The group type picks the screen: 1 opens the scenic detail titled from "title",
				// 2 opens the travel detail titled from "name", and 3 to 6 open the service
				// screen. Other types open nothing, but the click is still consumed.
				Map<String,Object> group = data.get(groupPosition);
				int type = (Integer)group.get("type");
				List<Map<String,Object>> list = (ArrayList<Map<String,Object>>)group.get("result");
				
				Map<String,Object> map = list.get(childPosition);
				if(type==1){
					//景点查询
					Intent intent = new Intent(getActivity(),ScenicDetailActivity.class);
					intent.putExtra("scenicId", (Integer)map.get("id"));
					intent.putExtra("title", (String)map.get("title"));
					startActivity(intent);
				}else if(type==2){
					//游记查询
					Intent intent = new Intent(getActivity(),TravelDetailActivity.class);
					intent.putExtra("travelId", (Integer)map.get("id"));
					intent.putExtra("title", (String)map.get("name"));
					startActivity(intent);
				}else if(type==3 || type==4 || type==5 || type==6){
					//服务查询
					Intent intent = new Intent(getActivity(),ServerActivity.class);
					intent.putExtra("serverId", (Integer)map.get("id"));
					intent.putExtra("name", (String)map.get("name"));
					startActivity(intent);
				}
				return true;
			}
		});
        // HistoryAdapter keeps this same list instance, so afterTextChanged can refill it in
        // place.
        hData = UserDefaults.readKeyWord(getActivity());
        historyAdapter = new HistoryAdapter(getActivity(),hData);
        hList.setAdapter(historyAdapter);
        hList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editText.setText(hData.get(position).toString());
                // 将光标移置文字末尾位置
                editText.setSelection(hData.get(position).toString().length());
				// setText above has already run afterTextChanged, whose suggest showed the
				// suggestion list in its onPreExecute. The onPreExecute of this search hides that
				// list again.
				httpSearch(hData.get(position).toString());
			}
		});
        suggestAdapter = new SuggestAdapter(getActivity(),sdata);
        sList.setAdapter(suggestAdapter);
        sList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String,Object> map = sdata.get(position);
				editText.setText(map.get("keyword").toString());
                editText.setSelection(map.get("keyword").toString().length());
				httpSearch(map.get("keyword").toString());
			}
		});
        // The history list's parent is shown only when there are saved keywords.
        if(hData.size()>0){
        	((View)hList.getParent()).setVisibility(View.VISIBLE);
        }
		// imm is set before the delayed toggle is posted, so the runnable finds it set; the 300 ms
		// delay matches onHiddenChanged.
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		handler.postDelayed(new Runnable(){
		    public void run() {
		    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		    }
		}, 300);
		// Records an analytics event each time the activity for this view is created.
		MobclickAgent.onEvent(getActivity(), "E041");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(getActivity());
		((MenuActivity)getActivity()).showMenu(0);
		// Sets the badge from the activity's state; the receiver registered below keeps it updated
		// while resumed.
		if(((MenuActivity)getActivity()).hasNotification()){
			newNotification.setVisibility(View.VISIBLE);
		}else{
			newNotification.setVisibility(View.GONE);
		}
		IntentFilter nfilter = new IntentFilter();
		nfilter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
		nfilter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");
		notification = new NotificationHitReceiver(newNotification);
		// Passing a permission here means only senders that hold it can deliver these broadcasts.
		getActivity().registerReceiver(notification, nfilter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		// Location is used only when a provider is enabled. The receiver is registered before the
		// service is started, so the first update cannot be missed.
		if(LocationService.isProviderEnabled(getActivity())){
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction("Intent.SEARCH_LOCATION_UPDATE");
	    	locationUpdateReceiver = new LocationUpdateReceiver();
			getActivity().registerReceiver(locationUpdateReceiver, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
			Intent intent = new Intent("com.telmefen.service.locationService");
            Bundle bundle = new Bundle();
            bundle.putInt("category", Constants.LOCATION_SERVICE_START);
            intent.putExtras(bundle);
            intent.setPackage(getActivity().getPackageName());
            getActivity().startService(intent);
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
		// The location receiver may have already unregistered itself after its first update, so
		// the exception from a second unregister is swallowed.
		try{
			if(locationUpdateReceiver!=null)
				getActivity().unregisterReceiver(locationUpdateReceiver);
		}catch(Exception e){}
		try{
			if(notification!=null)
				getActivity().unregisterReceiver(notification);
		}catch(Exception e){}
		LocationService.closeAlertDialog();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		super.onDestroy();
		// Drops pending keyboard toggles, which would otherwise run after imm is set to null
		// below.
		handler.removeCallbacksAndMessages(null);
		try{
			// Normally already unregistered in onPause; the resulting exception is swallowed.
			if(notification!=null)
			getActivity().unregisterReceiver(notification);
		}catch(Exception e){}
		// The async callbacks test listView and suggestAdapter for null to detect that these views
		// are gone.
		editText=null;
		listView=null;
		hList = null;
		sList = null;
		dialog=null;
		adapter=null;
		suggestAdapter=null;
		historyAdapter = null;
		hView = null;
		if(hData!=null)
		hData.clear();
		hData = null;
		if(data!=null)
		data.clear();
		data = null;
		if(sdata!=null)
		sdata.clear();
		sdata=null;
		iNone=null;
		btnClose=null;
		imm=null;
		newNotification =null;
		notification = null;
		locationUpdateReceiver = null;
		System.gc();
	}
	
	/**
	 * One row per saved keyword. getItem returns the position, so the click handler reads hData
	 * directly.
	 */
	class HistoryAdapter extends BaseAdapter{
		private Context context;
		private List<String> data;

		public HistoryAdapter(Context context, List<String> data) {
			this.context = context;
			this.data=data;
		}
		
		@Override
		public int getCount() {
			return data==null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String keyword = data.get(position);
			ViewHolder holder;
			// Reuses the recycled row and the holder kept in its tag, so the row is inflated only
			// once.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.search_history_item, null);
				holder = new ViewHolder();
				holder.cName = (TextView) convertView.findViewById(R.id.search_history_keyword);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.cName.setText(keyword);
			return convertView;
		}
	
	}
	
	/**
	 * Shows each suggestion's "keyword" in the child-row layout and leaves its distance field
	 * unused.
	 */
	class SuggestAdapter extends BaseAdapter{
		private Context context;
		private List<Map<String,Object>> data;

		public SuggestAdapter(Context context, List<Map<String,Object>> data) {
			this.context = context;
			this.data=data;
		}
		
		@Override
		public int getCount() {
			return data==null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String,Object> map = data.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.expandable_child, null);
				holder = new ViewHolder();
				holder.cName = (TextView) convertView.findViewById(R.id.expandable_child_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.cName.setText((String)map.get("keyword"));
			return convertView;
		}
	
	}
	
	/**
	 * Shared by all three adapters, each filling only the fields its layout has: cName for history
	 * and suggestions, cName and cDistance for result children, and pName, pSum, icon and logo for
	 * groups.
	 */
	class ViewHolder {
		public ImageView logo;
		public ImageView icon;
		public TextView pName;
		public TextView pSum;
		public TextView cName;
		public TextView cDistance;
	}
	
	/**
	 * Reads the fragment's data list directly. Groups are its entries and children are each
	 * entry's "result" list.
	 */
	class SearchExpandableListAdapter extends BaseExpandableListAdapter {
		
		private Context context;
		/**
		 * Distances under 100 km get two decimals and larger ones are whole km. Example: 3456.7 m
		 * gives 3.4567 km, shown as "3.46 km"; 123456 m gives 123.456 km, shown as "123 km".
		 */
		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormat df2 = new DecimalFormat("0");
		/**
		 * Indexed by type - 1, so types 1 to 6 pick the six icons in order.
		 */
		int logos[] = {R.drawable.search_icon1,R.drawable.search_icon2,R.drawable.search_icon3,
				R.drawable.search_icon4,R.drawable.search_icon5,R.drawable.search_icon6};
		
		public SearchExpandableListAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			if (data.size() > 0) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.expandable_child, null);
					holder = new ViewHolder();
					holder.cName = (TextView) convertView.findViewById(R.id.expandable_child_name);
					holder.cDistance = (TextView) convertView.findViewById(R.id.expandable_child_distance);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				List<Map<String,Object>> list = (ArrayList<Map<String,Object>>)data.get(groupPosition).get("result");

				Map<String,Object> map = list.get(childPosition);
				holder.cName.setText((String)map.get("name"));
				// calculateLineDistance returns meters between the two points, and dividing by
				// 1000 gives km.
				if(map.containsKey("lat"))
				{
					double slng = Commons.getMapDouble(map, "lng");
					double slat = Commons.getMapDouble(map, "lat");
					if(lat != 0.0d){
						float distance = AMapUtils.calculateLineDistance(new LatLng(slat,slng),new LatLng(lat, lng))/1000.f;
						if(distance<100)
							holder.cDistance.setText(df.format(distance) + " km");
						else
							holder.cDistance.setText(df2.format(distance) + " km");
						holder.cDistance.setVisibility(View.VISIBLE);
					}
				}
				else {
					holder.cDistance.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int getChildrenCount(int groupPosition) {
			// Size of the group's "result" list, or 0 when there are no groups.
			return ((groupPosition <= data.size() && data.size()!=0) ? ((List<Map<String,Object>>) data.get(groupPosition).get("result")).size() : 0);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return data.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return data.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.expandable_parent, null);
				holder = new ViewHolder();
				holder.pName = (TextView) convertView.findViewById(R.id.expandable_parent_name);
				holder.pSum = (TextView) convertView.findViewById(R.id.expandable_parent_sum);
				holder.icon = (ImageView) convertView.findViewById(R.id.expandable_image);
				holder.logo = (ImageView) convertView.findViewById(R.id.expandable_logo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(data.size()>0){
				Map<String,Object> map = data.get(groupPosition);
				holder.pName.setText((String)map.get("name"));
				// Pads the count with two spaces on each side.
				holder.pSum.setText("  " + map.get("sum") + "  ");

				// The arrow drawable follows the expand state, replacing the indicator removed in
				// onActivityCreated.
				if (isExpanded) {
					holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_t1));
				} else {
					holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_b1));
				}
				if(map.containsKey("type")){
					int type = (Integer)map.get("type");
					holder.logo.setImageDrawable(getResources().getDrawable(logos[type-1]));
				}
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
	
}
