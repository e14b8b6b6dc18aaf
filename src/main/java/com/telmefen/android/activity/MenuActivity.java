/*
 * Hosts the main screen: a sliding side menu (MenuFragment) beside one content fragment, chosen at
 * start from the launch intent's "code", the last remembered menu number, or whether the logged-in
 * user has an open travel. A receiver registered in onCreate turns internal broadcasts into menu
 * changes, a login, a mileage dialog with share-image polling, or sending a note. While a user is
 * logged in, a Timer calls syncJob periodically to upload pending travel points and retry saved
 * drafts on AsyncTasks. Logging out cancels that timer, stops the location service and clears
 * local user data.
 */
package com.telmefen.android.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.slidingmenu.lib.app2.SlidingFragmentActivity;
import com.slidingmenu.lib2.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.fragment.FavoriteFragment;
import com.telmefen.android.fragment.HotTravelFragment;
import com.telmefen.android.fragment.MenuFragment;
import com.telmefen.android.fragment.MyTravelFragment;
import com.telmefen.android.fragment.NotificationFragment;
import com.telmefen.android.fragment.ScenicFragment;
import com.telmefen.android.fragment.SearchFragment;
import com.telmefen.android.fragment.SettingFragment;
import com.telmefen.android.fragment.TravelFragment;
import com.telmefen.android.fragment.UserTopFragment;
import com.telmefen.android.share.ShareListener;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.MileageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuActivity  extends SlidingFragmentActivity {
	/**
	 * Logged-in user id read from UserDefaults; a value of 0 or less means nobody is logged in,
	 * and that gates the travel lookup, the sync timer and draft sync.
	 */
	private int userId;
	private Fragment mContent;
	/**
	 * Created lazily by background() and set back to null in logout and onDestroy, so a later
	 * login builds a fresh Timer.
	 */
	private Timer timer ;
	/**
	 * Replaced on every background() call; each call schedules one more task on the same timer.
	 */
	TimerTask timerTask;
	private MenuFragment menuFragment;
	private MenuReceiver menuReceiver;
	/**
	 * Open travel found by DBUtils.hasTravel at creation; stays 0 when nobody is logged in.
	 */
	private int currentTravelId;
	/**
	 * Filled in syncJob's background step and read again in its onPostExecute, so the rows marked
	 * uploaded are exactly the rows that were sent.
	 */
	List<Map<String,Object>> uploadPointList;
	

	@Override
	public void onBackPressed() {
		// Back does not finish the activity; it brings up the home screen, so this activity, its
		// receiver and its timer stay alive.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        setBehindContentView(R.layout.menu_frame);
        // Read first, because the travel lookup and the sync schedule below both depend on it.
        userId =UserDefaults.getUser(this);
        
        
        if(userId>0){
        	currentTravelId=DBUtils.hasTravel(userId,0);
        	background();
        }
        Utils utils=new Utils();
        // The alias is set even when userId is 0 or negative.
        utils.setAlias(getApplicationContext(), userId);      
        UserDefaults.setCurrentTravel(getApplicationContext(), currentTravelId);
        int tempMenuId=UserDefaults.getCurrentMenu(getApplicationContext());
        int menuId=1;
        // A non-zero "code" on the launching intent always opens the notification screen (menu 7),
        // overriding the remembered menu.
        int code=getIntent().getIntExtra("code", 0);
        if(code==0){
	        // A remembered menu number from 1 to 9 picks its fragment, and menus 2 and 3 also get
	        // the current travel id. With nothing remembered, a user with an open travel gets menu
	        // 3; for example userId 5 with travel 12 gets TravelFragment with travelId 12, and
	        // anyone else gets menu 4.
	        if(tempMenuId>0){
	        	Bundle bundle =null;
	        	bundle = new Bundle();
	   			if(tempMenuId==1){
	   	        	mContent=new SearchFragment();
	   	        }else if(tempMenuId==2){
	   	        	mContent=new MyTravelFragment();
	   	        	bundle.putInt("travelId", currentTravelId);
	   	        }else if(tempMenuId==3){
	   	        	mContent=new TravelFragment();
	   	        	bundle.putInt("travelId", currentTravelId);
	   	        }else if(tempMenuId==4){
	   	        	mContent=new HotTravelFragment();
	   	        }else if(tempMenuId==5){
	   	        	mContent=new ScenicFragment();
	   	        }else if(tempMenuId==6){
	   	        	mContent=new FavoriteFragment();
	   	        }else if(tempMenuId==7){   
	   	        	mContent=new NotificationFragment();
	   	        }else if(tempMenuId==8){
	   	        	mContent=new SettingFragment();
	   	        }else if(tempMenuId==9){
	   	        	mContent=new UserTopFragment();
	   	        }
	   			mContent.setArguments(bundle);
	   	        menuId=tempMenuId;
	        }else{
		        if(userId>0 && currentTravelId>0){
		        	menuId=3;
		        	mContent=new TravelFragment();
		        	Bundle bundle = new Bundle();
			        bundle.putInt("travelId", currentTravelId);
			        mContent.setArguments(bundle);
		        	
		        }else{
		        	menuId=4;
		        	mContent=new HotTravelFragment();
		        }
	        }
        }else{
        	mContent=new NotificationFragment();
        	menuId=7;
        	Bundle bundle = new Bundle();
	        mContent.setArguments(bundle);
        }
        // Both frames are replaced in one transaction. The content fragment is tagged with the
        // menu number as text, for example "3".
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        menuFragment = new MenuFragment(menuId);
        fragmentTransaction.replace(R.id.menu_frame, menuFragment);
        fragmentTransaction.replace(R.id.content_frame, mContent,""+menuId);
        fragmentTransaction.commit();
        // initSlidingMenu sets a touch mode from login and travel state, and the lines after it
        // override that mode at once: on the travel screen (menu 3) the menu cannot be opened by
        // swiping over the content, and elsewhere any swipe opens it.
        initSlidingMenu();
        if(menuId==3){
        	getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }else{
        	getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
        // These action names are app-defined strings, not Android constants. Registering with the
        // internal permission means only senders that hold it reach this receiver.
        IntentFilter filter=new IntentFilter();  
        filter.addAction("Intent.ACTION_STOP_MESSAGE");
        filter.addAction("Intent.ACTION_CREATE_TRAVEL_MESSAGE");
        filter.addAction("Intent.ACTION_CLOSED_TRAVEL_ACTION");
        filter.addAction("Intent.LOGIN_LIKE_ACTION");
        filter.addAction("Intent.SEND_NOTE_ACTION");
        menuReceiver=new MenuReceiver();   
        registerReceiver(menuReceiver,filter, Constants.INTERNAL_BROADCAST_PERMISSION, null); 
        utils.guide1(this);
        
        // Starts the location service in its init mode; setPackage keeps the intent inside this
        // app.
        Intent locationIntent=new Intent("com.telmefen.service.locationService");
  	    Bundle bundle=new Bundle();
        bundle.putInt("category", Constants.LOCATION_SERVICE_INIT);
        locationIntent.putExtras(bundle);
        locationIntent.setPackage(getPackageName());
        startService(locationIntent);
    }
    
    /**
     * These wrappers let other screens drive MenuFragment through the activity, and they need
     * onCreate to have set menuFragment first.
     */
    public void showTravel(){
    	menuFragment.showTravel();
    }
    public void showTravelMenu(){
    	// Re-reads the database so the stored current travel matches it: a positive id is stored
    	// as found, anything else as 0.
    	int tid=DBUtils.hasTravel(userId,0);
    	if(tid>0){
    		UserDefaults.setCurrentTravel(this, tid);
    	}else{
    		UserDefaults.setCurrentTravel(this, 0);
    	}
    	menuFragment.showMenu();
    }
    public void setLogin(boolean b){
    	menuFragment.setLogin(b);
    }
  //打开后显示的功能
    public void showMenu(int menuId){
    	menuFragment.showMenu(menuId);

    }
    //判断是否有点赞等信息
    public boolean hasNotification(){
    	return menuFragment.hasNotification();
    }
    public void clearNotification (){
    	menuFragment.clearNotification();
    }
    //登陆
    public void login(){
    	// The user id is read again because a login broadcast may follow a change in UserDefaults;
    	// an id of 0 or less is handled as a logout.
    	userId =UserDefaults.getUser(this);
    	 if(userId<=0){
        	 logout();
         }else{
        	 // Starts the periodic sync before the menu is refreshed, then reloads the user, the
        	 // current travel and the logged-in state.
        	 background();
        	 if(menuFragment!=null){
        		 menuFragment.loadUser();
        		 showTravelMenu();
        		 menuFragment.setLogin(true);
        	 }
        }
    }
    //退出登陆
    public void logout(){
    	if(menuFragment!=null){
    		menuFragment.logout();
    	}
    	// The timer and task are cancelled first, so no sync starts while the stored user and
    	// database are being cleared below.
    	if(timer!=null){
			timer.cancel();
			timer=null;
    	}
    	if(timerTask!=null){
    		timerTask.cancel();
    		timerTask=null;
    	}
    	// Per shareNote and syncJob, the reset values turn off both weibo posts (indexes 0 and 1
    	// become 1) and limit draft sync to WiFi (index 2 becomes 0).
    	UserDefaults.keepTravelSetting(this, 1, 1, 0);
    	// Same intent as in onCreate, with the stop category, so location tracking ends with the
    	// session.
    	Intent locationIntent=new Intent("com.telmefen.service.locationService");
  	    Bundle bundle=new Bundle();
        bundle.putInt("category", Constants.LOCATION_SERVICE_STOP);
        locationIntent.putExtras(bundle);
        locationIntent.setPackage(getPackageName());
        startService(locationIntent);
    	Utils utils=new Utils();
    	utils.setAlias(this, 0);
    	DBUtils.logout();
        UserDefaults.logout(getApplicationContext());
    }
    private void initSlidingMenu() {
		
		SlidingMenu sm = getSlidingMenu();
		// Raw values passed straight to the sliding menu library.
		sm.setShadowWidth(50);
		sm.setBehindOffset(220);
		// Edge-only swiping while a travel is open, swiping anywhere otherwise; onCreate changes
		// this again right after the call.
		if(userId>0&&currentTravelId>0){
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		}else{
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		
	}
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent!=null){
           // Handles an intent delivered to the running activity: code 2 stops and shows my
           // travel, 3 and 9 both show the travel, 6 shows notifications. Other codes, and any
           // intent that arrives before menuFragment exists, are ignored.
           int code=intent.getIntExtra("code",0);
           if(menuFragment!=null){
	           if(code==2){
		    		menuFragment.stopAndShowMyTravel();
		    	}else if(code==3){
		    		menuFragment.showTravel();
		    	}else if(code==6){
		    		menuFragment.showNotification();
		    	}else if(code==9){
		    		menuFragment.showTravel();
		    	}
           }
        }
    	
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Timer.cancel drops every task scheduled on it, so syncJob stops running.
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		// unregisterReceiver throws if the receiver is not registered, and the empty catch keeps
		// onDestroy from failing.
		try{
			if(menuReceiver!=null)
				unregisterReceiver(menuReceiver);
		}catch(Exception e){}
	}
    /**
     * Runs on the main thread and reaches the activity's menuFragment and helpers directly.
     */
    class MenuReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){
				if(intent.getAction().equals("Intent.ACTION_STOP_MESSAGE")){
					// Trip stop: the totals come from the extras, with 0 for any that are missing,
					// and polling for the share image starts again from attempt 0.
					menuFragment.hideMenu();
					int travelId=intent.getIntExtra("travelId",0);
					int mileageSum=intent.getIntExtra("mileageSum",0);
					int travelMileageSum=intent.getIntExtra("travelMileageSum",0);
					new MileageDialog(MenuActivity.this, mileageSum).show(travelMileageSum);
				    tryCount=0;
					checkTravelShareImageStatus(travelId);
				}else if(intent.getAction().equals("Intent.ACTION_CREATE_TRAVEL_MESSAGE")){
					menuFragment.showMenu();
					menuFragment.setLogin(true);
					menuFragment.showTravel();
				}else if(intent.getAction().equals("Intent.ACTION_CLOSED_TRAVEL_ACTION")){
					menuFragment.showMenu();
					menuFragment.setLogin(true);
				}else if(intent.getAction().equals("Intent.LOGIN_LIKE_ACTION")){					
					login();
				}else if(intent.getAction().equals("Intent.SEND_NOTE_ACTION")){
					 // Only the first entry of the "note" list is sent.
					 List noteList=intent.getParcelableArrayListExtra("note");
					 if(noteList!=null&&noteList.size()>0){
						 sendNote((Map)noteList.get(0));
					 }
				}
			}
		}
	}
    
    /**
     * Attempt counter shared by the chain of recursive polls; the stop broadcast resets it, and
     * polling ends once it reaches 10.
     */
    private int tryCount=0;
    /**
     * 检查分享
     * @param travelId
     */
    private void checkTravelShareImageStatus(final int travelId){
    	// Each attempt waits 5 seconds off the main thread and then asks the server for the
    	// travel's share photo, so ten failed attempts take at least 50 seconds. A failed request,
    	// a status other than "success", a flag other than 1 or a blank photo counts one attempt
    	// and starts the next.
    	if(tryCount<10){
    		new AsyncTask<Object, Void, Map<String,Object>>() {
				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					try{
						Thread.sleep(5*1000);
					}catch(Exception e){}
					HttpUtils httpUtils=new HttpUtils();
					Map<String,Object> resultMap=httpUtils.JSON2Map("http://www.travelapp.example/v1/sharePhotoInfo"+"?travelId="+travelId);
					return resultMap;
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Map<String,Object> result) {
					// The loading notification appears once, after the first response.
					if(tryCount==0){
						Utils utils=new Utils();
						utils.showNotification(getApplicationContext(), R.string.travel_image_loading, true);
					}
					if(result!=null&&result.get("status")!=null&&"success".equals((String)result.get("status"))){
						Integer sharePhotoFlag=(Integer)result.get("sharePhotoFlag");
					    String photo=(String)result.get("photo");
					    // A missing flag counts as 0, so the photo is not ready yet.
					    sharePhotoFlag=sharePhotoFlag==null?0:sharePhotoFlag;
					    if(sharePhotoFlag==1&&photo!=null&&!"".equals(photo.trim())){
					    	// The photo value is a prefix; for example "p/" gives "p/share.jpg".
					    	String imageUrl=photo+"share.jpg";	
					    	downloadTravelShareImage(imageUrl,travelId);
					    	super.onPostExecute(result);
					    }else{
					    	tryCount=tryCount+1;
					    	checkTravelShareImageStatus(travelId);
					    }
					}else{
						tryCount=tryCount+1;
						checkTravelShareImageStatus(travelId);
					}
				}
    		}.execute();
    	}
    }
    
    private void downloadTravelShareImage(final String imageUrl,final int travelId){
    	new AsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				boolean status=true;
				// When the file is already at its local path the download is skipped and status
				// stays true, so the share screen opens straight away.
				String path=Commons.getImagePath(imageUrl);
				if(!new File(path).exists()){
					status=Commons.saveImageFromUrl(imageUrl);		
				}
				return status;
			}
			

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Boolean status) {
                  super.onPostExecute(status);
                  if(status){
                	  // The remote URL, not the local file path, goes in the "imagePath" extra.
                	  Intent shareIntent=new Intent(MenuActivity.this,ShareActivity.class);   
  	        		  shareIntent.putExtra("imagePath", imageUrl);
  	        		  shareIntent.putExtra("travelId", travelId);
  	        		  startActivity(shareIntent);
                  }
			}  
		}.execute();
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the options menu is about to show, the sliding menu opens or closes.
		getSlidingMenu().toggle();
		return super.onPrepareOptionsMenu(menu);
	}

    public void background(){
		// The same timer is reused if it already exists. The first run comes 30 seconds after
		// scheduling and repeats every Constants.TASK_SCHEDULE milliseconds.
		if(timer == null){  
	        timer = new Timer();
	    }  
	    timerTask = new TimerTask() {  
	        public void run() {  
	            syncJob();
	        }  
	    };  
	    if(timer!=null &&timerTask!=null ){  
	        timer.schedule(timerTask, 30*1000, Constants.TASK_SCHEDULE);  //半小时=60*30*1000
	    }
    }
    /**
          自动后台同步方法
    */
	public void syncJob(){
		// Called on the Timer's thread. Nothing is done without a current travel or a network
		// connection.
		final int tid=UserDefaults.getCurrentTravel(this);
		if(tid<=0){
			return;
		}
		Utils utils=new Utils();
		if(!utils.hasNetWork(this)){
			return;
		}
			new AsyncTask<Void, Void, Map<String,Object>>() {
				@Override
				protected Map<String, Object> doInBackground(Void... params) {
					uploadPointList=DBUtils.findUploadTravelPoint(tid);
					Map<String,Object> resultMap=null;
					// Points are uploaded only when more than one is pending, so a single pending
					// point waits for a later run.
					if(uploadPointList!=null&&uploadPointList.size()>1){
						String json=Commons.object2Json(uploadPointList);
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("travelId", String.valueOf(tid)));
						nvps.add(new BasicNameValuePair("json", json));
						HttpUtils httpUtils=new HttpUtils();
						resultMap=httpUtils.JSON2Map("http://www.travelapp.example/v1/travelPointSave",nvps);
					}
					return resultMap;
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Map<String,Object> result) {
					// Only a "success" status marks the same list uploaded; on failure the points
					// stay pending for the next run.
					if(result!=null&&"success".equals(result.get("status").toString())){
						if(uploadPointList!=null&&uploadPointList.size()>1){
							DBUtils.updateTravelPoint(uploadPointList);
						}
					}
					super.onPostExecute(result);
				}
  		}.execute();
			// Draft sync is separate from the point upload above and needs a logged-in user.
			final int uid=UserDefaults.getUser(this);
			if(uid>0){
				int[] travelSetting=UserDefaults.getTravelSetting(this);
				// Setting index 2 equal to 0 means drafts sync only on WiFi. For example, settings
				// {1,1,0} on mobile data return here, while index 2 equal to 1 syncs on any
				// network.
				boolean isSyncDraft=(travelSetting[2]==0?true:false);
				boolean isWifi=isWiFiActive(this);
				if(isSyncDraft&&!isWifi){
					return;
				}else{
					int draftCount=DBUtils.findDraftCountByUserId(uid);
					if(draftCount>0){
						// Tells other screens that a sync is running; onPostExecute sends the
						// matching hide broadcast.
						sendBroadcast(new Intent("Intent.ACTION_SHOW_SYNC_MESSAGE"),null);
			            new AsyncTask<Void, Void, Boolean>() {
			            	int errorCount=0;
							@Override
							protected Boolean doInBackground(Void... params) {
								Map<String,Object> resultMap=null;
								HttpUtils httpUtils=new HttpUtils();
								List<Map<String,Object>> list=DBUtils.findDraftList(uid);
								if(list!=null&&list.size()>0){
									// For each draft, an image draft (type 1) is sent as base64
									// JPEG data, and the draft is posted under the current travel
									// tid with the route id from hasTravelRoute. When the send
									// succeeds, the note is shared and the draft deleted.
									for (Map<String, Object> map : list) {
										int draftId=(Integer) map.get("draftId");
										int type=(Integer) map.get("type");
										String imagePath=(String) map.get("imagePath");
										String image=null;
										if(type==1&&imagePath!=null){
											image=Commons.image2Base64(imagePath);
											image="data:image/jpeg;base64,"+image;
										}
										resultMap=null;
										int travelId=DBUtils.hasTravelRoute(uid,tid);
										resultMap=httpUtils.sendNote((String)map.get("content"),(String)map.get("position"), 
												(String)map.get("category"), String.valueOf((Double)map.get("lon")), String.valueOf((Double)map.get("lat")), image,uid,
												travelId,tid,(String)map.get("orderValue"),(Integer)map.get("privateStatus"));
										if(resultMap!=null&&"success".equals((String)resultMap.get("status"))){
											shareNote((String)map.get("city"), (String)map.get("position"), (String)map.get("content"), (String)resultMap.get("weibo"), imagePath, (Double)map.get("lat"), (Double)map.get("lon"), true);
											DBUtils.deleteDraft(draftId);
									    }else{
									       // When the send fails, the travel's points are uploaded
									       // again and their server time stored. Only if
									       // updatePoint returns true is the note sent a second
									       // time. A draft that fails stays in the database for
									       // the next run.
									       List<Map<String ,Object>> updatePointList=new ArrayList<Map<String, Object>>();
									       updatePointList=	DBUtils.findUpdateTravelPoint(tid, true);
									       if(updatePointList!=null&&updatePointList.size()>1){
									    	   String json=Commons.object2Json(updatePointList);
									    	   Map<String,Object> pointResult=null;
									    	   List<NameValuePair> nvps = new ArrayList<NameValuePair>();
									    	   nvps.add(new BasicNameValuePair("travelId", String.valueOf(tid)));
										       nvps.add(new BasicNameValuePair("json", json));
									    	   pointResult=httpUtils.JSON2Map("http://www.travelapp.example/v1/travelPointSave",nvps);
									    	   if(pointResult!=null&&"success".equals((String)pointResult.get("status"))){
									    		   String updateTimeStr=(String)pointResult.get("updateTime");
									    		   boolean flag=DBUtils.updatePoint(tid, updateTimeStr);
									    		   if(updateTimeStr!=null){
									    			   DBUtils.updateRouteServerTime(tid, updateTimeStr);
									    		   }
									    		   if(flag){
									    			   resultMap=httpUtils.sendNote((String)map.get("content"),(String)map.get("position"), 
															(String)map.get("category"), String.valueOf((Double)map.get("lon")), String.valueOf((Double)map.get("lat")), image,uid,
															travelId,tid,(String)map.get("orderValue"),(Integer)map.get("privateStatus"));
										  	           if(resultMap!=null&&"success".equals((String)resultMap.get("status"))){
										  	        	shareNote((String)map.get("city"), (String)map.get("position"), (String)map.get("content"), (String)resultMap.get("weibo"), imagePath, (Double)map.get("lat"), (Double)map.get("lon"), true);
														DBUtils.deleteDraft(draftId);
												       }else{
												        	errorCount=errorCount+1;
												       }
									    		   }else{
									    			   errorCount=errorCount+1;
									    		   }
									    	   }else{
									    		   errorCount=errorCount+1;
									    	   }
									       }else{
									    	   errorCount=errorCount+1;
									       }
									    }
								     }
							    } 
								
								return null;
							}
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
							}

							@Override
							protected void onPostExecute(Boolean result) {
                                  super.onPostExecute(result);
                                  // 同步结束：设置页隐藏“同步中”并重新开放草稿箱
                                  sendBroadcast(new Intent("Intent.ACTION_HIDE_SYNC_MESSAGE"),null);
							}  
				 }.execute();}}}}
	
	final void shareNote(final String city,final String address,final String simpleText,final String shareUrl,final String imagePath,final double lat,final double lng,final boolean showMessage){
		// Builds the post text: the note text, then the city, address and shortened link. Above
		// 140 characters, the note text is cut. For example, a 40-character suffix with a
		// 120-character note gives a total of 160, so 160 - 140 + 5 = 25 characters are cut, and
		// 95 + 3 + 40 = 138.
		String url=Commons.modifyShortUrl(shareUrl);
		String content=" 我在:"+city+"."+address+url;
		if((content.length()+simpleText.length())>140){
			content=simpleText.substring(0,simpleText.length()-((content.length()+simpleText.length())-140+5))+"..."+content;
		}else{
			content=simpleText+content;
		}
		// Posts to each linked weibo account whose setting index (0 or 1) is 0.
		boolean sinaisValid = ShareSDK.getPlatform(MenuActivity.this,SinaWeibo.NAME).isValid();
		int[] travelSetting=UserDefaults.getTravelSetting(this);
		if(sinaisValid&&travelSetting[0]==0){
			new ShareListener(MenuActivity.this,true,SinaWeibo.NAME,content,imagePath,shareUrl,showMessage,lat,lng).onClick(null);  
		}try{Thread.sleep(3000);}catch(Exception e){}
		boolean qqisValid = ShareSDK.getPlatform(MenuActivity.this,TencentWeibo.NAME).isValid();
		if(qqisValid&&travelSetting[1]==0){
			new ShareListener(MenuActivity.this,true,TencentWeibo.NAME,content,imagePath,shareUrl,showMessage,lat,lng).onClick(null);      
		}
	}
	
	/**
	 * Sends a note that arrived by broadcast, where lat and lng are strings and the keys are
	 * address, tag and time rather than the draft keys. The flow matches syncJob: one send, and on
	 * failure a point re-upload followed by one more send.
	 */
	public void sendNote(final Map<String,Object> note){ 
		// Read on the calling thread, so the note must carry an integer travelId.
		final int noteTravelId=(Integer)note.get("travelId");
		 new AsyncTask<Void, Void, Map<String,Object>>() {
				@Override
				protected Map<String,Object> doInBackground(Void... params) {
					Map<String,Object> resultMap=null;
					HttpUtils httpUtils=new HttpUtils();
					int draftId=(Integer)note.get("draftId");
					int type=(Integer) note.get("type");
					String imagePath=(String) note.get("imagePath");
					String image=null;
					if(type==1&&imagePath!=null){
						image=Commons.image2Base64(imagePath);
						image="data:image/jpeg;base64,"+image;
					}
					resultMap=null;
					// Uses the activity's userId and the note's own travel, not the current
					// travel.
					int travelId=DBUtils.hasTravelRoute(userId,noteTravelId);
					resultMap=httpUtils.sendNote((String)note.get("content"),(String)note.get("address"), 
							(String)note.get("tag"), (String)note.get("lng"), (String)note.get("lat"), image,userId,
							travelId,noteTravelId,(String)note.get("time"),(Integer)note.get("privateStatus"));
					if(resultMap!=null&&"success".equals((String)resultMap.get("status"))){
						DBUtils.deleteDraft(draftId);
						// On success the draft is deleted before the note is shared.
						shareNote((String)note.get("city"), (String)note.get("address"), (String)note.get("content"), (String)resultMap.get("weibo"), imagePath, Double.valueOf((String)note.get("lat")), Double.valueOf((String)note.get("lng")), true);
				    	return resultMap;
				    }else{
				       List<Map<String ,Object>> updatePointList=new ArrayList<Map<String, Object>>();
				       updatePointList=	DBUtils.findUpdateTravelPoint(noteTravelId, true);
				       if(updatePointList!=null&&updatePointList.size()>1){
				    	   String json=Commons.object2Json(updatePointList);
				    	   Map<String,Object> pointResult=null;
				    	   List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				    	   nvps.add(new BasicNameValuePair("travelId", String.valueOf(noteTravelId)));
					       nvps.add(new BasicNameValuePair("json", json));
				    	   pointResult=httpUtils.JSON2Map("http://www.travelapp.example/v1/travelPointSave",nvps);
				    	   if(pointResult!=null&&"success".equals((String)pointResult.get("status"))){
				    		   String updateTimeStr=(String)pointResult.get("updateTime");
				    		   boolean flag=DBUtils.updatePoint(noteTravelId, updateTimeStr);
				    		   if(updateTimeStr!=null){
				    			   DBUtils.updateRouteServerTime(noteTravelId, updateTimeStr);
				    		   }
				    		   if(flag){
				    			   resultMap=httpUtils.sendNote((String)note.get("content"),(String)note.get("address"), 
										(String)note.get("tag"), (String)note.get("lng"), (String)note.get("lat"), image,userId,
										travelId,noteTravelId,(String)note.get("time"),(Integer)note.get("privateStatus"));
					  	           if(resultMap!=null&&"success".equals((String)resultMap.get("status"))){
									DBUtils.deleteDraft(draftId);
									shareNote((String)note.get("city"), (String)note.get("address"), (String)note.get("content"), (String)resultMap.get("weibo"), imagePath, Double.valueOf((String)note.get("lat")), Double.valueOf((String)note.get("lng")), true);
									return resultMap;
							       }else{
									return null;
							       }
				    		   }else{
				    			   return null;
				    		   }
				    	   }else{
				    		   return null;
				    	   }
				       }else{
				    	   return null;
				       }
				    }
			   

				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@SuppressWarnings("deprecation")
				@Override
				protected void onPostExecute(Map<String,Object> result) {
					// A non-null result means the note was posted, so the stored current travel
					// and the menu are refreshed.
					if(result!=null){
						showTravelMenu();
					}else{
						   if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { 
							   // Both branches post id 0 with auto-cancel, so a new failure
							   // replaces the previous failure notice. Only the older-API branch
							   // attaches an intent that reopens this activity.
							   Notification notification = new Notification.Builder(getApplicationContext()).build();
							   notification.when=System.currentTimeMillis();
							   notification.flags=Notification.FLAG_AUTO_CANCEL;
							   notification.icon=R.drawable.ic_launcher;
							   notification.tickerText="悲催,发送失败了";
							   notification.setLatestEventInfo(MenuActivity.this, "标题", "消息内容", null);
							   NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							   manager.notify(0, notification);
						   }else{
							   Notification notification = new Notification();
							   notification.when=System.currentTimeMillis();
							   notification.flags=Notification.FLAG_AUTO_CANCEL;
							   notification.icon=R.drawable.ic_launcher;
							   notification.tickerText="悲催,发送失败了";
							   notification.setLatestEventInfo(MenuActivity.this,"悲催,发送失败了","请重新发送. ", PendingIntent.getActivity(getApplicationContext(), 0, getIntent(), 0));
							   NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							   manager.notify(0, notification);
						   }
					}
					super.onPostExecute(result);
				}
		 }.execute();
		
	}  
	/**
	 * Stores a note as a local draft under a new unique id, kept in the draftId field. When a
	 * source image path is given, the file is copied into the draft folder as the id plus ".jpg"
	 * and the draft gets type 1; otherwise it is type 0 with an empty image path.
	 */
	final void insertDraft(final int travelId,final int shareType,final String city,final String address,final String simpleText,final String path,final String category,final double lon,final double lat,final int sync){
		int type=0;
		String draftImage="";
		draftId=Commons.getUniqueId();
		if(!TextUtils.isEmpty(path)){
			type=1;
			draftImage=Constants.IMAGE_PATH+"/draft/"+draftId+".jpg";
			Commons.copyFile(path, draftImage);
		}
		DBUtils.insertDraft(draftId, userId, travelId, type, simpleText, draftImage, address, city, category, lat, lon, shareType, sync);
	}	
	int draftId;
	String imagePath;
	 /**
	  * Reports true only if some network has the type name "WIFI" and is connected. A missing
	  * ConnectivityManager or network list gives false.
	  */
	 public boolean isWiFiActive(Context inContext) {
	  Context context = inContext.getApplicationContext();
	  ConnectivityManager connectivity = (ConnectivityManager) context
	    .getSystemService(Context.CONNECTIVITY_SERVICE);
	  if (connectivity != null) {
	   NetworkInfo[] info = connectivity.getAllNetworkInfo();
	   if (info != null) {
	    for (int i = 0; i < info.length; i++) {
	     if (info[i].getTypeName().equals("WIFI")
	       && info[i].isConnected()) {
	      return true;
	     }
	    }
	   }
	  }
	  return false;
	 }
}
