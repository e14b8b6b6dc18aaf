/*
 * Shows one travel's detail screen: a header with the author and trip totals, a pull-to-refresh
 * list of notes loaded in pages, a map overlay, and favorite, manage and share buttons. load()
 * fills the screen from the DBUtils cache when it is fresh and otherwise starts a refresh.
 * loadTravelDetail() fetches /v1/travelDetail, rewrites the cached notes and points, then passes
 * the travel to showView() and the notes to data. moreList() appends later pages by the counter
 * cur, and updateLoadMore() judges from the row count whether more pages exist. Lifecycle flags
 * let onResume rebuild from the cache after a broadcast, or re-run an interrupted refresh.
 */
package com.telmefen.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.NoteAdapter;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.LoginView;
import com.telmefen.android.view.MenuButton;
import com.telmefen.android.view.RoundImageView;
import com.telmefen.android.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 圈子详情
 *
 */
public class TravelDetailActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {


    /**
     * travelId comes from the "travelId" extra; 0 means none was given, and then onCreate never
     * loads. travelUserId starts as the "userId" extra or -1, and showView fills it from the
     * travel record while it is still -1.
     */
    private int travelId, travelUserId;
    /**
     * The signed-in user from UserDefaults; changeFavorite treats a value of 0 or less as not
     * signed in and re-reads it after login.
     */
    private int userId;
    private TextView title;

    private XListView listView;
    /**
     * Page counter for moreList: onRefresh resets it to 1 and onLoadMore raises it before each
     * next-page request, so the second page is requested with cur=2.
     */
    private int cur = 1;

    private TextView uName, uView, uComment, uScore;
    private TextView tDistance, tDate, tImage, tPeople, tScenic, tCost;

    /**
     * Note rows shown by NoteAdapter; every path changes this list in place and then calls
     * notifyDataSetChanged. finish() and onDestroy set it to null, which is why the task callbacks
     * check it.
     */
    private ArrayList<Map<String, Object>> data = new ArrayList<>();

    private View header, footer;


    private AppMsg appMsg;

    private NoteAdapter noteAdapter;
    private ImageView imageEnd;
    /**
     * footerFlag makes showView add the footer only once; moreFlag is true while a next-page
     * request runs, so a second one is skipped; finishFlag mirrors the travel's finishFlag and
     * picks the end image and the share mode.
     */
    private boolean footerFlag, moreFlag, finishFlag;

    private ImageView tRight;
    private ImageView mapLoading;
    private View overlay;
    private RoundImageView userCoverImageView;

    //图片加载开关
    protected final String STATE_PAUSE_ON_SCROLL = "DETAIl_STATE_PAUSE_ON_SCROLL";
    protected final String STATE_PAUSE_ON_FLING = "DETAIl_STATE_PAUSE_ON_FLING";
    /**
     * Both flags go to the PauseOnScrollListener built in applyScrollListener on each resume and
     * are kept across recreation under the two keys above; by default image loading pauses only
     * while the list flings.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;

    private LoginView loginView;
    private Button btnFavorite, btnManager, btnBack, btnChange;
    /**
     * privateStatus is read from the record for the author and flipped between 0 and 1 by the
     * manage menu; favoriteFlag is 1 when the viewer has favorited the travel, is sent as the
     * request status by favTravel and flips on success.
     */
    private int privateStatus;
    private int favoriteFlag;

