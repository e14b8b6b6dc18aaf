/*
 * Runs the screen for composing a short note with an optional camera photo, a location, a tag, a
 * privacy flag and two share toggles. onCreate reads the launch extras, can start the camera at
 * once, wires every button to onClick, asks for login when no user is stored, and then either
 * restores a draft or shows the given address. onResume registers LocationUpdateReceiver and
 * starts the location service; the receiver copies the service's static coordinates into lat and
 * lng and starts a nearby place search, whose callback fills address. checkSendButton recomputes
 * the character counter and the send button from lat, lng, the text and imagePath whenever any of
 * them changes. Sending either stores a draft when the network rules forbid it, or broadcasts the
 * note as a map to two in-app actions and closes the screen.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.Query;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.utils.BitmapUtils;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.LocationService;
import com.telmefen.android.utils.UserDefaults;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.LoginView;
import com.telmefen.android.view.LoginView.LoginViewListener;
import com.telmefen.android.view.MenuButton;
import com.telmefen.android.view.MenuButton.OnViewClickListener;
import com.telmefen.android.view.PhotoImageDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A single onClick serves every button, including the tag buttons. The TextWatcher methods refresh
 * the counter, and OnPoiSearchListener receives the nearby-place results.
 */
public class CreateNoteActivity extends Activity implements OnClickListener,TextWatcher,OnPoiSearchListener {
	
