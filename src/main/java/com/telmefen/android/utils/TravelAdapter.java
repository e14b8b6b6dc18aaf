/*
 * Binds a list of travel maps to list rows. type picks the row layout and which extras are shown:
 * type 1 shows a private badge, other types show the user's avatar, and type 3 leaves the
 * unfinished marker alone. In edit mode each row shows a delete button that needs two taps. The
 * second tap collapses the row, then posts a favorite removal in the background, clears the local
 * favorite record on success and passes the row to the FavoriteFragment if one is set.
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

public class TravelAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String,Object>> data;
	private FavoriteFragment favoriteFragment;
	/**
	 * Read on every getView call, so setEdit only changes rows that are bound after it.
	 */
	private boolean edit = false;
	private int type;
	private Utils utils = new Utils();

	public TravelAdapter(Context context, List<Map<String,Object>> data, int type) {
		this.context = context;
		this.data = data;
		this.type = type;
	}
	
	public void setFavoriteFragment(FavoriteFragment favoriteFragment){
		this.favoriteFragment = favoriteFragment;
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	/**
	 * Returns the position itself, not the row map.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		ViewHolder holder;
		// getCount returns 0 for a null list, so getView is only reached when data is non-null.
		Map<String,Object> map = data.get(position);
		if (convertView == null)
		{
			int layout_id = R.layout.fragment_hottravel_item;
			if(type == 1){
				layout_id = R.layout.fragment_hottravel_item2;
			}
			try{
				convertView = LayoutInflater.from(context).inflate(layout_id, null);
			}catch(OutOfMemoryError err){
				err.printStackTrace();
			}
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.travel_item_title);
			holder.info = (TextView) convertView.findViewById(R.id.travel_item_info);
			holder.logo = (ImageView) convertView.findViewById(R.id.travel_item_logo);
			holder.userLogo = (ImageView) convertView.findViewById(R.id.travel_item_user_logo);
			holder.onLoad = (ImageView) convertView.findViewById(R.id.travel_item_onload);
			holder.privateStatus = (ImageView) convertView.findViewById(R.id.travel_item_private);
			holder.comment = (Button) convertView.findViewById(R.id.travel_item_comment);
			holder.score = (Button) convertView.findViewById(R.id.travel_item_score);
			holder.delete = (Button) convertView.findViewById(R.id.travel_item_edit);
			
			if(this.edit){
				holder.delete.setVisibility(View.VISIBLE);
			}else{
				holder.delete.setSelected(false);
				holder.delete.setVisibility(View.INVISIBLE);
			}
			// First tap selects the delete button, second tap collapses the row and removes the favorite
			holder.delete.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v)
				{
					if (v.isSelected())
					{
						final View parent = (View) v.getParent();
						// The tag is reset on every bind, so after recycling it holds the position
						// the row shows now.
						final int index = (Integer)v.getTag();
						utils.animateCollapsing(parent, new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(Animator animation)
							{
								parent.setVisibility(View.GONE);
								Map<String,Object> row = data.get(index);
								// The row must hold an Integer under travelId; a missing value
								// fails on unboxing. The row stays in data, so only its view is
								// hidden.
								int travelId = (Integer)row.get("travelId");
								deleteFavorite(travelId);
								if( favoriteFragment != null ){
									favoriteFragment.updateStatus(row);
								}
							}
						});
					}
					else
					{
						v.setSelected(true);
					}
				}
			});
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.delete.setTag(position);
		// A recycled row may have been collapsed by a delete, or have a delete selected but not
		// yet confirmed for the row it showed before: show it and clear the selection.
		((View) holder.delete.getParent()).setVisibility(View.VISIBLE);
		holder.delete.setSelected(false);
		if (this.edit)
		{
			holder.delete.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.delete.setVisibility(View.INVISIBLE);
		}
		String logo = (String) map.get("cover");
		
		holder.title.setText((String) map.get("title"));
		// Builds the info line in the order date, days, mileage, destinations, photos; missing
		// counts show as 0. For example, daySum 3 and mileageSum 120 give "... | 3天 | 120km |
		// ...".
		String info = String.format("%s  |  %s天  |  %skm  |  %s景点  |  %s图", 
				Commons.getStringDate((String)map.get("createTime")), 
				Commons.getMapInteger(map, "daySum", 0), 
				Commons.getMapInteger(map, "mileageSum", 0),
				Commons.getMapInteger(map, "destinationSum", 0),
				Commons.getMapInteger(map, "photoSum", 0));
		holder.info.setText(info);
		// Defaults to 0 when finishFlag is absent, so such rows show the onLoad marker. For type 3
		// the marker's visibility is never set, so it keeps what the layout or the recycled view
		// had.
		int finish_flag = 0;
		if(type != 3){
			if(map.containsKey("finishFlag")){
				finish_flag = Commons.getMapInteger(map, "finishFlag", 0);
			}
			if(finish_flag == 0){
				holder.onLoad.setVisibility(View.VISIBLE);
			}else{
				holder.onLoad.setVisibility(View.GONE);
			}
		}
		
		if(type == 1){
			// privateStatus must be present as an Integer; only 1 shows the badge.
			int privateStatus = (Integer)map.get("privateStatus");
			if(privateStatus == 1){
				holder.privateStatus.setVisibility(View.VISIBLE);
			}else{
				holder.privateStatus.setVisibility(View.GONE);
			}
		}else{
			String userImage = (String) map.get("userCover");
			// The avatar is requested at 80 and the cover below at 270 through the same
			// displayImage helper.
			utils.displayImage(userImage, 80, holder.userLogo);
			holder.userLogo.setVisibility(View.VISIBLE);
		}

		utils.displayImage(logo, 270, holder.logo);
		// Concatenating with "" turns the count into text; a missing likeSum or commentSum shows
		// 0.
		holder.score.setText(""+ Commons.getMapInteger(map, "likeSum", 0));
		holder.comment.setText(""+ Commons.getMapInteger(map, "commentSum", 0));

		return convertView;
	}
	
	/**
	 * Sends favoriteId, userId, type "0" and status "1" to favoriteSave off the main thread. The
	 * result is handled on the main thread, and the local favorite is cleared only when status is
	 * "success" and exists equals 1.
	 */
	private void deleteFavorite(final int travelId){
		
		// Read on the calling thread and captured by the task.
		final int userId = UserDefaults.getUser(context);
		AsyncTask<Object, Void, Map<String,Object>> task = new AsyncTask<Object, Void, Map<String,Object>>() {
			
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("favoriteId", String.valueOf(travelId)));
				nameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
				nameValuePairs.add(new BasicNameValuePair("type", "0"));
				nameValuePairs.add(new BasicNameValuePair("status", "1"));
				HttpUtils httpUtils = new HttpUtils();
				Map<String,Object> rMap = httpUtils.JSON2Map(Constants.DOMAIN + "/v1/favoriteSave", nameValuePairs);
				return rMap;
			}
		
			@Override
			protected void onPostExecute(Map<String, Object> rMap) {
				if( rMap != null ){
					if( "success".equals(rMap.get("status")) ){
						// When status is "success", exists must be present as an Integer, or the
						// comparison fails on unboxing.
						Integer exists = (Integer)rMap.get("exists");
						if( exists == 1 ){
							DBUtils.setFavorite(travelId, 0, 0, 0);
						}
					}
				}
				super.onPostExecute(rMap);
			}
			
		};
		// Started with no arguments, because doInBackground ignores its params.
		task.execute();
		
	}

	public void setEdit(boolean edit)
	{
		this.edit = edit;
	}

	/**
	 * Caches the row's child views. It is stored as the row's tag when the row is inflated and
	 * read back when a view is recycled.
	 */
	class ViewHolder
	{
		TextView title;
		TextView info;
		ImageView logo;
		ImageView userLogo;
		ImageView onLoad;
		ImageView privateStatus;
		Button score;
		Button comment;
		Button delete;
	}
}
