/*
 * Fills a list with the notes of one travel, one travel_detail_item row per note map, and routes
 * taps on a row to liking, commenting, sharing, a map or scenic-detail screen, or a photo pager.
 * Each inflated row looks up its views once into a ViewHolder and gets its listeners at the same
 * time. Each bind then stores the row position on the clickable views, and the listeners use it to
 * fetch the current note through getItem. setTravelMap must run before rows are drawn, because
 * binding and sharing read the travel's createTime, cover and title. A day header marks the first
 * note of each new day of the trip.
 */
package com.telmefen.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.NoteActivity;
import com.telmefen.android.activity.ScenicDetailActivity;
import com.telmefen.android.activity.ScenicMapActivity;
import com.telmefen.android.activity.TravelHorizontalActivity;
import com.telmefen.android.share.ShareListener;
import com.telmefen.android.view.LoginView;

import java.util.ArrayList;
import java.util.Map;

public class NoteAdapter extends BaseAdapter {

	/**
	 * Note maps shown as rows. getView reads keys such as type, createTime, city, address, content
	 * and tag. The same list object is handed to TravelHorizontalActivity when a photo is tapped.
	 */
	private ArrayList<Map<String, Object>> data;
	private Map<String, Object> travelMap;
	private Context context;
	/**
	 * Starts as the constructor's value and is overwritten with the stored user each time a like
	 * is tapped.
	 */
	private int userId;
	private int travelId;
	/**
	 * When true, like taps do nothing and the lock icon follows each note's privateStatus.
	 */
	private boolean isSelf;
	private int totalSum;
	/**
	 * Resource labels shown in place of the share and comment counts when those are zero or less.
	 */
	private String mLike;
	private String mComment;
	private String mShare;
	private String firstTime ;
	/**
	 * Scratch values for the day-header calculation in getView. Every bind overwrites them, so
	 * they carry nothing from one row to the next.
	 */
	private String startTime = "";
	private String prioTime = "";
	private int time = 0;

	public NoteAdapter(Context context, ArrayList<Map<String, Object>> data,
			int userId) {
		super();
		this.context = context;
		this.data = data;
		this.userId = userId;
		this.mLike = context.getResources().getString(R.string.score);
		this.mComment = context.getResources().getString(R.string.comment);
		this.mShare = context.getResources().getString(R.string.share);
		
		startTime = "";
		prioTime = "";
		time = 0;
	}

	/**
	 * Must be called before any row is drawn: getView reads the travel's createTime from
	 * travelMap, and the share listener reads its cover and title.
	 */
	public void setTravelMap(Map<String, Object> travelMap, int totalSum,
			boolean isSelf) {
		this.travelMap = travelMap;
		this.totalSum = totalSum;
		this.isSelf = isSelf;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row's type decides its layout: type 1 rows show the cover image and share their own
		// cover.
		Map<String, Object> map = data.get(position);
		int type = (Integer) map.get("type");
		ViewHolder viewHolder;
		if (convertView == null) {
			try {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.travel_detail_item, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			viewHolder = new ViewHolder();

			viewHolder.noteImage = (ImageView) convertView
					.findViewById(R.id.note_image);
			viewHolder.noteTag = (ImageView) convertView
					.findViewById(R.id.note_tag);
			viewHolder.noteTagText = (TextView) convertView
					.findViewById(R.id.note_tag_text);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.note_content);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.note_time);
			viewHolder.address = (TextView) convertView
					.findViewById(R.id.note_address);
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.note_date);
			viewHolder.btnShare = (TextView) convertView
					.findViewById(R.id.btn_note_share);
			viewHolder.btnComment = (TextView) convertView
					.findViewById(R.id.btn_note_comment);
			viewHolder.shareLay = (RelativeLayout) convertView
					.findViewById(R.id.btn_note_share_lay);
			viewHolder.commentLay = (RelativeLayout) convertView
					.findViewById(R.id.btn_note_comment_lay);
			viewHolder.dateBefore = (ImageView) convertView
					.findViewById(R.id.note_date_before);
			viewHolder.imgLock = (ImageView) convertView
					.findViewById(R.id.img_lock);
			viewHolder.likeSum = (TextView) convertView
					.findViewById(R.id.like_sum);
			viewHolder.likeStar = (ImageView) convertView
					.findViewById(R.id.like_star);
			viewHolder.likeView = (RelativeLayout) convertView
					.findViewById(R.id.like_view);

