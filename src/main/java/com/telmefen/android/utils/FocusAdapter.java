package com.telmefen.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telmefen.android.R;

import java.util.List;
import java.util.Map;

/**
 * 首页焦点图：列表循环显示，位置按列表长度取余
 */
public class FocusAdapter extends BaseAdapter {

	private final Context context;
	private final List<Map<String, Object>> data;
	private final Utils utils = new Utils();

	public FocusAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position % data.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.focus_gallery_item, parent, false);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) getItem(position);
		utils.displayImage((String) map.get("cover"), Constants.IMAGE_SIZE_270,
				(ImageView) convertView.findViewById(R.id.focus_gallery_image));
		return convertView;
	}
}
