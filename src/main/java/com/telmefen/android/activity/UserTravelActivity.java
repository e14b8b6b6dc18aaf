/*
 * Shows one user's travel list as pages fetched over HTTP, with the user's totals, name and cover
 * in the list header. onCreate, onRefresh and onLoadMore set the shared page counter cur and call
 * asyncTask. asyncTask fetches that page in the background, then on the UI thread either replaces
 * data (first page) or appends to it (later pages) and sets the load-more footer. The data list is
 * shared by reference with TravelAdapter, so every change is followed by notifyDataSetChanged.
 * Tapping a row opens TravelDetailActivity for that trip, and onDestroy drops the view, the list
 * and any pending handler work.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.telmefen.android.R;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.TravelAdapter;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.ScaleListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自驾足迹列表
 *
 */
public class UserTravelActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ScaleListView.IXListViewListener {

    /**
     * Same object as this; kept so the anonymous AsyncTask can build its AppMsg, and nulled in
     * onDestroy.
     */
    private UserTravelActivity context;
    private ScaleListView listView;
    private TravelAdapter travelAdapter;
    /**
     * Backing list handed to TravelAdapter by reference; it is only changed in place with clear
     * and addAll, so the adapter always sees the current rows.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    // 当前页数
    private int cur = 1;
    // 用户ID
    private int userId;
    // 里程
    private int mileageSum;
    // 旅行次数
    private int travelSum;
    // 目的地数
    private int destinationSum;
    // 当前登录用户
    private int currentUserId;

    /**
     * Bundle keys under which the two pause flags below are saved and restored.
     */
    protected final String STATE_PAUSE_ON_SCROLL = "USER_STATE_PAUSE_ON_SCROLL";
    protected final String STATE_PAUSE_ON_FLING = "USER_STATE_PAUSE_ON_FLING";