    private Map<String, Object> travel;
    private MenuButton menuButton;
    /**
     * From the "jump" extra, default true; when false, showView leaves the arrow to the author's
     * travels hidden even for other viewers.
     */
    private boolean jump;
    private boolean isSelf;
    private int totalSum;
    private ReLoadReceiver reLoadReceiver;
    /**
     * From the "manager" extra; a value of 1 on the viewer's own travel makes isFavorite hide
     * back, favorite and manage and show only the change button.
     */
    private int manager;
    /**
     * update is set by ReLoadReceiver and reload by onPause; onResume consumes each once,
     * resetting it before acting.
     */
    private boolean update;
    private boolean reload;
    /**
     * Holds only the detail refresh from loadTravelDetail, so onPause and onDestroy can cancel it;
     * the paging and favorite tasks are not kept here.
     */
    private AsyncTask asyncTask;
    private AsyncTask<Object, Void, Object[]> pointTask;
    /**
     * Runs the delayed no-network stops from onRefresh and onLoadMore; onDestroy clears its queue
     * so they don't reach the nulled views.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the analytics event "E002" each time the screen opens.
        MobclickAgent.onEvent(this, "E002");
        setContentView(R.layout.travel_detail);
        title = (TextView) findViewById(R.id.travel_title);
        listView = (XListView) findViewById(R.id.list_note);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        btnFavorite = (Button) findViewById(R.id.btn_favorite);

        btnChange = (Button) findViewById(R.id.btn_change);
        btnChange.setOnClickListener(this);

        btnManager = (Button) findViewById(R.id.btn_mangaer);
        btnManager.setOnClickListener(this);

        noteAdapter = new NoteAdapter(this, data, userId);
        header = LayoutInflater.from(this).inflate(R.layout.travel_detail_header, null);
        footer = LayoutInflater.from(this).inflate(R.layout.travel_detail_footer, null);
        imageEnd = (ImageView) footer.findViewById(R.id.img_end);
        // The header goes in before setAdapter, since older Android versions refuse addHeaderView
        // on a ListView that already has an adapter; the footer is added later, once, by showView.
        listView.addHeaderView(header);
        listView.setAdapter(noteAdapter);
        listView.setOnItemClickListener(this);
        uName = (TextView) header.findViewById(R.id.travel_detail_user_name);
        userCoverImageView = (RoundImageView) header.findViewById(R.id.travel_detail_user_logo);
        uView = (TextView) header.findViewById(R.id.travel_detail_user_view);
        uScore = (TextView) header.findViewById(R.id.travel_detail_user_score);
        uComment = (TextView) header.findViewById(R.id.travel_detail_user_comment);

        tDistance = (TextView) header.findViewById(R.id.travel_detail_distance);
        tDate = (TextView) header.findViewById(R.id.travel_detail_date);
        tImage = (TextView) header.findViewById(R.id.travel_detail_image);
        tPeople = (TextView) header.findViewById(R.id.travel_detail_people);
        tScenic = (TextView) header.findViewById(R.id.travel_detail_scenic);
        tCost = (TextView) header.findViewById(R.id.travel_detail_cost);
        tRight = (ImageView) header.findViewById(R.id.img_right);

        mapLoading = (ImageView) header.findViewById(R.id.map_loading);
        overlay = header.findViewById(R.id.map_overlay);
        overlay.setOnClickListener(this);


        userId = UserDefaults.getUser(TravelDetailActivity.this);
        travelId = getIntent().getIntExtra("travelId", 0);
        travelUserId = getIntent().getIntExtra("userId", -1);
        manager = getIntent().getIntExtra("manager", 0);
        // Title, author name and cover from the intent let the header show something before the
        // record arrives; showView overwrites them.
        String travelTitle = getIntent().getStringExtra("title");
        String userName = getIntent().getStringExtra("userName");
        String userCover = getIntent().getStringExtra("userCover");
        title.setText(travelTitle);
        uName.setText(userName);
        new Utils().displayImage(userCover, 80, userCoverImageView);
        // Load-more starts hidden; updateLoadMore switches it once the notes are known.
        listView.showLoadMore(false);
        listView.setmEnableFooter(true);
        // The last refresh time is stored per travel under "UPDATE_TIME_TRAVEL_DETAIL" plus the
        // id; travel 42, for example, uses "UPDATE_TIME_TRAVEL_DETAIL42", the same key
        // loadTravelDetail writes after a good fetch.
        listView.setRefreshTime(UserDefaults.getTime(TravelDetailActivity.this, String.format("%s%s", "UPDATE_TIME_TRAVEL_DETAIL", travelId)));

        jump = getIntent().getBooleanExtra("jump", true);

        // The receiver only flags update on "Intent.ACTION_NOTE_CHANGE_MESSAGE"; the rebuild waits
        // for onResume.
        IntentFilter change = new IntentFilter();
        change.addAction("Intent.ACTION_NOTE_CHANGE_MESSAGE");
        reLoadReceiver = new ReLoadReceiver();
        // Passing Constants.INTERNAL_BROADCAST_PERMISSION means only senders holding that
        // permission can deliver to this receiver; onDestroy unregisters it.
        registerReceiver(reLoadReceiver, change, Constants.INTERNAL_BROADCAST_PERMISSION, null);
        // Without a positive travel id nothing is loaded, and the screen keeps only the intent
        // values.
        if (travelId > 0)
            load();
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh reloads from page 1, so cur goes back to 1 before the fetch replaces
        // all rows.
        if (new Utils().checkNetWork(TravelDetailActivity.this)) {
            cur = 1;
            loadTravelDetail();
        } else {
            // Without a network nothing is fetched, and the refresh indicator is stopped after one
            // second.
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
        // cur is raised here, before moreList reads it in its background request.
        if (new Utils().checkNetWork(TravelDetailActivity.this)) {
            cur++;
            moreList();
        } else {
            // Without a network the load-more footer is hidden and stopped after one second, and
            // cur is left unchanged.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.showLoadMore(false);
                    listView.stopLoadMore(0);
                }
            }, 1000);
        }
    }

    /**
     * Chooses between the cached copy and a network refresh: a missing travel, a cache more than a
     * day old, or no cached notes all call startRefresh.
     */
    private void load() {
        travel = DBUtils.findTravelById(travelId);
        if (travel == null) {
            listView.startRefresh();
        } else {
            String time = (String) travel.get("loadTime");
            // loadTime is compared with today's date in yyyy-MM-dd form; when
            // Commons.getDifferDays reports more than 1, for example for a record loaded three
            // days ago, the cache counts as stale.
            if (Commons.getDifferDays(time, new SimpleDateFormat("yyyy-MM-dd").format(new Date())) > 1) {
                listView.startRefresh();
            } else {
                showView(travel);
                List<Map<String, Object>> notes = DBUtils.findTravelNotesById(travelId, 0);
                if (notes != null && notes.size() > 0) {
                    data.addAll(notes);
                    noteAdapter.notifyDataSetChanged();
                    updateLoadMore();
                } else
                    listView.startRefresh();
            }
        }
    }

