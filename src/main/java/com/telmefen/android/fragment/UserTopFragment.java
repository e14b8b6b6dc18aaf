/*
 * Shows a paged ranking of users in a pull-to-refresh list. It first fills the list from the local
 * database and starts a refresh when that cache is empty. A refresh sets cur to 1 and a load-more
 * increments it. asyncTask fetches that page in the background, then replaces the rows (page 1,
 * also rewriting the cache and refresh time) or appends them (later pages), with more deciding
 * whether another page may be asked for. Tapping a row opens that user's travel screen, and a
 * receiver registered in onResume and dropped in onPause toggles the notification badge.
 */
package com.telmefen.android.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.activity.MenuActivity;
import com.telmefen.android.activity.UserTravelActivity;
import com.telmefen.android.receiver.NotificationHitReceiver;
import com.telmefen.android.utils.AppMsg;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.UserTopAdapter;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 热门用户Fragment
 */
public class UserTopFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        XListView.IXListViewListener {
    
    /**
     * Shared with the adapter; rows are changed in place with clear/addAll and each change is
     * followed by notifyDataSetChanged.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    
    private UserTopAdapter usertopAdapter;
    
    private XListView listView;
    
    
    /**
     * Page number sent as the cur query parameter, starting at 1. For example, after pages 1 and 2
     * it is 2, load-more makes it 3, and a failed page 3 puts it back to 2.
     */
    private int cur = 1;
    
    /**
     * Gates onLoadMore. It is set true after a page of at least 10 items, and again after a
     * failed later page so that page can be asked for again; a short page or a failed refresh
     * stops further loading.
     */
    private boolean more = false;
    
    private int userId; //用户ID
    
    /**
     * Badge shown or hidden by the notification receiver and by onResume.
     */
    private View newNotification;
    
    private NotificationHitReceiver notification;
    