    /**
     * Passed to PauseOnScrollListener: by default, image loading keeps running during a slow
     * scroll and pauses during a fling.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    // runs the delayed closing of the pull indicators; onDestroy drops what it still holds
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_travel);

        listView = (ScaleListView) findViewById(R.id.list_travel);
        listView.setPullLoadEnable(true);

        travelAdapter = new TravelAdapter(this, data, 1);
        listView.setAdapter(travelAdapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        currentUserId = UserDefaults.getUser(this);

        context = this;
        userId = getIntent().getIntExtra("userId", 0);
        String userName = getIntent().getStringExtra("userName");
        String userCover = getIntent().getStringExtra("userCover");
        // The totals are still 0 here, so the header first shows the name and cover from the
        // intent with zero totals until the first page replaces them.
        listView.setRefreshView(mileageSum, destinationSum, travelSum, userName, userCover);
        listView.showLoadMore(false);
        listView.stopLoadMore();
        // Marks the list as loading for the first request; onPostExecute clears this when a
        // response arrives.
        listView.setLoading(true);
        asyncTask(true);
    }

    @Override
    public void onRefresh() {
        if (new Utils().checkNetWork(this)) {
            // Pull to refresh always restarts from page 1, so asyncTask then takes the first-page
            // branch and replaces data.
            cur = 1;
            asyncTask(true);
        } else {
            // Without a connection nothing is fetched; after one second the refresh header and the
            // footer are both closed so the pull indicator does not stay open.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.stopRefresh(true);
                    listView.showLoadMore(false);
                    listView.stopLoadMore(0);
                }
            }, 1000);
        }
    }

    @Override
    public void onLoadMore() {
        if (new Utils().checkNetWork(this)) {
            // cur is advanced before the request so that the URL asks for the next page; a failed
            // response undoes this in onPostExecute.
            cur = cur + 1;
            asyncTask(false);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.stopRefresh(true);
                    listView.showLoadMore(false);
                    listView.stopLoadMore(0);
                }
            }, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // Row 0 of the list is not a data row, so list position 1 maps to data index 0, and a tap
        // on row 0 gives -1 and is ignored.
        position = position - 1;
        if (position >= 0) {
            if (data.size() <= 0) {
                return;
            }
            Map<String, Object> map = data.get(position);
            Intent intent = new Intent(this, TravelDetailActivity.class);
            intent.putExtra("jump", false);
            intent.putExtra("travelId", (Integer) data.get(position).get("id"));
            intent.putExtra("userId", (Integer) data.get(position).get("userId"));
            intent.putExtra("title", (String) data.get(position).get("title"));
            intent.putExtra("userName", (String) data.get(position).get("userName"));
            intent.putExtra("userCover", (String) data.get(position).get("userCover"));
            startActivity(intent);
        }
    }

    /**
     * Runs only when hasNetWork reports a connection; otherwise no request starts and the list and
     * page counter stay as they are. The refresh flag matters only on failure, because the success
     * path chooses between replacing and appending by looking at cur.
     */
    private void asyncTask(final boolean refresh) {
        if (new Utils().hasNetWork(this)) {
            new AsyncTask<Object, Void, Map<String, Object>>() {

                @Override
                protected Map<String, Object> doInBackground(Object... params) {
                    // Carries the viewed user, the viewer and the page; for example userId 5,
                    // currentUserId 8, cur 2 gives the query userId=5&currentUserId=8&cur=2.
                    StringBuilder urlBuilder = new StringBuilder(
                            Constants.DOMAIN + "/v1/myTravelList?userId=" + userId);
                    urlBuilder.append("&currentUserId=" + currentUserId);
                    urlBuilder.append("&cur=" + cur);
                    return new HttpUtils().JSON2Map(urlBuilder.toString());
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Map<String, Object> result) {
                    // listView is null once onDestroy has run, so a response that arrives after
                    // the screen is closed is dropped.
                    if (listView != null) {

                        listView.setLoading(false);

                        // Any response whose status is not "success" only shows a message and
                        // stops the refresh; the list and the totals are left unchanged. A failed
                        // later page is asked for again by the next load more.
                        if (result == null || result.get("status") == null
                                || !"success".equals((String) result.get("status"))) {
                            new AppMsg(context).makeText(context).show();
                            listView.stopRefresh();
                            if (!refresh) {
                                cur--;
                                listView.stopLoadMore();
                            }
                            return;
                        }

                        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
                        // A cur of 1 or less is the first page: it replaces data and the header
                        // totals, and any higher value appends. An empty first page stops the
                        // refresh but keeps the old rows and totals.
                        if (cur <= 1) {
                            listView.stopRefresh();
                            if (list == null || list.size() <= 0) {
                                return;
                            }

                            // Totals missing from the response default to 0.
                            travelSum = Commons.getMapInteger(result, "travelSum", 0);
                            destinationSum = Commons.getMapInteger(result, "destinationSum", 0);
                            mileageSum = Commons.getMapInteger(result, "mileageSum", 0);

                            // 获取行程数据

                            String userCover = "";
                            String userName = "";

                            // The header name and cover come from the first trip in the page, not
                            // from the intent extras.
                            Map<String, Object> map = list.get(0);
                            if (map != null) {
                                userCover = (String) map.get("userCover");
                                userName = (String) map.get("userName");
                                listView.setRefreshView(mileageSum, destinationSum, travelSum, userName, userCover);
                            }

                            // Stores the user's name, cover and totals through DBUtils after each
                            // non-empty first page.
                            DBUtils.insertUser(userId, userName, userCover, mileageSum, travelSum, destinationSum);

                            data.clear();
                            data.addAll(list);

                            travelAdapter.notifyDataSetChanged();
                            // A page with at least PAGE_SIZE rows may have a successor, so the
                            // footer is offered; a shorter page is taken as the last, and the
                            // footer is hidden.
                            if (list.size() >= Constants.PAGE_SIZE) {
                                listView.showLoadMore(true);
                                listView.setHitText(R.string.xlistview_footer_hint_normal);
                            } else {
                                listView.showLoadMore(false);
                                listView.stopLoadMore(0);
                            }
                        } else {
                            listView.stopLoadMore();
                            // An empty later page hides the footer; cur keeps the number of the
                            // page that came back empty.
                            if (list == null || list.size() <= 0) {
                                listView.showLoadMore(false);
                                listView.stopLoadMore(0);
                                return;
                            }

                            data.addAll(list);
                            travelAdapter.notifyDataSetChanged();
                            if (list.size() >= Constants.PAGE_SIZE) {
                                listView.showLoadMore(true);
                                listView.setHitText(R.string.xlistview_footer_hint_normal);
                            } else {
                                listView.showLoadMore(false);
                                listView.stopLoadMore(0);
                            }
                        }
                        super.onPostExecute(result);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
        pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyScrollListener();
    }

    private void applyScrollListener() {
        // A new listener is built on each resume so that flags restored in onRestoreInstanceState,
        // which runs before onResume, take effect.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the delayed runnables posted by onRefresh and onLoadMore; they call listView,
        // which is nulled just below.
        handler.removeCallbacksAndMessages(null);
        listView = null;
        travelAdapter = null;
        if (data != null) {
            data.clear();
        }
        data = null;
        context = null;
        System.gc();
    }
}