	private EditText mContent;
	private ImageView imageView;
	private ImageView btnQQ;
	private ImageView btnSina;
	private InputMethodManager imm;
	/**
	 * Holds up to 15 tag ImageButtons collected from the rows of tag_view in onCreate. Slot i
	 * pairs with the drawable named "tag" + (i + 1), and slots left unfilled stay null.
	 */
	private View[] tags = null;
	/**
	 * heightDiff is the pixel gap between the root view height and the visible window frame,
	 * refreshed on each layout pass; a gap above 100 is read as the keyboard showing. draftId 0
	 * means no draft exists yet. privateStatus is 1 while the private button is selected and 0
	 * otherwise.
	 */
	private int heightDiff,travelId,userId,draftId,privateStatus;
	private Button btnAddress,btnSend,btnTag;
	private MenuButton menuButton;
	/**
	 * A value of zero or below counts as "no location": send stays disabled and a send click
	 * returns early.
	 */
	private double lat,lng;
	/**
	 * imagePath is the file the camera writes to; null or empty means the note has no photo. time
	 * holds the draft's creation time and is sent as "" when null.
	 */
	private String imagePath,address,city,tag,detail,poiId,time;
	private TextView tNum;
	private LocationUpdateReceiver locationUpdateReceiver;
	/**
	 * sending blocks a second submit in addNote. showTag records a request for the tag panel so
	 * the layout listener shows it once the keyboard is gone. selectedAddress makes the next
	 * onResume skip the location refresh after returning from the camera or the picker.
	 */
	private boolean sending,showTag,selectedAddress;
	private Bitmap bitmap;
	private View tView,bgView;
	private LoginView loginView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_note);
		ShareSDK.initSDK(this);
		draftId = getIntent().getIntExtra("draftId", 0);
		travelId = getIntent().getIntExtra("travelId", 0);
		city = getIntent().getStringExtra("city");
		imagePath = getIntent().getStringExtra("imagePath");
		address = getIntent().getStringExtra("address");
		// After recreation the saved path overrides the launch extra, so a photo captured before
		// the activity was rebuilt is still found.
		if(savedInstanceState != null){
			imagePath = savedInstanceState.getString("imagePath");
		}else{
			// The "take" extra opens the camera at once under request code 7; onActivityResult
			// closes the screen when that capture is not confirmed.
			boolean take = getIntent().getBooleanExtra("take", false);
			if(take && TextUtils.isEmpty(imagePath)){
				// A UUID with its dashes stripped gives a 32-character unique file name under the
				// pic folder.
				imagePath = Constants.IMAGE_PATH + "/pic/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(imagePath)));
				startActivityForResult(i, 7);
			}
		}
		mContent = (EditText) findViewById(R.id.travel_name); 
		imageView = (ImageView) findViewById(R.id.take_photo); 
		btnAddress = (Button)findViewById(R.id.address);      
		btnSend = (Button)findViewById(R.id.btn_send);      
		btnSend.setOnClickListener(this);
		tNum = (TextView)findViewById(R.id.text_num);
		btnTag = (Button) findViewById(R.id.btn_select_tag);
		findViewById(R.id.take_photo).setOnClickListener(this);
		findViewById(R.id.btn_tag).setOnClickListener(this);   
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		findViewById(R.id.btn_private).setOnClickListener(this);  
		
		bgView = findViewById(R.id.frame);
		bgView.setOnClickListener( this);   
		btnQQ = (ImageView) findViewById(R.id.btn_share_qq);  
		btnSina = (ImageView) findViewById(R.id.btn_share_sina);    
		// btnQQ and btnSina must already be assigned at this point, because updateKeep sets their
		// icons.
		updateKeep();
		btnSina.setOnClickListener(this);
		btnQQ.setOnClickListener(this);
		// With true, a tap on the address label opens the location picker through
		// forwardAddressList.
		addressButton(true);		
		// A stored user id of 0 means nobody is logged in. The login view's callback broadcasts
		// the login action and dismisses itself.
		userId = UserDefaults.getUser(this);
		if(userId == 0){
			if(loginView == null){
				loginView = new LoginView(new LoginViewListener() {
					
					@Override
					public void callback(LoginView view) {
						CreateNoteActivity.this.sendBroadcast(new Intent("Intent.LOGIN_LIKE_ACTION"), null);
						view.dismiss();
					}
				});
			}
			loginView.show(this);
		}
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		final View activityRootView = findViewById(R.id.base);
		// tView is assigned further down in onCreate, before any layout pass can call this
		// listener.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						activityRootView.getWindowVisibleDisplayFrame(r);
						// Example: a root view 1920 px tall with a visible frame of 1100 px gives
						// 820, which is above 100, so the keyboard is treated as open, the tag
						// panel is hidden and showTag is cleared.
						heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
						// a large height difference means the soft keyboard is showing
						if (heightDiff > 100) {
							tView.setVisibility(View.GONE);
							showTag = false;
						} else {
							if(showTag){
								tView.setVisibility(View.VISIBLE);
							}else{
								tView.setVisibility(View.GONE);
							}
						}
					}
				});
		tView = findViewById(R.id.tag_view);
		int count = ((LinearLayout)tView).getChildCount();
		// The layout must not hold more than 15 tag ImageButtons. Slots past the last button found
		// stay null, and the tag loop in onClick skips them.
		tags = new View[15];
		int pos = 0;
		for (int i = 0; i < count; i++) {
			View v = ((LinearLayout)tView).getChildAt(i);
			// Only ImageButtons that sit directly inside a LinearLayout row are collected, in row
			// order then column order, and that order decides each button's "tagN" drawable.
			if(v instanceof LinearLayout){
				int k = ((LinearLayout)v).getChildCount();
				for (int j = 0; j < k; j++) {
					View b = ((LinearLayout)v).getChildAt(j);
					if(b instanceof ImageButton){
						tags[pos] = b;
						b.setOnClickListener(this);
						pos ++;
					}
				}
			}
		}
		
		// The watcher is added only after every view used by checkSendButton has been looked up.
		mContent.addTextChangedListener(this);
		// A non-zero draftId restores that draft from the database; otherwise only the address
		// passed in is shown.
		if(draftId != 0){
			loadDraft(draftId);
		}else{
			showAddress();
		}
	}
	
	/**
	 * Holds the time of the last picker launch; forwardAddressList ignores taps that come within
	 * 1000 ms of it.
	 */
	long lastClick;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_send){
			// A logged-out user gets the login view here, but nothing is sent, because addNote
			// repeats the check and stops.
			userId = UserDefaults.getUser(this);
			if(userId == 0){
				if(loginView == null){
					loginView = new LoginView(new LoginViewListener() {
						
						@Override
						public void callback(LoginView view) {
							CreateNoteActivity.this.sendBroadcast(new Intent("Intent.LOGIN_LIKE_ACTION"), null);
							view.dismiss();
						}
					});
				}
				loginView.show(this);
			}
			// Without a location, the send click does nothing.
			if(lat <= 0 || lng <= 0){
				return;
			}
			String content = mContent.getText().toString().trim();
			content = Commons.filterEmoji(content);
			// A note goes out when the emoji-filtered text has 1 to 140 characters, or when a
			// photo path is set. For example, 150 characters with no photo sends nothing.
			if	((!TextUtils.isEmpty(content) && content.length() <= 140) ||
					(!TextUtils.isEmpty(imagePath) && imagePath.trim().length() > 0)){
				addNote(content);
			}
		}else if(id == R.id.take_photo || id == R.id.frame){
			// With an existing photo, a preview dialog opens. Its button deletes the file, clears
			// imagePath and the bitmap, restores the empty-photo background and re-checks the send
			// button.
			if(!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()){
				final PhotoImageDialog dialog = new PhotoImageDialog(this,imagePath);
				dialog.setListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						v.setVisibility(View.GONE);
						imageView.setVisibility(View.GONE);
						((View)imageView.getParent()).setBackgroundResource(R.drawable.btn_no_photo);
						if(!TextUtils.isEmpty(imagePath)){
							File destFile = new File(imagePath);
							if(destFile != null && destFile.exists()){
								destFile.delete();
							}
							imagePath = null;
							if(bitmap != null){
								System.gc();
							}
							bitmap = null;
						} 
						checkSendButton();
						
					}
				});
				dialog.show();
			}else{
				// Set before opening the camera, so that the onResume which follows the capture
				// does not restart location lookup.
				selectedAddress = true; 
				imagePath = Constants.IMAGE_PATH + "/pic/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(imagePath)));
				// The CODE_PHOTO result is handled by loadImage() in onActivityResult.
				startActivityForResult(i, Constants.CODE_PHOTO);
			}
		}else if(id == R.id.btn_tag){
			// If the keyboard is open, toggling soft input hides it, and the layout listener then
			// shows the panel because showTag is true. Otherwise the panel is shown right away.
			showTag = true;
			if(heightDiff > 100){
				imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
			}else{
				tView.setVisibility(View.VISIBLE);
			}
		}else if(id == R.id.btn_cancel){
			// With no text and no visible photo, an existing draft is removed together with its
			// copied image, and the sync message is hidden. Otherwise the MenuButton opens, and
			// its OnDeleteClick callback stores the note as a draft with status 2.
			String text = mContent.getText().toString().trim();
			if(text.trim().length() <= 0  && imageView.getVisibility() != View.VISIBLE){
				if(draftId > 0){
					if(text.trim().length() <= 0 && imageView.getVisibility() != View.VISIBLE){
						DBUtils.deleteDraftById(draftId);
						Commons.deleteFile(Constants.IMAGE_PATH + "/draft/" + draftId + ".jpg");
						sendBroadcast(new Intent("Intent.ACTION_HIDE_SYNC_MESSAGE"), null);
					}else{
						insertDraft(2,imagePath);
					}
				}
				finish();
				return;
			}else{
				if(menuButton == null){
					menuButton = new MenuButton(this, 2);  
					menuButton.setClickListener(new OnViewClickListener() {
						
						@Override
						public void OnEditClick() {
						}
						
						@Override
						public void OnDeleteClick() {
							insertDraft(2,imagePath);
						}
					});
				}
				menuButton.show(this);
			}
		}else if(id == R.id.btn_private){
			// The selection state is toggled first; privateStatus and the background then follow
			// the new state.
			v.setSelected(!v.isSelected());
			privateStatus = v.isSelected() ? 1 : 0;
			if(v.isSelected()){
				v.setBackgroundResource(R.drawable.btn_public);
			}else{
				v.setBackgroundResource(R.drawable.btn_private);
			}
		} else if (id == R.id.btn_share_qq) {
			// For an authorized Tencent Weibo account, the share flag at index 1 of the travel
			// settings is flipped: 0 is stored as 1 and the icon turns off, anything else is
			// stored as 0. Otherwise authorization runs; on completion the flag is stored as 0 and
			// the icon update is posted to the UI thread.
			Platform platQQ = ShareSDK.getPlatform(this,TencentWeibo.NAME);
			if(platQQ.isValid()){
				boolean flag = UserDefaults.getTravelSetting(this)[1] == 0;
				UserDefaults.keepShareQQ(this, flag ? 1:0);
				btnQQ.setImageDrawable(flag ? getResources().getDrawable(R.drawable.logo_tencentweibo2_off) : 
				getResources().getDrawable(R.drawable.logo_tencentweibo2));
			}else{
				platQQ.setPlatformActionListener(new PlatformActionListener() {
					
					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
					}
					
					@Override
					public void onComplete(Platform arg0, int arg1,HashMap<String, Object> res) {
						UserDefaults.keepShareQQ(CreateNoteActivity.this, 0);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								btnQQ.setImageDrawable(getResources().getDrawable(R.drawable.logo_tencentweibo2));
								
							}
						});
						
					}
					
					@Override
					public void onCancel(Platform arg0, int arg1) {
					}
				});
				platQQ.showUser(null);
			}
			
		}else if(id == R.id.btn_share_sina){
			// Same flow as the QQ branch, for Sina Weibo, using index 0 of the travel settings.
			Platform platSina = ShareSDK.getPlatform(this,SinaWeibo.NAME);
			if(platSina.isValid()){
				boolean flag = UserDefaults.getTravelSetting(this)[0] == 0;
				UserDefaults.keepShareSina(this, flag ? 1:0);
				btnSina.setImageDrawable(flag ? getResources().getDrawable(R.drawable.logo_sinaweibo2_off) : 
				getResources().getDrawable(R.drawable.logo_sinaweibo2));
			}else{
				platSina.setPlatformActionListener(new PlatformActionListener() {
					
					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
					}
					
					@Override
					public void onComplete(Platform arg0, int arg1,HashMap<String, Object> res) {
						UserDefaults.keepShareSina(CreateNoteActivity.this, 0);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								btnSina.setImageDrawable(getResources().getDrawable(R.drawable.logo_sinaweibo2));
								
							}
						});
					}
					
					@Override
					public void onCancel(Platform arg0, int arg1) {
					}
				});
				platSina.showUser(null);
			}
		}else{
			  // Any other click is a tag button. Tapping the tag already shown on btnTag clears
			  // it. Tapping another one selects it and shows its drawable; for example, the third
			  // button (i = 2) loads "tag3". Every other non-null tag button is deselected.
			  Utils utils = new Utils(); 
			  for (int i = 0; i < tags.length; i ++) {
				  View temp = tags[i];
				  if(temp == v){
					String selectedTag = ((ImageButton)v).getTag().toString();
					if(selectedTag.equals(btnTag.getText())){
						v.setSelected(false);
						btnTag.setCompoundDrawables(null, null, null, null);
						btnTag.setText("");
						tag = "";
						} else{
						tag = selectedTag;
						v.setSelected(true);
						Drawable drawable = getResources().getDrawable(utils.getResId(this, "tag" + (i + 1)));
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						btnTag.setCompoundDrawables(drawable, null, null, null);
						btnTag.setText(tag);
						}
				   }else{
					 if(temp != null){
						temp.setSelected(false);
						} 
				    } 
			  }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// If the camera opened by onCreate (code 7) returns without a photo, the screen
			// closes.
			if(resultCode != RESULT_OK && requestCode == 7){
				finish();
			}else if(resultCode == RESULT_OK){
				// A picked place is applied only when it comes with a city. The coordinates are
				// replaced only when the returned latitude is non-zero, and the address only when
				// it is non-empty.
				if(requestCode == Constants.CODE_LOCATION){
					city = data.getStringExtra("city");
					if(!TextUtils.isEmpty(city)){
						double poiLng = data.getDoubleExtra("lng",0);
						double poiLat = data.getDoubleExtra("lat",0);
						if(poiLat != 0){
							lat = poiLat;
							lng = poiLng;
						}
						String poiAddress = data.getStringExtra("address");
						if(!TextUtils.isEmpty(poiAddress)){
							address = poiAddress;
							btnAddress.setVisibility(View.VISIBLE);
							btnAddress.setText(address);
						}
					}
				}else if(requestCode == Constants.CODE_PHOTO || requestCode == 7){
					loadImage();
				}
			}
		}catch (final Exception e) {
			e.printStackTrace();
			MobclickAgent.reportError(this, e.fillInStackTrace());
		}
	}
	
	/**
	 * Decodes the captured photo through BitmapUtils with 640 and 800 as the size bounds. For an
	 * unrotated photo, the decoded bitmap is saved back over the same file; otherwise the bitmap
	 * and the path go to rotateImage with the degrees read from the file. Send is enabled once a
	 * bitmap exists and a location is known.
	 */
	private void loadImage(){
		BitmapUtils bitmapUtils = new BitmapUtils();
		if(!TextUtils.isEmpty(imagePath)){
			int degrees = Commons.getOrientationDescription(imagePath);
			if(bitmap != null){
				System.gc();
			}
			bitmap = null;
			if(degrees == 0){
				bitmap = bitmapUtils.getWriteWeiboPictureThumblr(imagePath, 640, 800);
				if(bitmap != null){
					bitmapUtils.saveFile(bitmap, imagePath);
				}
			}else{
				bitmap = bitmapUtils.getWriteWeiboPictureThumblr(imagePath, 640, 800);
				bitmap = bitmapUtils.rotateImage(bitmap, degrees, imagePath);
			}
			if(bitmap != null){
				imageView.setImageDrawable(new BitmapDrawable(bitmap));
				imageView.setVisibility(View.VISIBLE);
				if(lat > 0 && lng > 0){
					btnSend.setEnabled(true);
				}
			}
		}
	}
	
	private void addNote(String content){
		// sending is never reset, so after the first submit any later call returns at once.
		if(sending){
			return;
		}
		 userId = UserDefaults.getUser(this);
		 if(userId <= 0){
			 if(loginView == null){
					loginView = new LoginView(new LoginViewListener() {
						
						@Override
						public void callback(LoginView view) {
							CreateNoteActivity.this.sendBroadcast(new Intent("Intent.LOGIN_LIKE_ACTION"), null);
							view.dismiss();
						}
					});
				}
				loginView.show(this);
		 }else{
			 Utils utils = new Utils();
			 ConnectivityManager connectMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
			 NetworkInfo info = connectMgr.getActiveNetworkInfo();
			 // The travel settings hold the Sina flag at [0] and the QQ flag at [1]. A 0 at [2]
			 // allows sending only over Wi-Fi, and [3] is passed along as locationKeepEnabled.
			 int[] config = UserDefaults.getTravelSetting(this); 
			 // With no active network, the note is kept as a draft with status 3, a notification
			 // explains why, and the screen closes.
			 if(info == null){
				insertDraft(3,imagePath);
				utils.showNotification(getApplicationContext(), R.string.send_no_network, true);
				finish();
			}else{
				if(config[2] == 0 && info.getType() != ConnectivityManager.TYPE_WIFI){
					insertDraft(3,imagePath);
					utils.showNotification(getApplicationContext(), R.string.send_wifi, true);
					finish(); 
				}else{
					sending = true;
					utils.showNotification(getApplicationContext(), R.string.send_backgrourd, false);
					// Coordinates are sent as strings and empty fields as "". type becomes 1 only
					// when the photo file really exists on disk.
					Map<String, Object> note = new HashMap<String, Object>();
					note.put("draftId", draftId);
					note.put("userId", userId);
					note.put("travelId", travelId);
					note.put("address", TextUtils.isEmpty(address) ? "" : address);
					note.put("lat", String.valueOf(lat));
					note.put("lng", String.valueOf(lng));
					note.put("content", content);
					note.put("privateStatus", privateStatus);
					note.put("city", TextUtils.isEmpty(city) ? "" : city);
					note.put("tag", TextUtils.isEmpty(tag) ? "" : tag);
					note.put("locationKeepEnabled", String.valueOf(config[3]));
					note.put("time", time == null ? "" : time);
					note.put("imagePath", imagePath == null ? "" : imagePath);
					int type = 0;
					if(!TextUtils.isEmpty(imagePath)){
						File file = new File(imagePath);
						if(file != null && file.exists()){
							type = 1;
						}
					}
					
					note.put("type", type);
					// The map is wrapped in an ArrayList so it fits in one extra. setPackage
					// limits both broadcasts to this app's own receivers.
					ArrayList<Map<String, Object>> syncData = new ArrayList<Map<String, Object>>();
					syncData.add(note);
					Intent mapIntent = new Intent("Intent.SEND_NOTE_MAP_ACTION");
					mapIntent.setPackage(getPackageName());
					mapIntent.putExtra("note", syncData);
					sendBroadcast(mapIntent, null);
					Intent noteIntent = new Intent("Intent.SEND_NOTE_ACTION");
					noteIntent.setPackage(getPackageName());
					noteIntent.putExtra("note", syncData);
					sendBroadcast(noteIntent, null);
					// When a draft was being edited, its id goes back to the caller as the
					// activity result.
					if(draftId > 0){
						Intent draftIntent = new Intent();
						draftIntent.putExtra("draftId", draftId);
						setResult(RESULT_OK, draftIntent);
					}
					finish();
				}
			}
		}
	}
	
	/**
	 * Sets the share icons only for platforms that are already authorized; a stored 0 shows the
	 * "on" icon.
	 */
	private void updateKeep(){
		Platform platQQ = ShareSDK.getPlatform(this, TencentWeibo.NAME);
		Platform platSina = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		int[] config = UserDefaults.getTravelSetting(this); 
			if(platSina.isValid()){
				boolean flag = config[0] == 0;
				btnSina.setImageDrawable(flag ? getResources().getDrawable(R.drawable.logo_sinaweibo2) : 
				getResources().getDrawable(R.drawable.logo_sinaweibo2_off));
			}
			if(platQQ.isValid()){
				boolean flag = config[1] == 0;
				btnQQ.setImageDrawable(flag ? getResources().getDrawable(R.drawable.logo_tencentweibo2) : 
				getResources().getDrawable(R.drawable.logo_tencentweibo2_off));
			}
	}
	
	/**
	 * Gives the draft a fresh id when it has none. When a photo path is given, the photo is copied
	 * once to draft/<id>.jpg and type is set to 1. Callers pass status 2 when saving from cancel
	 * and 3 when the network rules block sending.
	 */
	private void insertDraft(int status,String path){
		if(draftId <= 0){
			draftId = Commons.getUniqueId();
		}
		int type = 0;
		String draftImage = "";
		if(!TextUtils.isEmpty(path)){
			type = 1;
			draftImage = Constants.IMAGE_PATH + "/draft/" + draftId + ".jpg";
			if(!new File(draftImage).exists()){
				Commons.copyFile(path, draftImage);
			}
		}
		DBUtils.insertDraft(draftId, userId, travelId, type,
				mContent.getText().toString().trim(), draftImage, address, city, tag,lat,lng,status,privateStatus);
	}
	
	/**
	 * Shows a draft photo. An empty path shows the empty-photo background. Local files are decoded
	 * on a background thread with 100 and 100 as the size arguments, and paths containing "http"
	 * produce no bitmap, which leaves the view unchanged.
	 */
	private void loadImage(final String path){
		if(TextUtils.isEmpty(path)){
			imageView.setVisibility(View.GONE);
			bgView.setBackgroundResource(R.drawable.btn_no_photo);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>(){ 
			@Override
			protected Bitmap doInBackground(Void... arg0) {
				if(path.indexOf("http") < 0){
					bitmap = null;
					try {
						File file = new File(path);
						if(file != null && file.exists()){
							bitmap =new BitmapUtils().getImage(path,100,100);
						}
					} catch (Exception e) {
						bitmap = null;
					} 
					return bitmap;
				}
				return null;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				if(result != null){
					imageView.setImageDrawable(new BitmapDrawable(result));
					imageView.setVisibility(View.VISIBLE);
					((View)imageView.getParent()).setBackgroundResource(R.drawable.photo_mark1);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Formats coordinates to four decimals; for example, 39.90923 becomes "39.9092".
	 */
	DecimalFormat df = new DecimalFormat("0.0000");
	
	/**
	 * Copies the stored draft's fields into the activity state, then rebuilds the text, address,
	 * photo, privacy state, send button and tag selection from them.
	 */
	private void loadDraft(int id){
		Map<String, Object> map = DBUtils.findDraftById(id);
		if(map != null){
			address = (String)map.get("address");
			lat = (Double)map.get("lat");
			lng = (Double)map.get("lng");
			travelId = (Integer)map.get("travelId");
			imagePath = (String)map.get("photo");
			time = (String)map.get("createTime");
			tag = (String)map.get("tag");
			privateStatus = (Integer)map.get("privateStatus");
			String content = (String)map.get("content");
			showView(content);
			// A draft that has coordinates but no address shows the coordinates as "lat,lng" and
			// keeps address empty.
			if(TextUtils.isEmpty(address) && lat > 0){
				btnAddress.setVisibility(View.VISIBLE);
				btnAddress.setText(df.format(lat) + "," + df.format(lng));
				address = "";
			}else{
				showAddress();
			}
			if(!TextUtils.isEmpty(imagePath)){
				loadImage(imagePath);
			}
			Button privateButton = (Button) findViewById(R.id.btn_private);
			if(privateStatus == 1){
				privateButton.setSelected(true);
			}else{
				privateButton.setSelected(false);
			}
			// Send is enabled when there is a location plus either text or a photo path;
			// checkSendButton then applies the 140-character rule on top.
			if(lat > 0 && lng > 0 && content.trim().length() > 0){
				btnSend.setEnabled(true);
			}else if(lat > 0 && lng > 0 && imagePath != null && imagePath.trim().length() > 0){
				btnSend.setEnabled(true);
			}else{
				btnSend.setEnabled(false);
			}
			checkSendButton();
			// k counts the tag buttons from 1 so that the matching button gets its own "tagN"
			// drawable.
			if(tag != null && !tag.trim().equals("")){
				 int k = 1;
				 for (View tagView : tags) {
					 if(tag.equals((String)tagView.getTag())){
						 tagView.setSelected(true);
						 Drawable drawable = getResources().getDrawable(new Utils().getResId(this, "tag" + k));
						 drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						 btnTag.setCompoundDrawables(drawable, null, null, null);
						 btnTag.setText(tag);
						 break;
					 }
					 k ++;
				}
			 }
			}
	}

	/**
	 * The cursor is placed after the restored text so that typing continues at the end.
	 */
	private void showView(String content){
		if(draftId != 0){
			mContent.setText(content);
			mContent.setSelection(content.length());
		}
	}
	
	private void showAddress() {
		if(!TextUtils.isEmpty(address)){
			btnAddress.setVisibility(View.VISIBLE);
			btnAddress.setText(address);
		}
		checkSendButton();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
		bitmap = null;
		if(mContent != null){
			mContent.destroyDrawingCache();
		}
		mContent = null;
		imageView = null;
		btnQQ =null;
		btnSina =null;
		imm = null;
		tView = null;
		bgView = null;
		tNum = null;
		loginView = null;
		menuButton = null;
		btnAddress = null;
		btnSend = null;
		btnTag = null;
		tags = null;
		locationUpdateReceiver =null;
		System.gc();
	}
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		checkSendButton();
	}
	
	/**
	 * Example: 30 filtered characters show 110 in black, and send turns on only if an address is
	 * set. 0 characters show 140 and turn send off. 150 characters show 10 in red and turn send
	 * off. The final check turns send back on whenever there are 1 to 140 characters or a photo
	 * path, provided lat and lng are positive.
	 */
	private void checkSendButton(){
		if(lat <= 0 || lng <= 0){
			btnSend.setEnabled(false);
			return;
		}
		String mText = mContent.getText().toString().trim();
		mText = Commons.filterEmoji(mText);
		int len = mText.length();
		if(len <= 140){
			len = 140 - len;
			tNum.setTextColor(Color.BLACK);
			if(len >= 140){
				if(btnSend.isEnabled()){
					btnSend.setEnabled(false);
				}
			}else{
				if(!btnSend.isEnabled() && lat > 0 && !TextUtils.isEmpty(address)){
					btnSend.setEnabled(true);
				}
			}
		}else{  
			len = len - 140;
			tNum.setTextColor(Color.RED);
			if(btnSend.isEnabled()){
				btnSend.setEnabled(false);
			}
		}
		tNum.setText(String.valueOf(len));
		if((mText.length() > 0 && mText.length() <= 140) || (imagePath != null && imagePath.trim().length() > 0)){
			if(lat > 0 && lng > 0){
				btnSend.setEnabled(true);
			}
		}
	}
	
	/**
	 * Searches, by the listed categories and the current city, for places within 1000 m of lat and
	 * lng, asking for a single result on page 1. The answer arrives in onPoiSearched.
	 */
	protected void doSearchQuery() {
		Query query = new Query("", "地名地址信息|风景名胜|交通设施服务|" + 
		"公共设施|道路附属设施|住宿服务|商务住宅|政府机构及社会团体|金融保险服务|" + 
		"科教文化服务|医疗保健服务|体育休闲服务|生活服务|购物服务|餐饮服务|汽车服务|汽车维修", city);// 第一个参数表示查询关键字，第二个参数表示查询分类，第三个参数表示查询城市区域
		query.setPageSize(1);// 设置每页返回多少条数据
		query.setLimitDiscount(false);
		query.setLimitGroupbuy(false);
		PoiSearch poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		query.setPageNum(1);// 设置查询第一页
		poiSearch.setBound(new SearchBound(new LatLonPoint(lat, lng), 1000, true));// 设置周边搜索的中心点以及区域
		poiSearch.searchPOIAsyn();// 异步搜索
	}
	@Override
	public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {
	}

	@Override
	public void onPoiSearched(PoiResult poiResult, int resultCode) {
		if(resultCode == 0 && poiResult != null){ 
			List<PoiItem> list = poiResult.getPois(); 
			if(list != null && list.size() > 0){
				PoiItem poi = list.get(0);
				if(poi == null){
					btnAddress.setText(df.format(lat) + "," + df.format(lng));
					address = "";
					checkSendButton();
				}else{
					address = poi.getTitle();
					detail = poi.getSnippet();
					poiId = poi.getPoiId();
					showAddress();
					String cityCode = poi.getCityCode();
					if(TextUtils.isEmpty(city) && !TextUtils.isEmpty(cityCode)){
						city = getResources().getString(new Utils().getStringId(this,"city_" + cityCode));
					}
					checkSendButton();
				}
			}else{
				btnAddress.setText(df.format(lat) + "," + df.format(lng));
				address = "";
				checkSendButton();
			}
		}else{
			btnAddress.setText(df.format(lat) + "," + df.format(lng));
			address = "";
			checkSendButton();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imagePath", imagePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null){
			imagePath = savedInstanceState.getString("imagePath");
			loadImage();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if(selectedAddress){
		selectedAddress = false;
		return;
		}
		if(LocationService.isProviderEnabled(this)){
			IntentFilter filter = new IntentFilter();
			filter.addAction("Intent.POST_NOTE_LOCATION_UPDATE");
			locationUpdateReceiver = new LocationUpdateReceiver();
			registerReceiver(locationUpdateReceiver, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null); 
			Intent intent = new Intent("com.telmefen.service.locationService");
			Bundle bundle = new Bundle();
			bundle.putInt("category", Constants.LOCATION_SERVICE_START);
			intent.putExtras(bundle);
			intent.setPackage(getPackageName());
			startService(intent);
		}else {
			btnAddress.setText(R.string.location_error);
			address = "";
			lat = 0;
			lng = 0;
		}
	}
	
	@Override
	public void onPause() {
		// Exceptions from unregistering are ignored, since the receiver may already have
		// unregistered itself in onReceive.
		super.onPause();
		MobclickAgent.onPause(this);
		try {
			if(locationUpdateReceiver != null){
				unregisterReceiver(locationUpdateReceiver);
			}
		} catch (Exception e) {
		}
		LocationService.closeAlertDialog();
	}
	
	/**
	 * With true, a tap opens the place picker. With false, the location is cleared and a tap
	 * restarts the location request in the same way as onResume.
	 */
	public void addressButton(boolean openPicker){
		if(openPicker){
			btnAddress.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					forwardAddressList();
				}
			});
		}else {
			lat = 0;
			lng = 0;
			address = "";
			btnAddress.setText(R.string.location_error);
			btnAddress.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btnAddress.setText(R.string.location_loading);
					address = "";
					IntentFilter filter = new IntentFilter();
					filter.addAction("Intent.POST_NOTE_LOCATION_UPDATE");
					locationUpdateReceiver = new LocationUpdateReceiver();
					registerReceiver(locationUpdateReceiver, filter, Constants.INTERNAL_BROADCAST_PERMISSION, null); 
					Intent intent = new Intent("com.telmefen.service.locationService");
					Bundle bundle = new Bundle();
					bundle.putInt("category", Constants.LOCATION_SERVICE_START);
					intent.putExtras(bundle);
					intent.setPackage(getPackageName());
					startService(intent);
				}
			});
		}
	}
	
	/**
	 * Ignores repeated taps: a tap at t and another at t + 600 ms open the picker only once.
	 * selectedAddress stops the following onResume from overwriting the chosen place.
	 */
	public void forwardAddressList() {
		if(System.currentTimeMillis() - lastClick > 1000){
			lastClick = System.currentTimeMillis();
			selectedAddress = true;
			Intent intent = new Intent(this, LocationActivity.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lng", lng);
			intent.putExtra("address", address);
			intent.putExtra("city", city);
			intent.putExtra("detail", detail);
			intent.putExtra("poiId", poiId);
			startActivityForResult(intent, Constants.CODE_LOCATION);
			overridePendingTransition(R.anim.zoom_in, 0);
		}
	}
	
	/**
	 * Handles one location fix per registration. It copies the service's static coordinates and
	 * city, searches nearby places when both coordinates are positive, and otherwise shows the raw
	 * coordinates if no address is set. It then unregisters itself and sends the stop command to
	 * the location service.
	 */
	class LocationUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
				if(action.equals("Intent.POST_NOTE_LOCATION_UPDATE")){
					lat = LocationService.currentLatitude;
					lng = LocationService.currentLongitude;
					city = LocationService.currentCity;
					if(lat > 0 && lng > 0){
						doSearchQuery();
					}else {
						if(TextUtils.isEmpty(address) && lat != 0){
							btnAddress.setText(df.format(lat) + "," + df.format(lng));
							address = "";
							btnSend.setEnabled(true);
						}
						checkSendButton();
					}
					try {
						if(locationUpdateReceiver != null){
							unregisterReceiver(locationUpdateReceiver);
						}
					} catch (Exception e) {
					}
					Intent intent1 = new Intent("com.telmefen.service.locationService");
					Bundle bundle = new Bundle();
					bundle.putInt("category", Constants.LOCATION_SERVICE_STOP);
					intent1.putExtras(bundle);
					intent1.setPackage(getPackageName());
					startService(intent1);
				}
		}
	}
}
