/*
 * Lists the current user's saved drafts from the local database, opens a tapped draft in
 * CreateNoteActivity for a result, and deletes drafts in a manager mode that shows a delete button
 * on each row. The activity and its adapter share one list object, so loadDraft refills it in
 * place and the adapter sees the change. A draft being sent in the background is tracked in
 * send_draftId, which blocks reopening it and keeps the list disabled until the next load. Loads
 * happen in onCreate, in most onResume calls and whenever the note broadcast arrives.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.TimeUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;

import java.util.List;
import java.util.Map;

public class DraftActivity extends Activity implements View.OnClickListener {

	private ListView listView;
	private DraftAdapter draftAdapter;
	/**
	 * Null until a load returns a list; after that the same object is refilled and is the one the
	 * adapter reads.
	 */
	private List<Map<String, Object>> data;
	private TextView tip;
	private TextView draftTitle;
	/**
	 * onCreate already loads the drafts, and onActivityResult has just set a draft's sending state,
	 * so the onResume that follows either of them skips a load.
	 */
	private boolean init = false;
	/**
	 * When true, every row shows its delete button; the manager button toggles it.
	 */
	private boolean managerMode;
	/**
	 * Id of the draft that CreateNoteActivity reported as sending; 0 means none, and loadDraft
	 * resets it to 0.
	 */
	private int send_draftId;
	private DraftReceiver draftReceiver;
	private int userId;
	private Button btnManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.draft);
		listView = (ListView) findViewById(R.id.list_draft);
		tip = (TextView) findViewById(R.id.no_draft_tip);
		draftTitle = (TextView) findViewById(R.id.draft_title);
		userId = UserDefaults.getUser(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		btnManager = (Button) findViewById(R.id.btn_draft_manager);
		btnManager.setOnClickListener(this);
		loadDraft();
		init = true;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the draft that is being sent does nothing; any other row opens the
				// editor with its draft and travel ids.
				int draftId = (Integer) data.get(position).get("id");
				if (draftId != send_draftId) {
					Intent intent = new Intent(DraftActivity.this, CreateNoteActivity.class);
					intent.putExtra("draftId", draftId);
					intent.putExtra("travelId", (Integer) data.get(position).get("travelId"));
					startActivityForResult(intent, Constants.CODE_DRAFT);
				}
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("Intent.ACTION_NOTE_MESSAGE");
		draftReceiver = new DraftReceiver();
		// Only broadcasts from senders holding the internal permission reach the receiver, which
		// then reloads the list.
		registerReceiver(draftReceiver, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
		MobclickAgent.onEvent(DraftActivity.this, "E060");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.btn_draft_manager) {
			managerMode = !managerMode;
			((Button) v).setSelected(managerMode);

			// Only rows currently attached to the list are changed here; getView applies the
			// state to rows bound later.
			for (int i = 0; i < listView.getChildCount(); i++) {
				View view = listView.getChildAt(i).findViewById(R.id.travel_item_delete);
				if (view != null) {
					view.setVisibility(managerMode ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered; any exception here is
		// ignored so the rest of the teardown still runs.
		try {
			if (draftReceiver != null) {
				unregisterReceiver(draftReceiver);
			}
		} catch (Exception e) {
		}
		listView = null;
		if (data != null) {
			data.clear();
		}
		data = null;
		draftAdapter = null;
		draftReceiver = null;
		tip = null;
		draftTitle = null;
		btnManager = null;
		System.gc();
	}

	/**
	 * A later call refills the existing list so the adapter keeps the same reference. The first
	 * call creates the adapter, also for an empty list.
	 */
	private void loadDraft() {
		if (data != null) {
			data.clear();
			data.addAll(DBUtils.findDraftListByUserId(userId));
			// An emptied list is not notified because the block below hides the list view in that
			// case.
			if (data.size() > 0) {
				draftAdapter.notifyDataSetChanged();
			}
		} else {
			// The first list returned becomes the shared list; if it is null, no adapter is set
			// and the next call takes this branch again.
			data = DBUtils.findDraftListByUserId(userId);
			if (data != null) {
				draftAdapter = new DraftAdapter(DraftActivity.this, data);
				listView.setAdapter(draftAdapter);
			}
		}

		// Any load ends a background send: the tap guard is cleared, the list is re-enabled and
		// the normal title is restored.
		send_draftId = 0;
		listView.setEnabled(true);
		draftTitle.setText(R.string.draft);
		// Empty state: the list and the manager button are hidden and the no-draft tip is shown
		// instead.
		if (data != null && data.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			tip.setVisibility(View.GONE);
			btnManager.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.GONE);
			tip.setVisibility(View.VISIBLE);
			btnManager.setVisibility(View.GONE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (init) {
			init = false;
		} else {
			loadDraft();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Since RESULT_OK is not 8, this accepts any result code other than 8, as long as an
		// intent came back.
		if ((resultCode == Activity.RESULT_OK || resultCode != 8) && data != null) {
			send_draftId = data.getIntExtra("draftId", 0);
			// A positive id means the draft is being sent. The list stays disabled and the title
			// says so until the next loadDraft, which is not the onResume that follows.
			if (send_draftId > 0) {
				listView.setEnabled(false);
				draftTitle.setText(R.string.send_backgrourd);
				init = true;
			}
		}
	}

	/**
	 * Binds the shared draft maps to rows; getItem and getItemId both return the position, so
	 * callers read draft fields from the data list itself.
	 */
	class DraftAdapter extends BaseAdapter {

		private List<Map<String, Object>> data;
		private Context context;

		class ViewHolder {
			ImageView image;
			TextView content;
			TextView time;
			Button delete;
		}

		public DraftAdapter(Context context, List<Map<String, Object>> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Utils utils = new Utils();
			ViewHolder holder;
			Map<String, Object> map = data.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.draft_item, null);

				holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.travel_item_conent);
				holder.time = (TextView) convertView.findViewById(R.id.travel_item_time);
				holder.image = (ImageView) convertView.findViewById(R.id.travel_item_image);
				holder.delete = (Button) convertView.findViewById(R.id.travel_item_delete);
				// The listener is attached once per inflated row and reads the row index from the
				// button tag at click time, so a recycled row deletes the draft it currently
				// shows.
				holder.delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						final View parent = (View) v.getParent();
						final int index = (Integer) v.getTag();
						utils.animateCollapsing(parent, new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								parent.setVisibility(View.GONE);
								// After the collapse finishes, the draft row and its cover file
								// IMAGE_PATH/draft/<id>.jpg are deleted and a hide-sync broadcast
								// is sent; the shared list is not changed here.
								int id = (Integer) data.get(index).get("id");
								DBUtils.deleteDraftById(id);
								Commons.deleteFile(Constants.IMAGE_PATH + "/draft/" + id + ".jpg");
								sendBroadcast(new Intent("Intent.ACTION_HIDE_SYNC_MESSAGE"), null);

								// Counts drafts in the database rather than in the list, since the
								// deleted map is still in data; at zero the empty state is shown.
								int count = DBUtils.findDraftCountByUserId(userId);
								if (count <= 0) {
									listView.setVisibility(View.GONE);
									tip.setVisibility(View.VISIBLE);
									btnManager.setVisibility(View.GONE);
								}
							}
						});
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.delete.setTag(position);
			// A row recycled after a delete was hidden; the manager state applies to every row.
			convertView.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(managerMode ? View.VISIBLE : View.INVISIBLE);

			String content = (String) map.get("content");
			if (content == null) {
				content = "";
			}
			// Text of 12 or more characters is cut to 11 plus an ellipsis: a 12-character note
			// shows 11 characters and "...", while an 11-character one is kept whole.
			if (content.length() >= 12) {
				content = content.substring(0, 11) + "...";
			}
			holder.content.setText(content);

			holder.time.setText(TimeUtils.getListTime((String) map.get("createTime")));

			// The photo is a local path, so it is loaded as a file URI; without one the image is
			// GONE and takes no space.
			String cover = (String) map.get("photo");
			if (!TextUtils.isEmpty(cover)) {
				holder.image.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage("file://" + cover, holder.image);
			} else {
				holder.image.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	class DraftReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads from the database on every note broadcast, which through loadDraft also ends
			// a pending send state.
			if (intent.getAction().equals("Intent.ACTION_NOTE_MESSAGE")) {
				loadDraft();
			}
		}

	}
}