    /**
     * Runs the delayed header and footer resets used when offline; onDestroy removes any still
     * pending.
     */
    private Handler handler = new Handler();
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_usertop, container, false);
        
        listView = (XListView) rootView.findViewById(R.id.list_usertop);
        listView.setPullLoadEnable(true);
        usertopAdapter = new UserTopAdapter(getActivity(), data);
        listView.setAdapter(usertopAdapter);
        listView.setXListViewListener(this); //刷新监听
        listView.setOnItemClickListener(this); //列表监听
        
        rootView.findViewById(R.id.btn_menu).setOnClickListener(this); //打开菜单
        
        // Footer stays hidden until a full page of 10 rows has been shown.
        listView.showLoadMore(false);
        
        userId = UserDefaults.getUser(getActivity());
        newNotification = (TextView) rootView.findViewById(R.id.menu_notification_count);
        // Label uses the time stored under this key, which is written only after a successful
        // first page.
        listView.setRefreshTime(UserDefaults.getTime(getActivity(), "UPDATE_TIME_USER_TOP_LIST"));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate because load needs listView and the adapter built in
        // onCreateView.
        load();
    }

    /**
     *  刷新
     */
    @Override
    public void onRefresh() {
        // Offline, no request is made and cur is left unchanged; the header spinner is stopped
        // after one second.
        if (new Utils().checkNetWork(getActivity())) {
            cur = 1;
            asyncTask();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.stopRefresh(true);
                }
            }, 1000);
        }
    }

    /**
     *  加载更多
     */
    @Override
    public void onLoadMore() {
        if(more) {
            if (new Utils().checkNetWork(getActivity())) {
                // Incremented before the request because doInBackground reads cur when it builds
                // the URL.
                cur += 1;
                asyncTask();
            } else {
                // Offline, cur is not advanced; the footer is hidden after one second.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.showLoadMore(false);
                        listView.stopLoadMore(0);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.btn_menu) {
            ((MenuActivity) getActivity()).showMenu();
        }
    }

    /**
     * 列表点击事件，查看用户详细信息
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
        position = position - 1;//在列表中添加了数据头部，这里需要重新定位下position，否则数据会错误
        // A tap on the header gives -1 and is ignored, as is any tap while no rows are loaded.
        if(position >= 0 && data.size() > 0) {
            Map<String, Object> userinfo = data.get(position);
            MobclickAgent.onEvent(getActivity(), "E006");
            Intent intent = new Intent(getActivity(), UserTravelActivity.class);
            // Expects an Integer under userId and Strings under userName and userCover; any other
            // value type throws ClassCastException.
            intent.putExtra("userId", (Integer) userinfo.get("userId"));
            intent.putExtra("userName", (String) userinfo.get("userName"));
            intent.putExtra("userCover", (String) userinfo.get("userCover"));
            startActivity(intent);
        }
    }

    /**
     * 从本地数据库中读取热门用户列表
     */
    private void load() {
        List<Map<String, Object>> listMap = DBUtils.findUserTopList();
        if (listMap != null && listMap.size() > 0) {
            // Ten cached rows count as a full page and enable load-more; nine do not.
            if(listMap.size() >= 10) {
                listView.showLoadMore(true);
                listView.setHitText(R.string.xlistview_footer_hint_normal);
                more = true;
            }
            data.clear();
            data.addAll(listMap);
            usertopAdapter.notifyDataSetChanged();
        } else {
            listView.startRefresh();//若本地数据库没有数据则自动刷新热门用户列表
        }
    }
    
    /**
     * 异步加载
     */
    @SuppressWarnings("unchecked")
    private void asyncTask() {
        new AsyncTask<Object, Void, Map<String, Object>>() {
            protected Map<String, Object> doInBackground(Object... params) {
                // For example, cur 2 requests DOMAIN + "/v1/rankingList?cur=2".
                String url = Constants.DOMAIN + "/v1/rankingList?cur=" + cur;
                // A null result is handled as a failure in onPostExecute.
                return new HttpUtils().JSON2Map(url);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                // the screen was destroyed while the request ran
                if(listView == null) return;
                listView.stopRefresh();
                // Cleared before the result is checked; a failed later page sets it again below so
                // the footer can retry, and a short page leaves load-more disabled.
                more = false;
                // Success needs the status value to equal "success" exactly.
                if(result != null && result.get("status") != null && "success".equals((String) result.get("status"))) {
                    List<Map<String, Object>> list = (List<Map<String, Object>>) result
                            .get("result");
                    // First-page path. An empty or null list here keeps the current rows and cache
                    // untouched and leaves more false.
                    if(cur <= 1) {
                        UserDefaults.keepTime(getActivity(), "UPDATE_TIME_USER_TOP_LIST");
                        listView.setRefreshTime(UserDefaults.getTime(getActivity(), "UPDATE_TIME_USER_TOP_LIST"));
                        listView.stopRefresh();
                        if(list != null && list.size() > 0) {
                            // Delete then insert, so the cache holds only the newest first page,
                            // which load reads on the next start.
                            DBUtils.deleteUserTop();
                            DBUtils.insertUserTopList(list);
                            data.clear();
                            data.addAll(list);
                            usertopAdapter.notifyDataSetChanged();
                            // For example, 10 rows show the footer and set more; 7 rows hide the
                            // footer so no further page is requested.
                            if(list.size() >= 10) {
                                listView.showLoadMore(true);
                                listView.setHitText(R.string.xlistview_footer_hint_normal);
                                more = true;
                            } else {
                                listView.showLoadMore(false);
                                listView.stopLoadMore(0);
                            }
                        }
                    }else {
                        // Later-page path appends rows; an empty page leaves more false and stops
                        // further paging.
                        listView.stopLoadMore();
                        if(list != null && list.size() > 0) {
                            data.addAll(list);
                            usertopAdapter.notifyDataSetChanged();
                            if(list.size() >= 10) {
                                listView.showLoadMore(true);
                                listView.setHitText(R.string.xlistview_footer_hint_normal);
                                more = true;
                            } else {
                                listView.showLoadMore(false);
                                listView.stopLoadMore(0);
                            }
                        }
                    }
                    super.onPostExecute(result);
                } else {
                    // A null result, a missing status or any status other than "success" ends
                    // here. A failed later page is asked for again by the next load-more.
                    if(cur > 1) {
                        cur -= 1;
                        more = true;
                        listView.stopLoadMore();
                    }
                    // The same error toast is shown for a failed refresh and a failed load-more.
                    new AppMsg(getActivity()).makeText(getActivity(), R.string.tip_server_error).show();
                }
            }
        }.execute();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume so the listener uses the current pause flags: image loading pauses
        // while flinging, not while scrolling.
        applyScrollListener();
        MobclickAgent.onResume(getActivity());
        ((MenuActivity) getActivity()).showMenu(5);
        
        IntentFilter filter = new IntentFilter();  
        filter.addAction("Intent.ACTION_SHOW_NOTIFICATION_MESSAGE");
        filter.addAction("Intent.ACTION_HIDE_NOTIFICATION_MESSAGE");
        notification = new NotificationHitReceiver(newNotification); 
        // Only broadcasts from senders holding this permission are delivered. A new receiver is
        // registered on every resume and unregistered in onPause.
        getActivity().registerReceiver(notification, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null);
        // Initial badge state comes from the activity, because broadcasts sent before registration
        // are not received here.
        if(((MenuActivity) getActivity()).hasNotification()) {
            newNotification.setVisibility(View.VISIBLE);
        } else {
            newNotification.setVisibility(View.GONE);
        }
    }
    
    private void applyScrollListener() {
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
    }
    
    /**
     * Bundle keys under which the two pause flags survive recreation.
     */
    protected final String STATE_PAUSE_ON_SCROLL = "SCENIC_STATE_PAUSE_ON_SCROLL";
    protected final String STATE_PAUSE_ON_FLING = "SCENIC_STATE_PAUSE_ON_FLING";
    
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Defaults match the field initialisers, so a bundle without these keys keeps the same
            // behaviour.
            pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch ignores it, so onDestroy can repeat the call after onPause.
        try {
            if(notification != null) {
                getActivity().unregisterReceiver(notification); //取消注册
            }
        } catch (Exception e) {
        }
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        super.onDestroy();
        // Drops pending offline runnables before listView is cleared below.
        handler.removeCallbacksAndMessages(null);
        
        try {
            if(notification != null) {
                getActivity().unregisterReceiver(notification); //取消注册
            }
        } catch (Exception e) {
        }
        
        if(data != null) {
            data.clear();
        }
        data = null;
        // A request still running sees listView as null and returns at the top of onPostExecute.
        listView = null;
        usertopAdapter = null;
        newNotification = null;
        notification = null;
        
        System.gc();
    }

}
