/*
 * Builds share text for a travel record and posts it with an image to one of four social platforms
 * through ShareSDK. onCreate loads the image and, for a nonzero travelId, builds the text from the
 * stored travel row and its shortened url. The TextWatcher copies the edit box into text and shows
 * how many characters remain below 140, or how many are over it. Each platform tap first passes
 * checkText, then share() hands text, image and url to ShareListener. For the two Weibo platforms
 * an unauthorized account is authorized with showUser first, and sharing resumes in onComplete; a
 * completed share closes the activity.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.telmefen.android.R;
import com.telmefen.android.share.ShareListener;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.view.PhotoImageDialog2;

import java.util.HashMap;
import java.util.Map;

public class ShareActivity extends Activity implements View.OnClickListener,
		TextWatcher {
	private EditText editText;
	private ImageView imageView, imageQq, imageSina, imageWeixi,imageWeiMement;
	private TextView tNum;
	/**
	 * Copy of the edit box contents kept by onTextChanged; checkText tests it and share sends it.
	 */
	private String text;
	private String url;
	private String imagePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		editText = (EditText) findViewById(R.id.edit_share);
		imageView = (ImageView) findViewById(R.id.image_share);
		tNum = (TextView) findViewById(R.id.text_num);
		imageQq = (ImageView) findViewById(R.id.image_share_qq);
		imageSina = (ImageView) findViewById(R.id.image_share_sina);
		imageWeixi = (ImageView) findViewById(R.id.image_share_weixi);
		imageWeiMement = (ImageView) findViewById(R.id.image_share_weixi_mement);

		imageView.setOnClickListener(this);
		imageQq.setOnClickListener(this);
		imageSina.setOnClickListener(this);
		imageWeixi.setOnClickListener(this);
		imageWeiMement.setOnClickListener(this);
		int travelId = getIntent().getIntExtra("travelId", 0);
		String path = getIntent().getStringExtra("imagePath");
		imagePath = Commons.getImagePath(path);
		// An OutOfMemoryError from decoding a large image is caught, leaving the preview empty
		// instead of ending the activity.
		try {
			imageView.setImageDrawable(new BitmapDrawable(getResources(),
					BitmapFactory.decodeFile(imagePath)));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (travelId != 0) {
			Map<String, Object> map = DBUtils.findTravelById(travelId);
			if (map != null) {
				url = Commons.modifyShortUrl(map.get("shortUrl").toString());
				text = "我分享了我的<" + map.get("title") + ">,旅程一共"
						+ map.get("peopleNumber") + "个人去了"
						+ map.get("destinationSum") + "个景点，行驶了"
						+ map.get("daySum") + "天" + map.get("mileageSum")
						+ "km,还发了" + map.get("photoSum") + "张图片，共计花费"
						+ map.get("cost") + "元 详细： " + url;
			}
		}
		// The listener is added before setText so the counter and text are filled from the built
		// message.
		editText.addTextChangedListener(this);
		editText.setText(text);
		editText.setSelection(text.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.image_share_sina:// sina
			// checkText returns true to block sharing when the text is empty or longer than 140
			// characters.
			if (checkText())
				return;
			final Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);

			// If the account is not authorized, showUser starts authorization, and share runs from
			// onComplete; errors and cancels do nothing.
			if (!weibo.isValid()) {
				weibo.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {

					}

					@Override
					public void onComplete(Platform arg0, int arg1,
							HashMap<String, Object> arg2) {
						share(SinaWeibo.NAME);
					}

					@Override
					public void onCancel(Platform arg0, int arg1) {

					}
				});
				weibo.showUser(null);
			} else {
				share(SinaWeibo.NAME);
			}

			break;
		case R.id.image_share_qq:// qq
			if (checkText())
				return;
			final Platform qq = ShareSDK.getPlatform(this, TencentWeibo.NAME);
			if (!qq.isValid()) {
				qq.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
					}

					@Override
					public void onComplete(Platform arg0, int arg1,
							HashMap<String, Object> arg2) {
						share(TencentWeibo.NAME);
					}

					@Override
					public void onCancel(Platform arg0, int arg1) {
					}
				});
				qq.showUser(null);
			} else {
				share(TencentWeibo.NAME);
			}

			break;
		case R.id.image_share_weixi:// 微信好友
			if (checkText())
				return;
			share(Wechat.NAME);

			break;
		case R.id.image_share_weixi_mement:// 微信朋友圈
			if (checkText())
				return;
			share(WechatMoments.NAME);
			break;
		case R.id.image_share:
			if (!TextUtils.isEmpty(imagePath)) {
				PhotoImageDialog2 dialog = new PhotoImageDialog2(this,
						imagePath, 0);
				dialog.show();
			}
			break;
		}
	}

	private void share(String shareType) {
		// The listener gets this activity, true, the platform name, text, image path, url and a
		// callback, and onClick(null) starts the share at once.
		new ShareListener(this, true, shareType, text, imagePath, url,
				new PlatformActionListener() {

					@Override
					public void onComplete(Platform arg0, int arg1,
							HashMap<String, Object> arg2) {
						// The activity closes only when the platform reports completion; errors
						// and cancels leave it open.
						finish();
					}

					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
					}

					@Override
					public void onCancel(Platform arg0, int arg1) {

					}
				}).onClick(null);
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the whole box, not just the changed range: 130 characters shows "10" in black, and
		// 150 shows "10" in red.
		String mText = editText.getText().toString();
		int len = mText.length();
		if (len <= 140) {
			len = 140 - len;
			tNum.setTextColor(android.graphics.Color.BLACK);
		} else {
			len = len - 140;
			tNum.setTextColor(android.graphics.Color.RED);
		}
		tNum.setText(String.valueOf(len));
		text = mText;
	}

	private boolean checkText() {
		// Example: an empty box or 141 characters blocks sharing, while exactly 140 is allowed.
		if (TextUtils.isEmpty(text) || text.length() > 140) {
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops view and string references after destruction so the finished activity keeps none
		// of them.
		if (editText != null) {
			editText.destroyDrawingCache();
		}
		editText = null;
		text = null;
		imagePath = null;
		url = null;
		imageView = null;
		imageQq = null;
		imageSina = null;
		imageWeixi = null;
		imageWeiMement = null;
		tNum = null;
		System.gc();
	}

}
