package com.telmefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 精品推荐：服务器返回的应用列表 {name, description, logo, url}，点击用浏览器打开 url
 */
public class RecommendActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView listView;
	private RecommendAdapter adapter;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		findViewById(R.id.btn_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list_recommend);
		adapter = new RecommendAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Offline, checkNetWork shows its message and the list stays empty.
		if (new Utils().checkNetWork(this)) {
			new AsyncTask<Void, Void, Map<String, Object>>() {
				@Override
				protected Map<String, Object> doInBackground(Void... params) {
					return new HttpUtils().JSON2Map(Constants.HTTP_URL_RECOMMEND);
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(Map<String, Object> result) {
					// the activity may already be destroyed when the request returns
					if (adapter == null) {
						return;
					}
					if (result != null && "success".equals(result.get("status"))) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
						if (list != null) {
							data.addAll(list);
							adapter.notifyDataSetChanged();
						}
					} else {
						new AppMsg(RecommendActivity.this).makeText(RecommendActivity.this, R.string.tip_server_error).show();
					}
				}
			}.execute();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String url = Commons.getMapString(data.get(position), "url");
		if (!TextUtils.isEmpty(url)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	class RecommendAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.recommend_item, parent, false);
			}
			Map<String, Object> map = data.get(position);
			((TextView) convertView.findViewById(R.id.recommend_item_name)).setText(Commons.getMapString(map, "name"));
			((TextView) convertView.findViewById(R.id.recommend_item_description)).setText(Commons.getMapString(map, "description"));
			new Utils().displayImage(Commons.getMapString(map, "logo"), Constants.IMAGE_SIZE_100,
					(ImageView) convertView.findViewById(R.id.recommend_item_logo));
			return convertView;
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
		listView = null;
		adapter = null;
		data.clear();
	}
}
