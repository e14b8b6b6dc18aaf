/*
 * Lists favorite destinations, one fragment_scenic_item row per map, each with a delete button
 * that shows only in edit mode. Deleting takes two clicks. It then animates the row closed, posts
 * a favoriteSave request in a background task, and passes the row's map to the FavoriteFragment
 * set through setFavoriteFragment. The local favorite record changes only after the server's reply
 * confirms it.
 */
package com.telmefen.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.telmefen.android.R;
import com.telmefen.android.fragment.FavoriteFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ScenicAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> data;
	private FavoriteFragment favoriteFragment;
	/**
	 * Read each time a row is bound. setEdit only changes this field, so rows pick up the change
	 * as they are redrawn.
	 */
	private boolean edit = false;
	private String beenNumberLabel;

	private Utils utils = new Utils();

	public ScenicAdapter(Context context, List<Map<String, Object>> data) {
		super();
		this.context = context;
		this.data = data;
		this.beenNumberLabel = context.getResources().getString(R.string.been_number);
	}

	public void setFavoriteFragment(FavoriteFragment favoriteFragment) {
		this.favoriteFragment = favoriteFragment;
	}

	@Override
	public int getCount() {

		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the position itself rather than the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Map<String, Object> map = data.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_scenic_item, null);
			viewHolder = new ViewHolder();

			viewHolder.title = (TextView) convertView
					.findViewById(R.id.scenic_item_name);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.scenic_item_description);
			viewHolder.logo = (ImageView) convertView
					.findViewById(R.id.scenic_item_logo);
			viewHolder.number = (TextView) convertView
					.findViewById(R.id.scenic_item_count);
			viewHolder.province = (TextView) convertView
					.findViewById(R.id.scenic_item_province);
			viewHolder.edit = (Button) convertView
					.findViewById(R.id.scenic_item_edit);

			if (edit) {
				viewHolder.edit.setVisibility(View.VISIBLE);
			} else {
				viewHolder.edit.setSelected(false);
				viewHolder.edit.setVisibility(View.INVISIBLE);
			}
			viewHolder.edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// First click selects the button, the second one removes the item
					if (v.isSelected()) {
						final View parent = (View) v.getParent();
						// The position comes from the tag written at bind time, so it refers to
						// the item the row currently shows.
						final int index = (Integer) v.getTag();
						// Once the collapse animation ends, the row is hidden, the request is
						// sent, and the fragment, if set, is handed the map. The map itself stays
						// in data.
						utils.animateCollapsing(parent,
								new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										parent.setVisibility(View.GONE);
										Map<String,Object> updateMap = data.get(index);
										// destinationId is unboxed, so every favorite map must
										// hold it as an Integer.
										int destinationId = (Integer) updateMap
												.get("destinationId");
										deleteFavorite(destinationId);
										if(favoriteFragment != null){
											favoriteFragment.updateStatus(updateMap);
										}
									}

								});

					} else {
						v.setSelected(true);
					}

				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String logo = (String) map.get("cover");
		int beenNumber = Commons.getMapInteger(map,
				"beenNumber", 0);

		viewHolder.title.setText((String) map.get("title"));
		viewHolder.number.setText(beenNumber + beenNumberLabel);
		viewHolder.edit.setTag(position);
		// A recycled row may have been collapsed by a delete, or have a delete selected but not
		// yet confirmed for the row it showed before: show it and clear the selection.
		((View) viewHolder.edit.getParent()).setVisibility(View.VISIBLE);
		viewHolder.edit.setSelected(false);
		/* 编辑状态 */
		if (edit) {
			viewHolder.edit.setVisibility(View.VISIBLE);
		} else {
			viewHolder.edit.setVisibility(View.INVISIBLE);
		}

		/* 地址 */
		viewHolder.province.setText((String) map.get("province")
				+ (String) map.get("city"));
		viewHolder.description.setText((String) map
				.get("description"));
		// Cover images are requested at size 180.
		utils.displayImage(logo, 180, viewHolder.logo);
		return convertView;
	}

	/**
	 * Posts favoriteId, userId, type 1 and status 1 to the favoriteSave endpoint off the main
	 * thread. The user id is read on the calling thread before the task starts.
	 */
	private void deleteFavorite(final int destinationId){
		final int userId = UserDefaults.getUser(context);
		new AsyncTask<Object, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair(
						"favoriteId", String.valueOf(destinationId)));
				nameValuePairs.add(new BasicNameValuePair("userId",
						String.valueOf(userId)));
				nameValuePairs.add(new BasicNameValuePair("type", "1"));
				nameValuePairs.add(new BasicNameValuePair("status", "1"));
				return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/favoriteSave",
						nameValuePairs);
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				// The local database changes only when the reply has status success and exists
				// equal to 1. A success reply must include exists, because it is unboxed. A null
				// or failed reply leaves the database unchanged.
				if (result != null
						&& "success".equals(result
								.get("status"))) {
					Integer exists = (Integer) result.get("exists");
					if (exists.intValue() == 1) {
						DBUtils.setFavorite(destinationId, 0,0, 1);
					}
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	class ViewHolder {
		ImageView logo;
		TextView description;
		Button edit;
		TextView number;
		TextView title;
		TextView province;
	}

	/**
	 * Takes effect only for rows bound after this call.
	 */
	public void setEdit(boolean edit) {
		this.edit = edit;
	}

}