			// Attached once per inflated row. The note it acts on comes from the position tag
			// written on each bind, so a recycled view always acts on the note it currently shows.
			viewHolder.likeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isSelf) {
						// Relies on like_view's first child being the count TextView and its
						// second being the star ImageView.
						RelativeLayout layout = (RelativeLayout) v;
						final TextView likeSum = (TextView) layout.getChildAt(0);
						final ImageView likeStar = (ImageView) layout
								.getChildAt(1);
						final int pos = (Integer) v.getTag();
						final Map<String, Object> dataMap = getItem(pos);
						if (v.getId() == R.id.like_view) {
							// The stored user is reread on each tap, so a login made after the
							// adapter was built is picked up. A value of zero or less means no one
							// is logged in.
							userId = UserDefaults.getUser(context);
							if (userId <= 0) {
								// Not logged in: show the login dialog, and only once it reports
								// back, broadcast and score the note with the user id now stored.
								new LoginView(new LoginView.LoginViewListener() {

									@Override
									public void callback(LoginView loginView) {
										context.sendBroadcast(new Intent(
												"Intent.LOGIN_LIKE_ACTION"), null);
										new Utils().setNoteScore(context,
												likeStar, likeSum, dataMap,
												UserDefaults.getUser(context));
										loginView.dismiss();
									}
								}).show(context);

							} else {
								
								new Utils().setNoteScore(context, likeStar,
										likeSum, dataMap, userId);
								context.sendBroadcast(new Intent(
										"Intent.ACTION_NOTE_CHANGE_MESSAGE"),
										null);

							}
						}
						// Sent for every like tap while isSelf is false, whether or not a login
						// was needed first.
						MobclickAgent.onEvent(context, "E007");
					}

				}
			});

			// One listener shared by the comment area and the address view, which dispatches on
			// the id of the clicked view.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					Map<String, Object> dataMap = getItem(pos);

					if (v.getId() == R.id.btn_note_comment_lay) {
						Intent intent = new Intent(context,
								NoteActivity.class);
						intent.putExtra("travelId",
								(Integer) dataMap.get("travelId"));
						intent.putExtra("noteId", (Integer) dataMap.get("id"));
						intent.putExtra("shareSum",
								(Integer) dataMap.get("shareSum"));
						intent.putExtra("commentSum",
								(Integer) dataMap.get("commentSum"));
						intent.putExtra("likeSum",
								(Integer) dataMap.get("likeSum"));
						context.startActivity(intent);
						MobclickAgent.onEvent(context, "E008");
					} else if (v.getId() == R.id.note_address) { // 地址
						// A nonzero destinationId opens that scenic spot's detail screen. Zero
						// falls back to a map pinned at the note's lat and lng, titled with its
						// address.
						int destinationId = Commons.getMapInteger(dataMap,
								"destinationId", 0);
						Intent intent = null;
						if (destinationId != 0) {
							intent = new Intent(context,
									ScenicDetailActivity.class);
							intent.putExtra("scenicId", destinationId);
						} else {
							intent = new Intent(context,
									ScenicMapActivity.class);
							intent.putExtra("title", dataMap.get(
									"address").toString());
							intent.putExtra("lat",
									(Double) dataMap.get("lat"));
							intent.putExtra("lng",
									(Double) dataMap.get("lng"));
						}
						context.startActivity(intent);
						MobclickAgent.onEvent(context, "E010");
					}
				}
			};

			
			viewHolder.commentLay.setOnClickListener(onClickListener);
			viewHolder.address.setOnClickListener(onClickListener);

			viewHolder.shareLay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					Map<String, Object> dataMap = getItem(pos);
					String city = (String) dataMap.get("city");
					String userName = (String) dataMap.get("userName");
					String cover = null;
					int photoType = 0;
					// Photo notes share their own cover and photoType. Other notes share the
					// travel's cover with 270.jpg appended, and photoType stays 0.
					if ((Integer) dataMap.get("type") == 1) {
						photoType = Commons.getMapInteger(dataMap,
								"photoType", 0);
						cover = (String) dataMap.get("cover");
					} else {
						cover = (String) travelMap.get("cover")
								+ "270.jpg";
					}
					// The share text combines the note author's name, the travel title, the note's
					// city and the note's short link.
					String source = "我分享了@"
							+ userName
							+ " 的["
							+ String.valueOf(travelMap.get("title"))
							+ "]中在"
							+ city
							+ "的精彩内容"
							+ dataMap.get("shortUrl");
					new ShareListener(context, false, (Integer) dataMap.get("id"),
							source, cover, photoType, (String) dataMap.get("shortUrl")).onClick(v);
					
					MobclickAgent.onEvent(context, "E009");
				}
			});

			viewHolder.noteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the position from the tag_logo key, which is only written for type 1
					// rows, the only rows where the image is visible.
					int pos = (Integer) v.getTag(R.id.tag_logo);
					Map<String, Object> dataMap = getItem(pos);
					Intent intent = new Intent(context,
							TravelHorizontalActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("travelId",
							(Integer) dataMap.get("travelId"));
					bundle.putInt("noteId",
							(Integer) dataMap.get("id"));
					bundle.putInt("index", pos);
					// The page count passed on assumes 20 notes per page and is at least 1: 45
					// notes give 2, and 10 give 1.
					bundle.putInt("page", Math.max((data.size() / 20), 1));
					bundle.putInt("totalSum", totalSum);
					bundle.putBoolean("isSelf", isSelf);	
					bundle.putParcelableArrayList("data", (ArrayList) data);
					intent.putExtras(bundle);
					// context must be an Activity here, because the zoom transition on the next
					// line casts it to one.
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.zoom_in, 0);
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The counts are unboxed directly, so each note map must hold all three as Integer.
		int shareSum = (Integer) map.get("shareSum");
		int commentSum = (Integer) map.get("commentSum");
		int likeSum = (Integer) map.get("likeSum");
		String location = (String) map.get("city") + "."
				+ (String) map.get("address");

		String createTime = (String) map.get("createTime");

		// The header is hidden first, so a recycled row never keeps the header of the note it
		// showed before.
		viewHolder.dateBefore.setVisibility(View.GONE);
		viewHolder.date.setVisibility(View.GONE);
		startTime = (String)travelMap.get("createTime");
		// Notes without a createTime get no header. time is the day offset from the travel start
		// as TimeUtils.getIntervalDays counts it. When it is above zero, the header appears only
		// if this note falls on a later day than the previous note (or than the start, for row 0),
		// and it is labelled day time+1. Example: previous note one day in, this note two days in
		// gives time 2 and day 1, so the header reads day 3.
		if (createTime != null && !"".equals(createTime.trim())) {
		time = TimeUtils.getIntervalDays(startTime, createTime);
		if(time >0){
		if(position == 0){
			prioTime = startTime;
		}else{
			Map<String, Object> priorDataMap = data.get(position - 1);
			if(priorDataMap==null){
				prioTime = createTime;
			}else{
				prioTime = (String)priorDataMap.get("createTime");
			}
		}
		int day = TimeUtils.getIntervalDays(prioTime, createTime);
		if(day>0){
		viewHolder.dateBefore.setVisibility(View.VISIBLE);
		viewHolder.date.setVisibility(View.VISIBLE);
		viewHolder.date.setText(
				"第" + (time + 1) + "天  "
				+ Commons.getFormatTime(createTime));
		}
		}else{
		// A note on the travel's first day gets a day-1 header only in the top row, so the
		// same-day notes below it share that header.
		if(position<=0){
		viewHolder.dateBefore.setVisibility(View.VISIBLE);
		viewHolder.date.setVisibility(View.VISIBLE);
	viewHolder.date.setText("第1天  "+Commons.getFormatTime(createTime));
		}
		}
		}

		// A count of zero or less shows the label instead of a number.
		viewHolder.btnShare.setText(shareSum <= 0 ? mShare : shareSum + "");
		// Positions are stored on the clickable views on every bind, so the listeners created at
		// inflation find the right note.
		viewHolder.shareLay.setTag(position);

		viewHolder.btnComment.setText(commentSum <= 0 ? mComment : commentSum
				+ "");
		viewHolder.commentLay.setTag(position);

		viewHolder.likeSum.setText(likeSum <= 0 ? "赞" : likeSum + "");
		viewHolder.likeView.setTag(position);

		// likeFlag 1 shows the filled star and stores 0 under tag_like. Any other value shows the
		// empty star and clears that tag.
		int likeFlag = Commons.getMapInteger(map, "likeFlag", 0);
		viewHolder.likeStar.setImageDrawable(likeFlag == 0 ? context
				.getResources().getDrawable(R.drawable.but_review1) : context
				.getResources().getDrawable(R.drawable.but_review4));
		if (likeFlag == 1) {
			viewHolder.likeStar.setTag(R.id.tag_like,0);
		}else{
			viewHolder.likeStar.setTag(R.id.tag_like,null);
		}

		viewHolder.time.setText(TimeUtils.getListTime(createTime));

		int destinationId = Commons
				.getMapInteger(map, "destinationId", 0);
		// The background matches the click behaviour: btn_att2 when there is no destination to
		// open, and btn_att otherwise.
		viewHolder.address
				.setBackgroundResource(destinationId == 0 ? R.drawable.btn_att2
						: R.drawable.btn_att);
		viewHolder.address.setText(location);
		viewHolder.address.setTag(position);

		String tag = (String) map.get("tag");
		viewHolder.content.setText((String) map.get("content"));
		if (!TextUtils.isEmpty(tag)) {
			viewHolder.noteTagText.setText(tag);
			viewHolder.noteTag.setImageDrawable(context.getResources()
					.getDrawable(
							new Utils().getTagImageId(context.getResources(),
									tag)));
			viewHolder.noteTag.setVisibility(View.VISIBLE);
			viewHolder.noteTagText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.noteTag.setVisibility(View.GONE);
			viewHolder.noteTagText.setVisibility(View.GONE);
		}

		if (type == 1) {
			viewHolder.noteImage.setTag(R.id.tag_logo, position);
			int photoType = Commons.getMapInteger(map, "photoType", 0);
			// The image size passed to displayImage is 240 for photoType 2 and 320 otherwise.
			int size = 320;
			if (photoType == 2) {
				size = 240;
			}
			new Utils().displayImage((String) map.get("cover"), size,
					viewHolder.noteImage);
			viewHolder.noteImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.noteImage.setVisibility(View.GONE);
		}
		int privateStatus = Commons.getMapInteger(map, "privateStatus", 0);
		// The lock icon is only updated when viewing one's own travel.
		if (isSelf) {
			viewHolder.imgLock.setVisibility(privateStatus == 1 ? View.VISIBLE
					: View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView noteImage;
		ImageView noteTag;
		TextView noteTagText;
		TextView content;
		TextView time;
		TextView address;
		TextView date;
		TextView btnShare;
		TextView btnComment;
		RelativeLayout shareLay;
		RelativeLayout commentLay;
		ImageView dateBefore;
		ImageView imgLock;
		TextView likeSum;
		ImageView likeStar;
		RelativeLayout likeView;
	}
}
