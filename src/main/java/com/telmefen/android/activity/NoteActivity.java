/*
 * Shows one travel note with its photo, place, tag and text, and under it a paged list of the
 * people who scored, commented on or shared it. The note comes first from the local database copy
 * or from the noteDetail request. showNote and showView then fill the header, and showView always
 * ends by loading page 1 of the chosen list through loadMore. The fields cur and category are
 * shared by every list request, and each action (like, comment, delete, share, broadcast) resets
 * them before calling loadMore again. onDestroy sets listView to null, and the async callbacks
 * test that before they touch any view.
 */
package com.telmefen.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.share.ShareListener;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.TimeUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.CircleProgressView;
import com.telmefen.android.view.LoginView;
import com.telmefen.android.view.MenuButton;
import com.telmefen.android.view.NoteImageDialog;
import com.telmefen.android.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the click listener for every button wired in showView and as the pull-to-refresh and
 * load-more listener of the list.
 */
public class NoteActivity extends FragmentActivity implements
		View.OnClickListener, XListView.IXListViewListener {

	/**
	 * Reads the same list object as data, so filling data and calling notifyDataSetChanged is how
	 * new rows appear.
	 */
	private CommentAdapter adapter;
	/**
	 * Rows of the current tab. Page 1 replaces the contents and later pages append to them.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private XListView listView;

	private Button btnScore;
	private Button btnShare;
	private Button btnComment;
	private Button btnEdit;
	/**
	 * 0 is scores, 1 is comments, 2 is shares. It picks the endpoint, the highlighted tab and the
	 * empty-state text.
	 */
	private int category;// 评论分类
	private int noteId;
	private int travelId;
	/**
	 * Page number sent as cur. onLoadMore raises it, and every tab switch or reload sets it back
	 * to 1.
	 */
	private int cur = 1;// 当前页
	private int userId;
	private int type;
	/**
	 * Set only at the end of showView. The edit menu flips it between 0 and 1.
	 */
	private int privateStatus;
	private LoginView loginView;
	/**
	 * True when the signed-in user wrote the note. Like and comment taps are ignored then, and the
	 * edit button is shown.
	 */
	private boolean isSelf;

	private Drawable imgComment;
	private Drawable imgScore;
	private Drawable imgShare;

	private String path;
	/**
	 * Read from the note. 2 requests a 240 px image, and any other value requests 320 px.
	 */
	private int photoType;

	private TextView tvResult;
	private TextView noteTime;
	private TextView noteAddress;
	private ImageView noteImage;
	private ImageView noteTag;

	private TextView noteText;
	private String address;

	private ImageView likeStar;
	private RelativeLayout btnSetLike;

	private ImageButton btnSetComment;
	private ImageButton btnSetShare;
	private String shareText;
	private TextView likeTxt;
	private CommentReceiver commentReceiver;

	private MenuButton menuButton;
	private int noteUserId;
	private TextView noteTagText;
	private CircleProgressView loading;
	private String travelTitle;
	/**
	 * Blocks a second comment delete until the first delete's response has come back.
	 */
	private boolean deleteLock = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		userId = UserDefaults.getUser(this);
		noteId = getIntent().getIntExtra("noteId", 0);
		travelId = getIntent().getIntExtra("travelId", 0);
		// -1 marks a missing extra, and it falls back to 1 below so the comments tab opens first.
		category = getIntent().getIntExtra("category", -1);
		// These counts come from the caller. showView shows whichever is larger, the caller's
		// count or the note's count.
		noteShareSum = getIntent().getIntExtra("shareSum", 0);
		noteCommentSum = getIntent().getIntExtra("commentSum", 0);
		noteLikeSum = getIntent().getIntExtra("likeSum", 0);
		travelTitle = getIntent().getStringExtra("travelTitle");

		listView = (XListView) findViewById(R.id.note_list);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);

		View view = LayoutInflater.from(this).inflate(R.layout.note_header,
				null);
		View footer = LayoutInflater.from(this).inflate(R.layout.note_footer,
				null);
		listView.addHeaderView(view);
		listView.addFooterView(footer);

		adapter = new CommentAdapter(this, data);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);

		tvResult = (TextView) footer.findViewById(R.id.no_result_layout);
		noteAddress = (TextView) findViewById(R.id.note_address);
		noteTime = (TextView) findViewById(R.id.note_time);
		noteTag = (ImageView) findViewById(R.id.note_tag);
		noteTagText = (TextView) findViewById(R.id.note_tag_text);
		loading = (CircleProgressView) findViewById(R.id.loading);

		// Resets cur to 1, so the first list request asks for page 1.
		cur = 1;
		
		if (category == -1) {
			category = 1;
		}

		btnScore = (Button) findViewById(R.id.btn_list_score);
		btnComment = (Button) findViewById(R.id.btn_list_comment);
		btnShare = (Button) findViewById(R.id.btn_list_share);
		btnSetComment = (ImageButton) findViewById(R.id.btn_comment);
		btnSetShare = (ImageButton) findViewById(R.id.btn_share);
		likeStar = (ImageView) findViewById(R.id.like_star);
		likeTxt = (TextView) findViewById(R.id.like_sum);
		btnSetLike = (RelativeLayout) findViewById(R.id.like_view);
		btnEdit = (Button) findViewById(R.id.btn_edit);

		findViewById(R.id.btn_back).setOnClickListener(this);

		// When true, the local copy is skipped and the note is fetched from the server.
		boolean refresh = getIntent().getBooleanExtra("refresh", false);

		// The key is the prefix followed by the note id, for example "UPDATE_TIME_NOTE_DETAIL42"
		// for note 42. loadNote(int) writes the same key after a successful fetch.
		listView.setRefreshTime(UserDefaults.getTime(this, String.format("%s%s", "UPDATE_TIME_NOTE_DETAIL", noteId)));
		// Hides load-more until loadMore learns whether a full page came back.
		listView.showLoadMore(false);
		listView.stopLoadMore(0);
		loadNote(noteId, refresh);

		IntentFilter filter = new IntentFilter();
		filter.addAction("Intent.ACTION_COMMENT_MESSAGE");
		commentReceiver = new CommentReceiver();
		// Registered with the internal permission, so only senders holding it can trigger a
		// reload. onDestroy unregisters it.
		registerReceiver(commentReceiver, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		
		// Reports an analytics event when the note screen opens.
		MobclickAgent.onEvent(this, "E028");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab button goes back to page 1 of its category. loadMore also moves the highlight.
		case R.id.btn_list_score:
			cur = 1;
			category = 0;
			loadMore();
			break;
		case R.id.btn_list_comment:
			cur = 1;
			category = 1;
			loadMore();
			break;
		case R.id.btn_list_share:
			cur = 1;
			category = 2;
			loadMore();
			break;
		case R.id.like_view:
			// Liking is only for other users' notes. The user id is read again here, so a sign-in
			// made after the screen opened is picked up.
			if (!isSelf) {
				userId = UserDefaults.getUser(this);
				if (userId == 0) {
					// The login dialog is built once and reused on later taps. Its callback
					// broadcasts the login action and closes the dialog.
					if (loginView == null) {
						loginView = new LoginView(
								new LoginView.LoginViewListener() {

									@Override
									public void callback(LoginView alert) {
										sendBroadcast(new Intent("Intent.LOGIN_LIKE_ACTION"), null);
										alert.dismiss();
									}

								});
					}
					loginView.show(this);
				} else {
					Utils utils = new Utils();
					// map is the current note. After the score request, the callback reloads the
					// score tab. It records the change in the local database with status 1 when
					// likeStar has no tag_like tag and -1 when it has one. Because category was
					// just set to 0, the change is recorded against scores.
					utils.setNoteScore(this, likeStar, map, userId,
							new Handler.Callback() {

								@Override
								public boolean handleMessage(Message msg) {
									cur = 1;
									category = 0;
									loadMore();
									Object tag = likeStar.getTag(R.id.tag_like);
									int status = 1;
									if (tag != null) {
										status = -1;
									}
									DBUtils.updateNoteStatus(travelId, noteId, category, status);
									sendBroadcast(new Intent("Intent.ACTION_NOTE_CHANGE_MESSAGE"), null);
									return false;
								}

							});

				}
			}
			break;
		case R.id.btn_comment:
			// Has the same owner and sign-in gate as liking. A signed-in user goes to
			// CommentActivity with the note and travel ids.
			if (!isSelf) {
				int userId = UserDefaults.getUser(this);
				if (userId == 0) {
					if (loginView == null) {
						loginView = new LoginView(
								new LoginView.LoginViewListener() {

									@Override
									public void callback(LoginView alert) {
										sendBroadcast(new Intent("Intent.LOGIN_LIKE_ACTION"), null);
										alert.dismiss();
									}

								});
					}
					loginView.show(this);
				} else {
					Intent intent = new Intent(this, CommentActivity.class);
					intent.putExtra("noteId", noteId);
					intent.putExtra("travelId", travelId);
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_in, 0);
				}
			}
			break;
		case R.id.btn_edit:
			// The label shown depends on privateStatus: private_off when it is 0, private_on
			// otherwise.
			menuButton = new MenuButton(this, 1, privateStatus == 0 ? R.string.private_off : R.string.private_on);
			menuButton.setClickListener(new MenuButton.OnViewClickListener() {

				@Override
				public void OnEditClick() {
					// Toggles 0 and 1 locally first, then sends the new value to the server. The
					// label is only rebuilt on the next tap.
					if (privateStatus == 0) {
						privateStatus = 1;
					} else {
						privateStatus = 0;
					}
					Utils utils = new Utils();
					utils.setNotePrivate(NoteActivity.this, noteId, privateStatus);
				}

				@Override
				public void OnDeleteClick() {
					deleteNote();
				}

			});
			menuButton.show(this);
			break;
		case R.id.note_image:
			// Passes isSelf and photoType so the dialog knows whose photo it shows and what type
			// it is.
			NoteImageDialog dialog = new NoteImageDialog(this, isSelf, path, photoType);
			dialog.show();
			break;
		case R.id.note_address:
			Intent intent;
			// destinationId from the note decides the target. A known scenic spot opens its detail
			// page, and otherwise a map centred on the note's lat and lng opens.
			if (scenicId != 0) {
				intent = new Intent(this, ScenicDetailActivity.class);
				intent.putExtra("scenicId", scenicId);
			} else {
				intent = new Intent(this, ScenicMapActivity.class);
				intent.putExtra("title", address);
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);
			}
			startActivity(intent);
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Counts shown on the three tabs. They start from the intent extras and are replaced by each
	 * list response's sum.
	 */
	private int noteLikeSum;
	private int noteShareSum;
	private int noteCommentSum;

	/**
	 * Coordinates and scenic id taken from the note in showView and used by the address tap.
	 */
	private double lat;
	private double lng;
	private int scenicId;

	/**
	 * Pull-to-refresh fetches the note again. showView then reloads page 1 of the list.
	 */
	@Override
	public void onRefresh() {
		cur = 1;
		loadNote(noteId);
	}

	@Override
	public void onLoadMore() {
		// The page number is raised before the request, so loadMore asks for the next page.
		cur++;
		loadMore();
	}

	/**
	 * Fetches one page of 10 rows for the current category and page, and merges it into data. It
	 * returns early once onDestroy has cleared listView.
	 */
	private void loadMore() {
		if (listView == null) {
			return;
		}

		// Highlights the tab for the current category and clears the other two.
		if (category == 0) {
			btnShare.setBackgroundResource(android.R.color.transparent);
			btnComment.setBackgroundResource(android.R.color.transparent);
			btnScore.setBackgroundResource(R.drawable.comment_active);
		} else if (category == 1) {
			btnShare.setBackgroundResource(android.R.color.transparent);
			btnComment.setBackgroundResource(R.drawable.comment_active);
			btnScore.setBackgroundResource(android.R.color.transparent);
		} else if (category == 2) {
			btnShare.setBackgroundResource(R.drawable.comment_active);
			btnComment.setBackgroundResource(android.R.color.transparent);
			btnScore.setBackgroundResource(android.R.color.transparent);
		}

		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				// Defaults to the score list, and category 1 or 2 swaps in the comment or share
				// endpoint.
				String url = Constants.DOMAIN + "/v1/noteScoreList";
				if (category == 1) {
					url = Constants.DOMAIN + "/v1/noteCommentList";
				}
				if (category == 2) {
					url = Constants.DOMAIN + "/v1/noteShareList";
				}
				// The limit of 10 must match the size check in onPostExecute that decides whether
				// more pages exist.
				url += "?noteId=" + noteId + "&cur=" + cur + "&limit=10";
				HttpUtils utils = new HttpUtils();
				Map<String, Object> map = utils.JSON2Map(url);
				return map;
			}

			@Override
			protected void onPreExecute() {
				listView.startTask();
				super.onPreExecute();
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> map) {
				if (listView == null) {
					return;
				}
				if (map != null && map.get("status") != null
						&& "success".equals((String) map.get("status"))) {
					if (data == null) {
						data = new ArrayList<Map<String, Object>>();
					}
					// Page 1 replaces the old rows instead of adding to them.
					if (cur == 1) {
						data.clear();
					}

					if (map != null && "success".equals(map.get("status"))) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("result");
						if (list != null && list.size() > 0) {
							data.addAll(list);
							// A full page of 10 or more keeps load-more on. A shorter or empty
							// page means the end was reached, so load-more is hidden.
							if (list.size() >= 10) {
								listView.showLoadMore(true);
								listView.setHitText(R.string.xlistview_footer_hint_normal);
							} else {
								listView.showLoadMore(false);
								listView.stopLoadMore(0);
							}
						} else {
							listView.showLoadMore(false);
							listView.stopLoadMore(0);
						}
					}

					// The server's total for this category updates only that tab's counter. For
					// example, a sum of 7 on the comment list makes the tab read "7" plus the
					// comment label.
					if (category == 0) {
						noteLikeSum = (Integer) map.get("sum");
					} else if (category == 1) {
						noteCommentSum = (Integer) map.get("sum");
					} else if (category == 2) {
						noteShareSum = (Integer) map.get("sum");
					}

					// updateTip shows the empty-state footer when data is empty. updateCount
					// clamps a negative counter to 0 before showing it.
					updateTip();
					adapter.notifyDataSetChanged();
					updateCount();
					super.onPostExecute(map);
				} else {
					AppMsg msg = new AppMsg(NoteActivity.this);
					msg.makeText(NoteActivity.this, R.string.tip_server_error)
							.show();
					listView.stopRefresh();
				}
			}

		}.execute();
	}

	/**
	 * Shows the footer's empty message only when there are no rows, using the icon and text for
	 * the current category.
	 */
	private void updateTip() {
		if (data.size() <= 0) {
			if (category == 0) {
				// The icon is loaded once per category. Bounds must be set because
				// setCompoundDrawables draws with the drawable's existing bounds.
				if (imgScore == null) {
					imgScore = getResources().getDrawable(R.drawable.big_icon5);
					imgScore.setBounds(0, 0, imgScore.getMinimumWidth(), imgScore.getMinimumHeight());
				}
				tvResult.setCompoundDrawables(null, imgScore, null, null);
				tvResult.setText(R.string.no_score);
			} else if (category == 1) {
				if (imgComment == null) {
					imgComment = getResources().getDrawable(R.drawable.big_icon6);
					imgComment.setBounds(0, 0, imgComment.getMinimumWidth(), imgComment.getMinimumHeight());
				}
				tvResult.setCompoundDrawables(null, imgComment, null, null);
				tvResult.setText(R.string.no_comment);
			} else if (category == 2) {
				if (imgShare == null) {
					imgShare = getResources().getDrawable(R.drawable.big_icon7);
					imgShare.setBounds(0, 0, imgShare.getMinimumWidth(), imgShare.getMinimumHeight());
				}
				tvResult.setCompoundDrawables(null, imgShare, null, null);
				tvResult.setText(R.string.no_share);
			}
			((View) tvResult.getParent()).setVisibility(View.VISIBLE);
		} else {
			((View) tvResult.getParent()).setVisibility(View.GONE);
		}
	}

	/**
	 * Only the current category's tab text changes. A negative sum is stored back as 0.
	 */
	private void updateCount() {
		if (category == 0) {
			if (noteLikeSum < 0) {
				noteLikeSum = 0;
			}
			btnScore.setText(noteLikeSum + " "
					+ getResources().getString(R.string.score));
		} else if (category == 1) {
			if (noteCommentSum < 0) {
				noteCommentSum = 0;
			}
			btnComment.setText(noteCommentSum + " "
					+ getResources().getString(R.string.comment));
		} else if (category == 2) {
			if (noteShareSum < 0) {
				noteShareSum = 0;
			}
			btnShare.setText(noteShareSum + " "
					+ getResources().getString(R.string.share));
		}
	}

	/**
	 * The note being shown. It is the local row or the result object of the server response, and
	 * the like handler, showView and onDestroy all read it.
	 */
	private Map<String, Object> map;

	/**
	 * Without refresh, a cached local row is shown at once. With refresh, or when nothing is
	 * cached, the list starts a refresh, and onRefresh is the method that fetches from the server.
	 */
	private void loadNote(int noteId, boolean refresh) {
		if (refresh) {
			listView.startRefresh();
		} else {
			map = DBUtils.selectNote(noteId);
			if (map != null) {
				showNote(map);
			} else {
				listView.startRefresh();
			}
		}
	}

	/**
	 * Requests the note from the server. userId is sent so the server can report this user's like
	 * state.
	 */
	private void loadNote(final int noteId) {
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				HttpUtils utils = new HttpUtils();
				Map<String, Object> map = utils.JSON2Map(Constants.DOMAIN + "/v1/noteDetail" + "?noteId="
						+ noteId + "&userId=" + userId);
				return map;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Map<String, Object> map) {
				if (listView == null) {
					return;
				}
				// The refresh indicator stops on both success and failure. Only success saves the
				// refresh time and shows the note.
				listView.stopRefresh();
				if (map != null && map.get("status") != null
						&& "success".equals((String) map.get("status"))) {
					UserDefaults.keepTime(NoteActivity.this, String.format("%s%s", "UPDATE_TIME_NOTE_DETAIL", noteId));
					listView.setRefreshTime(UserDefaults.getTime(NoteActivity.this, String.format("%s%s", "UPDATE_TIME_NOTE_DETAIL", noteId)));
					listView.stopLoadMore();
					showNote(map);
					super.onPostExecute(map);
				} else {
					AppMsg msg = new AppMsg(NoteActivity.this);
					msg.makeText(NoteActivity.this, R.string.tip_server_error).show();
				}
			}

		}.execute();
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	private void showNote(Map<String, Object> result) {
		if (result != null) {
			Integer exists;
			if (result.containsKey("status")
					&& "success".equals(result.get("status"))) {
				exists = (Integer) result.get("exists");
				// When the note exists, the inner result becomes map, and the local row is deleted
				// and re-inserted so the cache matches the server.
				if (exists == 1) {
					map = (Map<String, Object>) result.get("result");
					DBUtils.deleteNote(noteId);
					ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					list.add(map);
					DBUtils.insertNoteList(list);
				} else {
					// When the note is missing on the server, the list and all actions are
					// disabled, the edit button is hidden, and "not found" is shown. Nothing else
					// is drawn.
					listView.showLoadMore(false);
					listView.stopLoadMore();
					btnSetComment.setEnabled(false);
					btnSetShare.setEnabled(false);
					btnSetLike.setEnabled(false);
					likeTxt.setEnabled(false);
					listView.setEnabled(false);
					btnEdit.setVisibility(View.GONE);
					AppMsg msg = new AppMsg(NoteActivity.this);
					msg.makeText(NoteActivity.this, R.string.not_find).show();
					return;
				}
			}
			type = (Integer) map.get("type");

			noteUserId = (Integer) map.get("userId");
			isSelf = (userId == noteUserId);
			
			// This local variable only decides visibility. A private note is hidden from everyone
			// but its author. The privateStatus field is set later in showView.
			int privateStatus = Commons.getMapInteger(map, "privateStatus", 0);
			if (privateStatus != 0 && !isSelf) {
				listView.showLoadMore(false);
				listView.stopLoadMore();
				updateTip();
				AppMsg msg = new AppMsg(NoteActivity.this);
				msg.makeText(NoteActivity.this, R.string.not_find).show();
			} else {
				showView(type, map);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showView(int type, Map<String, Object> map) {
		btnSetComment.setOnClickListener(this);
		btnSetLike.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnScore.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		noteAddress.setOnClickListener(this);
		btnEdit.setOnClickListener(this);

		// The author cannot comment on or like their own note, but can open the edit menu.
		if (isSelf) {
			btnSetComment.setEnabled(false);
			btnSetLike.setEnabled(false);
			likeTxt.setEnabled(false);
			btnEdit.setVisibility(View.VISIBLE);
		} else {
			// likeFlag 1 shows the liked star and sets tag_like to 0. Otherwise the tag is
			// cleared, and the like handler reads that tag.
			int likeFlag = Commons.getMapInteger(this.map, "likeFlag", 0);
			likeStar.setImageDrawable(likeFlag == 0 ? getResources().getDrawable(R.drawable.but_review1) : getResources().getDrawable(R.drawable.but_review4));
			if (likeFlag == 1) {
				likeStar.setTag(R.id.tag_like, 0);
			} else {
				likeStar.setTag(R.id.tag_like, null);
			}
		}
		
		int likeSum = (Integer) map.get("likeSum");
		int shareSum = (Integer) map.get("shareSum");
		int commentSum = (Integer) map.get("commentSum");
		// Keeps the larger of the note's count and the caller's count. For example, a likeSum of 3
		// with a likeSum extra of 5 shows 5.
		if (noteLikeSum > likeSum) {
			likeSum = noteLikeSum;
		}
		if (noteShareSum > shareSum) {
			shareSum = noteShareSum;
		}
		if (noteCommentSum > commentSum) {
			commentSum = noteCommentSum;
		}
		String city = (String) map.get("city");
		address = (String) map.get("address");
		scenicId = Commons.getMapInteger(map, "destinationId", 0);

		// The address text is the city and the address joined by a dot. The background differs
		// depending on whether a scenic spot is linked.
		noteAddress.setText(city + "." + address);
		noteAddress.setBackgroundResource((scenicId == 0 ? R.drawable.btn_att2 : R.drawable.btn_att));
		noteAddress.setVisibility(View.VISIBLE);

		noteTime.setText(TimeUtils.getListTime(map.get("createTime").toString()));
		lat = (Double) map.get("lat");
		lng = (Double) map.get("lng");

		String tag = (String) map.get("tag");
		String content = (String) map.get("content");

		noteText = (TextView) findViewById(R.id.note_content);
		noteText.setText(content);

		btnScore.setText(likeSum + " "
				+ getResources().getString(R.string.score));
		btnShare.setText(shareSum + " "
				+ getResources().getString(R.string.share));
		btnComment.setText(commentSum + " "
				+ getResources().getString(R.string.comment));

		Utils utils = new Utils();

		if (!TextUtils.isEmpty(tag)) {
			noteTagText.setText(tag);
			noteTag.setImageDrawable(getResources().getDrawable(
					utils.getTagImageId(getResources(), tag)));
			noteTag.setVisibility(View.VISIBLE);
			noteTagText.setVisibility(View.VISIBLE);
		}

		// Only type 1 notes show a photo. For other types path is null, so the share has no image.
		if (type == 1) {
			noteImage = (ImageView) findViewById(R.id.note_image);
			noteImage.setOnClickListener(this);

			path = (String) map.get("cover");
			photoType = Commons.getMapInteger(this.map, "photoType", 0);

			int width = 320;
			if (photoType == 2) {
				width = 240;
			}
			// The loading ring is shown when the download starts, tracks its progress, and is
			// hidden when it completes or fails.
			ImageLoader.getInstance().displayImage(utils.getImageUrl(path, width),
					noteImage, utils.getCacheImageOptions(width), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							loading.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {
							loading.setMax(total);
							loading.setProgress(current);
						}
					});
			noteImage.setVisibility(View.VISIBLE);
		} else {
			path = null;
		}
		
		// A travel title in the note replaces the one passed by the caller.
		if (map.containsKey("travelTitle")) {
			travelTitle = (String) map.get("travelTitle");
		}

		// Without a short URL, the share text links to the site's domain.
		String link = (String) map.get("shortUrl");
		if (link == null) {
			link = Constants.DOMAIN;
		}

		// Combines the note author's name, the travel title, the city and the link into the text
		// that is shared.
		shareText = "我分享了@" + map.get("userName") + " 的[" + travelTitle
				+ "]中在" + city + "的精彩内容" + link;
		btnSetShare.setOnClickListener(new ShareListener(this, false,
				shareText, path, photoType, link,
				new PlatformActionListener() {

					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
					}

					@Override
					public void onComplete(Platform arg0, int arg1,
							HashMap<String, Object> arg2) {
						// Only a completed share is recorded. Errors and cancels are ignored.
						saveShare();
					}

					@Override
					public void onCancel(Platform arg0, int arg1) {
					}
				}));
		// Set after the view is built, so the edit menu shows the note's current privacy.
		privateStatus = Commons.getMapInteger(map, "privateStatus", 0);
		cur = 1;
		loadMore();
	}

	private void deleteNote() {
		// Does nothing when there is no network.
		if (new Utils().hasNetWork(this)) {
			new AsyncTask<Object, Void, Map<String, Object>>() {

				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					HttpUtils utils = new HttpUtils();
					Map<String, Object> map = utils.JSON2Map(Constants.DOMAIN + "/v1/noteDelete" + "?noteId=" + noteId);
					return map;
				}

				@Override
				protected void onPostExecute(Map<String, Object> map) {
					if (map != null && "success".equals(map.get("status"))) {
						Integer exists = (Integer) map.get("exists");
						// When the note still exists, its local row is removed and other screens
						// are told through two broadcasts. In both cases the screen closes
						// afterwards.
						if (exists == 1) {
							DBUtils.deleteNote(noteId);
							Toast.makeText(NoteActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
							sendBroadcast(new Intent("Intent.ACTION_NOTE_CHANGE_MESSAGE"), null);
							sendBroadcast(new Intent("Intent.ACTION_NOTE_MESSAGE"), null);
						} else {
							Toast.makeText(getApplicationContext(), R.string.not_find, Toast.LENGTH_SHORT).show();
						}
						closeView();
					}
					super.onPostExecute(map);
				}
			}.execute();
		}
	}

	private void closeView() {
		// Skips finish when the activity is already finishing.
		if (this != null && !isFinishing()) {
			finish();
		}
	}

	/**
	 * Tells the server that this user shared the note. On success it adds 1 to the local share
	 * count, switches to the share tab, and broadcasts the change.
	 */
	private void saveShare() {
		new AsyncTask<Object, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				HttpUtils utils = new HttpUtils();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("noteId", String
						.valueOf(noteId)));
				nameValuePairs.add(new BasicNameValuePair("userId", String
						.valueOf(userId)));
				Map<String, Object> map = utils.JSON2Map(Constants.DOMAIN + "/v1/noteShareSave",
						nameValuePairs);

				return map;
			}

			@Override
			protected void onPostExecute(Map<String, Object> map) {
				if (map != null && "success".equals(map.get("status"))) {
					DBUtils.updateNoteStatus(travelId, noteId, 2, 1);
					cur = 1;
					category = 2;
					loadMore();
					sendBroadcast(new Intent("Intent.ACTION_NOTE_CHANGE_MESSAGE"), null);
				}
				super.onPostExecute(map);
			}

		}.execute();
	}

	/**
	 * Builds the rows of the three lists from data. Which controls show depends on the category
	 * and on whether the row belongs to the signed-in user.
	 */
	class CommentAdapter extends BaseAdapter {
		private Context context;
		private List<Map<String, Object>> data;

		private Utils utils = new Utils();

		public CommentAdapter(Context context, List<Map<String, Object>> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself. The click handlers read rows through the position
			// stored in each button's tag.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Map<String, Object> map = data.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.note_item, null);
				holder = new ViewHolder();
				holder.userImage = (ImageView) convertView
						.findViewById(R.id.comment_user_image);
				holder.content = (TextView) convertView
						.findViewById(R.id.comment_user_content);
				holder.name = (TextView) convertView
						.findViewById(R.id.comment_user_name);
				holder.time = (TextView) convertView
						.findViewById(R.id.comment_user_time);
				holder.line = (TextView) convertView
						.findViewById(R.id.comment_line);
				holder.delete = (ImageButton) convertView
						.findViewById(R.id.comment_user_delete);
				holder.reply = (ImageButton) convertView
						.findViewById(R.id.comment_user_reply);
				// The listener is added once per recycled view. It reads the row from the reply
				// button's tag, which getView sets only on rows that can be replied to.
				holder.reply.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						Map<String, Object> map = data.get(position);
						String userName = (String) map.get("userName");
						int commentId = (Integer) map.get("id");

						Intent intent = new Intent(NoteActivity.this,
								CommentActivity.class);
						intent.putExtra("commentId", commentId);
						intent.putExtra("userName", userName);
						intent.putExtra("noteId", noteId);
						intent.putExtra("travelId", travelId);
						startActivity(intent);
						overridePendingTransition(R.anim.zoom_in, 0);
					}

				});
				// The position set here is overwritten in getView for comment rows, so a recycled
				// view points at its current row.
				holder.delete.setTag(position);
				holder.delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						final int commentId = (Integer) data.get(position).get("id");
						// Menu type 3 offers comment deletion through OnEditClick, and
						// OnDeleteClick does nothing.
						MenuButton menu = new MenuButton(NoteActivity.this, 3);
						menu.setClickListener(new MenuButton.OnViewClickListener(){

							@Override
							public void OnEditClick() {
								if (!deleteLock) {
									try {
										Thread.sleep(500);
									} catch (Exception e) {
									}
									// The lock is set before the request and cleared in
									// deleteComment's onPostExecute, whatever the result.
									deleteLock = true;
									adapter.notifyDataSetChanged();
									deleteComment(commentId);
								}
							}

							@Override
							public void OnDeleteClick() {
								
							}
							
						});
						menu.show(NoteActivity.this);
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The first row has no divider above it.
			if (position == 0) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}

			String user;
			String uri = (String) map.get("userCover");

			user = (String) map.get("userName");
			holder.time.setText(TimeUtils.getListTime((String) map
					.get("createTime")));
			String comment = (String) map.get("content");
			int tUserId = Commons.getMapInteger(map, "userId", 0);
			boolean isSelf = (tUserId == userId);

			// Reply rows name both sides. The signed-in user's own reply reads "我回复@" and the
			// other user's name. A reply to the signed-in user reads "@name 回复我:". A reply between
			// two other users keeps the bare name. Rows that are not replies get "@" and the name.
			if (map.containsKey("replyUserName")) {
				int replyUserId = Commons.getMapInteger(map, "replyUserId", 0);
				if (isSelf) {
					user = "我回复@" + (String) map.get("replyUserName");
				} else if (replyUserId == userId) {
					user = "@" + user + " 回复我:";
				}
			} else {
				user = "@" + user;
			}
			holder.name.setText(user);

			holder.content.setText(comment);

			// Only the comments tab shows the text and the reply or delete buttons. A user's own
			// comment gets delete, and other users' comments get reply.
			if (category == 1) {
				if (isSelf) {
					holder.reply.setVisibility(View.INVISIBLE);
					holder.delete.setTag(position);
					holder.delete.setVisibility(View.VISIBLE);
				} else {
					holder.delete.setVisibility(View.INVISIBLE);
					holder.reply.setTag(position);
					holder.reply.setVisibility(View.VISIBLE);
				}
				holder.content.setVisibility(View.VISIBLE);
			} else {
				holder.reply.setVisibility(View.INVISIBLE);
				holder.delete.setVisibility(View.INVISIBLE);
				holder.content.setVisibility(View.GONE);
			}

			// Loads the commenter's avatar at size 80.
			utils.displayImage(uri, 80, holder.userImage);

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView content;
			TextView time;
			TextView line;
			ImageView userImage;
			ImageButton delete;
			ImageButton reply;
		}
	}
	
	/**
	 * Sends status "1" with the comment id to the comment save endpoint. The request is skipped
	 * when there is no network.
	 */
	private void deleteComment(final int commentId) {
		if (new Utils().hasNetWork(this)) {
			new AsyncTask<Void, Void, Map<String, Object>>() {

				@Override
				protected Map<String, Object> doInBackground(Void... params) {
					HttpUtils utils = new HttpUtils();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("noteId", String
							.valueOf(noteId)));
					nameValuePairs.add(new BasicNameValuePair("userId", String
							.valueOf(userId)));
					nameValuePairs
							.add(new BasicNameValuePair("status", "1"));
					nameValuePairs.add(new BasicNameValuePair("commentId",
							String.valueOf(commentId)));
					Map<String, Object> map = utils.JSON2Map(
							Constants.DOMAIN + "/v1/noteCommentSave", nameValuePairs);
					return map;
				}

				@Override
				protected void onPostExecute(Map<String, Object> map) {
					// Clears the lock before checking the result, so a failed request does not
					// block later deletes.
					deleteLock = false;
					if (map != null
							&& "success".equals((String) map.get("status"))) {
						Integer exists = (Integer) map.get("exists");
						// A reply without the comment shows "not found". A successful delete
						// lowers the local count by 1, broadcasts the change, and reloads page 1
						// of comments.
						if (exists != 1) {
							AppMsg msg = new AppMsg(NoteActivity.this);
							msg.makeText(NoteActivity.this, R.string.not_find)
									.show();
						} else {
							sendBroadcast(new Intent(
									"Intent.ACTION_NOTE_CHANGE_MESSAGE"), null);
							DBUtils.updateNoteStatus(travelId, noteId, category, -1);
							Toast.makeText(NoteActivity.this, R.string.comment_delete_success, Toast.LENGTH_SHORT).show();
							cur = 1;
							category = 1;
							loadMore();
						}
					}
					super.onPostExecute(map);
				}
			}.execute();
		}
	}
	
	/**
	 * Reloads page 1 of the current tab when a comment broadcast arrives, for example after
	 * CommentActivity posts a comment.
	 */
	class CommentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("Intent.ACTION_COMMENT_MESSAGE")) {
				cur = 1;
				loadMore();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen's resume and pause to the analytics library.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering is wrapped in a try block, so an exception thrown while unregistering does
		// not stop the rest of the cleanup.
		try {
			if (commentReceiver != null) {
				unregisterReceiver(commentReceiver);
			}
		} catch (Exception e) {
		}

		if (noteImage != null) {
			noteImage.destroyDrawingCache();
		}
		noteImage = null;

		if (noteTag != null) {
			noteTag.destroyDrawingCache();
		}
		noteTag = null;

		if (likeStar != null) {
			likeStar.destroyDrawingCache();
		}
		likeStar = null;

		if (noteText != null) {
			noteText.destroyDrawingCache();
		}
		noteText = null;

		if (noteAddress != null) {
			noteAddress.destroyDrawingCache();
		}
		noteAddress = null;

		if (noteTime != null) {
			noteTime.destroyDrawingCache();
		}
		noteTime = null;

		if (noteTagText != null) {
			noteTagText.destroyDrawingCache();
		}
		noteTagText = null;

		if (likeTxt != null) {
			likeTxt.destroyDrawingCache();
		}
		likeTxt = null;

		if (tvResult != null) {
			tvResult.destroyDrawingCache();
		}
		tvResult = null;

		if (listView != null) {
			listView.destroyDrawingCache();
		}
		// Async callbacks that arrive after this point find listView null and return before
		// touching the screen.
		listView = null;

		adapter = null;

		if (data != null) {
			data.clear();
		}
		data = null;

		menuButton = null;

		loginView = null;

		if (btnScore != null) {
			btnScore.destroyDrawingCache();
		}
		btnScore = null;

		if (btnComment != null) {
			btnComment.destroyDrawingCache();
		}
		btnComment = null;

		if (btnShare != null) {
			btnShare.destroyDrawingCache();
		}
		btnShare = null;

		if (btnEdit != null) {
			btnEdit.destroyDrawingCache();
		}
		btnEdit = null;

		if (btnSetComment != null) {
			btnSetComment.destroyDrawingCache();
		}
		btnSetComment = null;

		if (btnSetShare != null) {
			btnSetShare.destroyDrawingCache();
		}
		btnSetShare = null;

		imgScore = null;
		imgComment = null;
		imgShare = null;

		if (map != null) {
			map.clear();
		}
		map = null;

		if (btnSetLike != null) {
			btnSetLike.destroyDrawingCache();
		}
		btnSetLike = null;

		path = null;
		address = null;
		shareText = null;
		travelTitle = null;

		if (loading != null) {
			loading.destroyDrawingCache();
		}
		loading = null;

		System.gc();
	}
}
