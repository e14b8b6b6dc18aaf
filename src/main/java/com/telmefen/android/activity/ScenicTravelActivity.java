package com.telmefen.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.TravelAdapter;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 景点游记列表
 */
public class ScenicTravelActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private XListView listView;
	private TravelAdapter travelAdapter;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * cur is the 1-based page number of the page being loaded or, once it is back, of the last page
	 * shown.
	 */
	private int scenicId, cur = 1;
	private boolean loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenic_travel);
	
		listView = (XListView) findViewById(R.id.list_scenic);
		listView.setPullLoadEnable(true);
		travelAdapter = new TravelAdapter(this, data, 0);
		listView.setAdapter(travelAdapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		listView.showLoadMore(false);
		
		// A missing extra gives 0, which is still sent as destinationId.
		scenicId = getIntent().getIntExtra("scenicId", 0);
		String scenicName = getIntent().getStringExtra("scenicName");
		((TextView)findViewById(R.id.scenic_title)).setText(String.format(getResources().getString(R.string.scenic_travel), scenicName));
		
		listView.setRefreshTime(UserDefaults.getTime(this, String.format("%s%s", "UPDATE_TIME_DESTINATION_TRAVEL_LIST", scenicId)));
		listView.startRefresh();
	}

	@Override
	public void onRefresh() {
		asyncTask(true);
	}

	@Override
	public void onLoadMore() {
		asyncTask(false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_back){
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// the list's first row is the pull-to-refresh header
		pos--;
		// The data.size() check keeps a tap from reading an empty list.
		if(pos >= 0 && data.size() > 0){
			Intent intent = new Intent(this, TravelDetailActivity.class);
			intent.putExtra("travelId", (Integer)data.get(pos).get("id"));
			intent.putExtra("userId", (Integer)data.get(pos).get("userId"));
			intent.putExtra("title", (String)data.get(pos).get("title"));
			intent.putExtra("userName", (String)data.get(pos).get("userName"));
			intent.putExtra("userCover", (String)data.get(pos).get("userCover"));
			startActivity(intent);
		}
	}
	
	private void asyncTask(final boolean refresh){
		// loading blocks a load more while a request runs; a refresh still goes, and the load more
		// that it overtakes is dropped. loading is set on the UI thread in onPreExecute and cleared
		// in both branches of onPostExecute. cur moves only for a request that is sent: back to 1
		// on a refresh, on to the next page on load more.
		if(!loading || refresh){
			cur = refresh ? 1 : cur + 1;
			final int page = cur;
			new AsyncTask<Object, Void, Map<String, Object>>(){
				
				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					// cur is read when the background work runs, not when the task is created.
					return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/travelList?destinationId=" + scenicId + "&cur=" + cur);
				}

				@Override
				protected void onPreExecute() {
					loading = true;
					super.onPreExecute();
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(Map<String, Object> map) {
					if (listView == null) return;
					if (page != cur) {
						listView.stopLoadMore();
						return;
					}
					// Called before the status check, so the refresh indicator stops on errors
					// too.
					listView.stopRefresh(true);
					if (map!=null && map.get("status") != null && "success".equals((String)map.get("status"))) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("result");
						// Page 1 replaces the list and records the refresh time under a per-scenic
						// key. For example, scenicId 42 gives
						// "UPDATE_TIME_DESTINATION_TRAVEL_LIST42".
						if(cur <= 1){
							UserDefaults.keepTime(ScenicTravelActivity.this, String.format("%s%s", "UPDATE_TIME_DESTINATION_TRAVEL_LIST", scenicId));
							listView.setRefreshTime(UserDefaults.getTime(ScenicTravelActivity.this, String.format("%s%s", "UPDATE_TIME_DESTINATION_TRAVEL_LIST", scenicId)));
							listView.stopRefresh();
							
							// An empty first page leaves the previous rows on screen.
							if(list!=null && list.size()>0){
								data.clear();
								data.addAll(list);
								travelAdapter.notifyDataSetChanged();
								// Ten rows are treated as a full page. Seven rows, for example,
								// mark the last page and hide load more.
								if(list.size()>=Constants.PAGE_SIZE){
									listView.showLoadMore(true);
									listView.setHitText(R.string.xlistview_footer_hint_normal);
								}else{
									listView.showLoadMore(false);
									listView.stopLoadMore(0);
								}
							}
						}else{
							listView.stopLoadMore();
							
							if(list!=null && list.size()>0){
								data.addAll(list);
								travelAdapter.notifyDataSetChanged();
								if(list.size()>=Constants.PAGE_SIZE){
									listView.showLoadMore(true);
									listView.setHitText(R.string.xlistview_footer_hint_normal);
								}else{
									listView.showLoadMore(false);
									listView.stopLoadMore(0);
								}
							}else{
								// an empty page was not added, so the next load more asks for it again
								cur--;
							}
						}
						loading = false;
						super.onPostExecute(map);
					} else {
						loading = false;
						// a failed page was not added, so the next load more asks for it again
						if(!refresh){
							cur--;
							listView.stopLoadMore();
						}
						new AppMsg(ScenicTravelActivity.this).makeText(ScenicTravelActivity.this, R.string.tip_server_error).show();
					}
				}
			}.execute();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(listView != null){
			listView.destroyDrawingCache();
		}
		listView = null;
		travelAdapter = null;
		if(data != null){data.clear();}
		data = null;
		System.gc();
	}
	
}