    /**
     * 加载旅行圈数据
     */
    private void loadTravelDetail() {
        mapLoading.setVisibility(View.VISIBLE);
        asyncTask = new AsyncTask<Object, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Object... objects) {
                // One request returns the travel as result1, its map points as result2 and the
                // first page of notes as result3; status must be "success" and exists must be 1
                // for any of it to be used.
                Map<String, Object> result = new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/travelDetail?travelId=" + travelId + "&userId=" + userId);
                if (result != null && "success".equals(result.get("status"))) {
                    Integer exists = (Integer) result.get("exists");
                    if (exists == 1) {
                        List<Map<String, Object>> point = (List<Map<String, Object>>) result.get("result2");
                        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result3");
                        if (list != null && list.size() > 0) {
                            // Cached notes and points are replaced only when the response has
                            // some, so an empty list keeps the old cache; this runs in the
                            // background before onPostExecute reads the same result.
                            DBUtils.deleteNoteByTravel(travelId);
                            DBUtils.insertNoteList(list);
                        }
                        if (point != null && point.size() > 0) {
                            DBUtils.deleteTravelPoint(travelId, 0);
                            DBUtils.insertTravelPointList(travelId, point);
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                listView.stopRefresh();
                if (result != null && "success".equals(result.get("status"))) {

                    Integer exists = (Integer) result.get("exists");
                    // An exists value other than 1 means the travel was not found; the message
                    // replaces any message still showing, and the current header and rows stay.
                    if (exists != 1) {
                        if (appMsg != null) {
                            appMsg.cancel();
                        }
                        appMsg = new AppMsg(TravelDetailActivity.this).makeText(TravelDetailActivity.this, R.string.not_find);
                        appMsg.setDuration(3000);
                        appMsg.show();

                    } else {
                        // The refresh time is saved and shown only after a successful fetch.
                        UserDefaults.keepTime(TravelDetailActivity.this, String.format("%s%s", "UPDATE_TIME_TRAVEL_DETAIL", travelId));
                        listView.setRefreshTime(UserDefaults.getTime(TravelDetailActivity.this, String.format("%s%s", "UPDATE_TIME_TRAVEL_DETAIL", travelId)));
                        // The travel field is replaced before showView because isFinish and the
                        // share button read the field, not the argument.
                        travel = (Map<String, Object>) result.get("result1");
                        DBUtils.updateTravel(travel);
                        showView(travel);

                        List<Map<String, Object>> point = (List<Map<String, Object>>) result.get("result2");
                        if (point == null) {
                            point = new ArrayList<Map<String, Object>>();
                        }

                        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result3");
                        if (list == null) {
                            list = new ArrayList<Map<String, Object>>();
                        }
                        // Guarded because finish() sets data to null while a fetch may still be
                        // running.
                        if (data == null) {
                            data = new ArrayList<Map<String, Object>>();
                        }
                        // The first page replaces all rows, so pages appended earlier by moreList
                        // are dropped.
                        data.clear();
                        if (list.size() > 0) {
                            data.addAll(list);
                        }
                        if (noteAdapter != null)
                            noteAdapter.notifyDataSetChanged();
                        updateLoadMore();

                        super.onPostExecute(result);
                    }
                } else {
                    // A null result or a status other than "success" shows the server-error
                    // message.
                    if (appMsg != null) {
                        appMsg.cancel();
                    }
                    appMsg = new AppMsg(TravelDetailActivity.this).makeText(TravelDetailActivity.this, R.string.tip_server_error);
                    appMsg.setDuration(3000);
                    appMsg.show();
                }
            }
        }.execute();
    }

    /**
     * show view
     */
    private void showView(Map<String, Object> result) {
        // Does nothing when the record is null or the adapter was already released by finish().
        if (result != null && noteAdapter != null) {
            // -1 means no author id came with the intent, so it is taken from the record; isSelf
            // then compares it with the signed-in user.
            if (travelUserId == -1)
                travelUserId = Commons.getMapInteger(result, "userId", -1); //for user jump to this page
            isSelf = userId == travelUserId;
            // The arrow to the author's travels appears only for other viewers and only when
            // jumping is allowed; its parent row takes the click.
            if (!isSelf && jump) {
                tRight.setVisibility(View.VISIBLE);
                ((View) tRight.getParent()).setOnClickListener(this);
            }
            btnFavorite.setOnClickListener(this);
            // noteSum and mileageSum are cast straight to Integer, so the record must carry them;
            // the other counts go through Commons.getMapInteger with a default of 0, or are
            // printed as they are.
            totalSum = (Integer) result.get("noteSum");
            noteAdapter.setTravelMap(travel, totalSum, isSelf);
            int mileageSum = (Integer) result.get("mileageSum");
            tDistance.setText(mileageSum + " km");
            // Cost is formatted by Commons.getFormatCost from its string form, and each figure
            // gets its unit suffix, for example "120 km" or "3 天".
            tCost.setText(Commons.getFormatCost(result.get("cost").toString()) + " 元");
            tScenic.setText(Commons.getMapInteger(result, "destinationSum", 0) + " 个");
            tPeople.setText(Commons.getMapInteger(result, "peopleNumber", 0) + " 人");
            tDate.setText(result.get("daySum") + " 天");
            tImage.setText(result.get("photoSum") + " 张");
            String name = (String) result.get("title");
            String userName = (String) result.get("userName");
            title.setText(name);
            uName.setText(userName);
            String userCover = (String) result.get("userCover");
            new Utils().displayImage(userCover, 80, userCoverImageView);


            // The "" prefix turns each count into a string, so a missing key prints as "null".
            uScore.setText("" + result.get("likeSum"));
            uComment.setText("" + result.get("commentSum"));
            uView.setText("" + result.get("viewSum"));

            isFavorite(result);

            // The footer and its share listener are set up on the first call only.
            if (!footerFlag) {
                listView.addFooterView(footer);
                isFinish();
                footer.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ShareSDK is initialised on each tap before Utils.shareImage shares the
                        // travel, with finishFlag telling it whether the trip has ended.
                        ShareSDK.initSDK(TravelDetailActivity.this.getApplicationContext());
                        new Utils().shareImage(TravelDetailActivity.this, travel, finishFlag);
                        MobclickAgent.onEvent(TravelDetailActivity.this, "E003");
                    }
                });
                footerFlag = true;
            }


        }
    }

    /**
     * 是否有收藏的权限
     *
     * @param map
     */
    private void isFavorite(Map<String, Object> map) {
        // Three cases: the author with manager 1 sees only the change button; the author otherwise
        // gets the manage button and privateStatus; any other viewer gets the favorite button,
        // drawn as btn_collect_off when favoriteFlag is 1.
        if (userId == travelUserId && manager == 1) { //个人没有收藏
            btnBack.setVisibility(View.INVISIBLE);
            btnFavorite.setVisibility(View.INVISIBLE);
            btnManager.setVisibility(View.INVISIBLE);
            btnChange.setVisibility(View.VISIBLE);
        } else if (isSelf) { //个人没有收藏
            btnFavorite.setVisibility(View.INVISIBLE);
            btnManager.setVisibility(View.VISIBLE);
            // Cast straight to Integer, so the author's record must carry privateStatus.
            privateStatus = (Integer) map.get("privateStatus");
        } else {
            btnFavorite.setVisibility(View.VISIBLE);
            btnManager.setVisibility(View.INVISIBLE);
            favoriteFlag = (Integer) map.get("favoriteFlag");
            if (favoriteFlag == 1) {
                btnFavorite.setBackgroundResource(R.drawable.btn_collect_off);
            }
        }

    }

    private void moreList() {
        // moreFlag blocks a second page request while one is running; it is set in onPreExecute on
        // the main thread and cleared in onPostExecute.
        if (!moreFlag) {
            new AsyncTask<Object, Void, List<Map<String, Object>>>() {

                @Override
                protected List<Map<String, Object>> doInBackground(Object... objects) {
                    List<Map<String, Object>> list = null;

                    // Same endpoint as the refresh, with the page number added; only result3, that
                    // page's notes, is used, and a failed call yields null.
                    Map<String, Object> result = new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/travelDetail?travelId=" + travelId + "&userId=" + userId + "&cur=" + cur);
                    if (result != null && "success".equals(result.get("status"))) {
                        list = (List<Map<String, Object>>) result.get("result3");
                    }
                    return list;
                }

                @Override
                protected void onPreExecute() {
                    moreFlag = true;
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(List<Map<String, Object>> list) {
                    // listView is null after onDestroy, so a late result is dropped.
                    if (listView == null)
                        return;
                    listView.stopLoadMore();
                    // Rows are appended; a null list leaves data as it is, but the load-more state
                    // is still re-evaluated and moreFlag cleared.
                    if (list != null) {
                        if (data != null)
                            data.addAll(list);
                        if (noteAdapter != null)
                            noteAdapter.notifyDataSetChanged();

                    }
                    updateLoadMore();
                    moreFlag = false;
                    super.onPostExecute(list);
                }
            }.execute();

        }
    }

    /**
     * Assumes pages of 20 rows: a positive multiple of 20 may mean more pages, so load-more is
     * shown; 40 rows show it, while 35 or 0 rows hide it and enable the plain footer.
     */
    private void updateLoadMore() {
        if (data != null && data.size() % 20 == 0 && data.size() > 0) {
            listView.showLoadMore(true);
            listView.setmEnableFooter(false);
        } else {
            listView.showLoadMore(false);
            listView.setmEnableFooter(true);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.btn_favorite) {
            // Authors can't favorite their own travel; for others, changeFavorite handles login
            // and the request, and event "E004" is logged.
            if (!isSelf) {
                changeFavorite();
                MobclickAgent.onEvent(this, "E004");
            }

        } else if (id == R.id.btn_mangaer) {
            ShareSDK.initSDK(this);
            // The menu label follows the current privateStatus: 0 shows private_off and 1 shows
            // private_on.
            menuButton = new MenuButton(this, 0, privateStatus == 0 ? R.string.private_off : R.string.private_on);
            menuButton.setClickListener(new MenuButton.OnViewClickListener() {
                @Override
                public void OnDeleteClick() {
                }

                @Override
                public void OnEditClick() {
                    // The local status flips before Utils.setTravelPrivate is called, so the next
                    // menu shows the new label whatever that call's outcome.
                    if (privateStatus == 0) {
                        privateStatus = 1;
                    } else {
                        privateStatus = 0;
                    }

                    new Utils().setTravelPrivate(TravelDetailActivity.this, travelId, privateStatus);
                }
            });
            menuButton.show(this);
        } else if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_change) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (id == R.id.map_overlay) {
            // The map opens only once the travel record is loaded, and it gets the author id and
            // title.
            if (travel != null) {
                try {
                    Intent intent = new Intent(this, TravelDetailMapActivity.class);
                    intent.putExtra("travelId", travelId);
                    intent.putExtra("userId", travelUserId);
                    intent.putExtra("title", travel.get("title").toString());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }
        } else if (id == R.id.user_travel) {
            // For other viewers, opens the author's travel list from the record's userId,
            // userCover and userName, and logs "E006".
            if (!isSelf) {
                try {
                    Intent intent = new Intent(this, UserTravelActivity.class);
                    intent.putExtra("userId", (Integer) travel.get("userId"));
                    intent.putExtra("userCover", travel.get("userCover").toString());
                    intent.putExtra("userName", travel.get("userName").toString());
                    startActivity(intent);
                    MobclickAgent.onEvent(this, "E006");
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        // List positions count the rows above the notes, and two are subtracted so that position 2
        // maps to data index 0; smaller positions are ignored.
        position = position - 2;
        if (position >= 0) {
            if (data.size() > 0) {
                Map<String, Object> map = data.get(position);
                if (map != null) {
                    Intent intent = new Intent(TravelDetailActivity.this, NoteActivity.class);
                    intent.putExtra("travelId", (Integer) map.get("travelId"));
                    intent.putExtra("noteId", (Integer) map.get("id"));
                    intent.putExtra("type", (Integer) map.get("type"));
                    // The title comes from the travel field, so a loaded travel is needed; the
                    // note's own counts go along to NoteActivity.
                    intent.putExtra("travelTitle", travel.get("title").toString());
                    intent.putExtra("userId", (Integer) map.get("userId"));
                    intent.putExtra("shareSum", (Integer) map.get("shareSum"));
                    intent.putExtra("commentSum", (Integer) map.get("commentSum"));
                    intent.putExtra("likeSum", (Integer) map.get("likeSum"));
                    startActivity(intent);
                }
            }

        }
    }


    private void isFinish() {
        // Cast straight from the travel field; any non-zero value counts as finished and shows the
        // end image, and 0 shows the continued image.
        int i = (Integer) travel.get("finishFlag");
        finishFlag = i != 0;
        imageEnd.setImageDrawable(finishFlag ? getResources().getDrawable(R.drawable.end) : getResources().getDrawable(R.drawable.continued));
    }

    @Override
    public void finish() {
        // Clears the list state and the share listener before closing, so callbacks that arrive
        // afterwards find data and noteAdapter null and skip their updates.
        if (pointTask != null && pointTask.getStatus() == AsyncTask.Status.RUNNING) {
            pointTask.cancel(true);
        }
        data = null;
        noteAdapter = null;
        footer.findViewById(R.id.btn_share).setOnClickListener(null);
        super.finish();
    }

    /**
     * 切换收藏状态,未登录时先登录
     */
    private void changeFavorite() {
        // userId of 0 or less means not signed in: a LoginView is created once and reused, and the
        // favorite request waits for its callback.
        if (userId <= 0) {
            if (loginView == null)
                loginView = new LoginView(new LoginView.LoginViewListener() {
                    @Override
                    public void callback(LoginView view) {

                        // After login, "Intent.LOGIN_LIKE_ACTION" is broadcast, the user id is
                        // re-read and isSelf recomputed, since the new user may be the author.
                        TravelDetailActivity.this.sendBroadcast(new Intent("Intent.LOGIN_LIKE_ACTION"), null);

                        userId = UserDefaults.getUser(getApplicationContext());
                        isSelf = userId == travelUserId;
                        if (isSelf) {
                            tRight.setVisibility(View.GONE);
                            ((View) tRight.getParent()).setOnClickListener(null);
                        }
                        noteAdapter.notifyDataSetChanged();

                        // The buttons are chosen again for the new user before favoriting, and the
                        // request goes out only if that user is not the author.
                        isFavorite(travel);
                        if (userId != travelUserId) {
                            favTravel(travelId, userId, favoriteFlag);
                        }
                        view.dismiss();
                    }
                });
            loginView.show(TravelDetailActivity.this);

        } else {
            // Signed in but offline shows the server-error message and sends no request.
            if (!new Utils().checkNetWork(TravelDetailActivity.this)) {
                new AppMsg(TravelDetailActivity.this).makeText(TravelDetailActivity.this, R.string.tip_server_error).show();
            } else {
                if (userId != travelUserId)
                    favTravel(travelId, userId, favoriteFlag);
            }

        }
    }

    /**
     * 收藏,取消收藏
     */
    public void favTravel(final int favTravelId, final int favUserId, final int status) {
        // Posts favoriteId, userId, type 0 and status to /v1/favoriteSave; status is the
        // favoriteFlag value from before the toggle.
        new AsyncTask<Object, Void, Map<String, Object>>() {

            @Override
            protected Map<String, Object> doInBackground(Object... objects) {
                Map<String, Object> result = null;

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("favoriteId", String.valueOf(favTravelId)));
                nameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(favUserId)));
                nameValuePairs.add(new BasicNameValuePair("type", "0"));
                nameValuePairs.add(new BasicNameValuePair("status", status + ""));

                result = new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/favoriteSave", nameValuePairs);

                return result;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                if (result != null && "success".equals(result.get("status"))) {
                    Integer exists = (Integer) result.get("exists");
                    // On success with exists 1, "Intent.FAVORITE_MESSAGE_ACTION" is broadcast and
                    // the flag flips along with the button and cache: from 0 it becomes 1, the
                    // button shows btn_collect_off and DBUtils.setFavorite stores 1 with the user
                    // id; from 1 it becomes 0, stored with user id 0.
                    if (exists == 1) {
                        sendBroadcast(new Intent("Intent.FAVORITE_MESSAGE_ACTION"), null);
                        // btnFavorite is null after onDestroy, so it is looked up again from the
                        // layout.
                        if (btnFavorite == null) {
                            btnFavorite = (Button) TravelDetailActivity.this.findViewById(R.id.btn_favorite);
                        }
                        if (favoriteFlag == 0) {
                            btnFavorite.setBackgroundResource(R.drawable.btn_collect_off);
                            favoriteFlag = 1;
                            DBUtils.setFavorite(travelId, favoriteFlag, userId, 0);
                        } else {
                            favoriteFlag = 0;
                            btnFavorite.setBackgroundResource(R.drawable.btn_collect_on);
                            DBUtils.setFavorite(travelId, favoriteFlag, 0, 0);
                        }

                    } else {
                        // An exists value other than 1 shows the not-found message; a failed
                        // request shows nothing.
                        new AppMsg(TravelDetailActivity.this).makeText(TravelDetailActivity.this, R.string.not_find).show();
                    }
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the pause flags saved in onSaveInstanceState, with the same defaults as the
        // fields.
        pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
        pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scroll listener is rebuilt on each resume so that restored pause flags take effect.
        applyScrollListener();
        MobclickAgent.onResume(this);
        // Each flag is reset before its work runs, so one broadcast or one interruption triggers
        // exactly one rebuild or refresh.
        if (update) {
            update = false;
            update();
        }
        if (reload) {
            reload = false;
            onRefresh();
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
     * 更新
     */
    private void update() {
        // Rebuilds from the cache after a note-change broadcast: the header comes from the cached
        // travel and the rows from the cached notes, cleared if none remain; nothing changes if
        // the travel is not cached.
        travel = DBUtils.findTravelById(travelId);
        if (travel != null) {
            showView(travel);
            List<Map<String, Object>> list = DBUtils.findTravelNotesById(travelId, 0);
            if (list != null && list.size() > 0) {
                data.clear();
                data.addAll(list);
                noteAdapter.notifyDataSetChanged();
            } else {
                data.clear();
                noteAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Sets update on the note-change action; the rebuild runs in onResume, so changes made while
     * another screen is on top are applied when this one returns.
     */
    class ReLoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("Intent.ACTION_NOTE_CHANGE_MESSAGE")) {
                update = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // AsyncTask.cancel returns false once the task has completed, so reload is true only when
        // a refresh was cut off and onResume should run it again.
        if (asyncTask != null) {
            reload = asyncTask.cancel(true);
        }
        asyncTask = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws when the receiver is not registered, and that error is
        // swallowed here.
        try {
            if (reLoadReceiver != null)
                unregisterReceiver(reLoadReceiver);
        } catch (Exception e) {
        }
        title = null;
        uName = null;
        uView = null;
        uComment = null;
        uScore = null;

        tDistance = null;
        tDate = null;
        tImage = null;
        tPeople = null;
        tScenic = null;
        tCost = null;
        listView = null;
        appMsg = null;

        noteAdapter = null;
        imageEnd = null;
        tRight = null;
        mapLoading = null;
        userCoverImageView = null;
        btnFavorite = null;
        btnManager = null;
        btnBack = null;
        btnChange = null;
        if (data != null)
            data.clear();
        data = null;
        loginView = null;
        if (travel != null)
            travel.clear();
        travel = null;
        header = null;
        footer = null;
        overlay = null;
        // Running tasks are cancelled and the handler's queued stops removed, since they would
        // touch the views nulled above.
        if (pointTask != null)
            pointTask.cancel(true);
        pointTask = null;


        menuButton = null;
        reLoadReceiver = null;
        if (asyncTask != null)
            asyncTask.cancel(true);
        asyncTask = null;
        handler.removeCallbacksAndMessages(null);
        System.gc();

    }

}
