/*
 * Builds an in-code share editor from the reqData map: a title bar with back and send buttons, a
 * text box with a live 140-character counter, and an optional image preview taken from a local
 * file or downloaded first. setShareData must come before onCreate, or the page finishes at once.
 * While the layout is built, a background thread fills platformList and currentPlat. On send, the
 * edited text and image path are written back into reqData, which is handed to the parent
 * OnekeyShare keyed by currentPlat. Image downloads disable the send button until they finish.
 */
package com.telmefen.android.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.TitleLayout;

import com.telmefen.android.R;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.Utils;
import com.telmefen.android.view.PhotoImageDialog2;
import com.telmefen.android.view.ShareImageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class EditPage extends FakeActivity implements OnClickListener, TextWatcher {
	/**
	 * Share parameters; keys read here are "platform", "notShareImg", "imageType", "imagePath",
	 * "text" and "travelCover", and "text" and "imagePath" are overwritten on send.
	 */
	private HashMap<String, Object> reqData;
	private EditText etContent;
	private TextView tvCounter;
	private LinearLayout llPage;
	private LinearLayout llRight;
	private TitleLayout llTitle;
	private InputMethodManager inputManager;
	private Platform[] platformList;
	private Platform currentPlat;
	/**
	 * Decides whether "imagePath" stays in reqData on send; it is set true by setImage or by the
	 * download fallback, and false when no image path exists, the image is cancelled, or decoding
	 * fails twice.
	 */
	private boolean shareImage;
	private OnekeyShare parent;
	/**
	 * The raw "imagePath" value before it is mapped to a local file, kept for downloads and for
	 * choosing which preview dialog opens.
	 */
	private String imageLink;
	private String imagePath;// 待分享的图片路径。
	private int imageType;
	private ImageView ivImage;

	/** 设置分享数据 */
	public void setShareData(HashMap<String, Object> data) {
		reqData = data;
	}

	/** 设置 OnekeyShare 对象 */
	public void setParent(OnekeyShare parent) {
		this.parent = parent;
	}

	public void onCreate() {
		if (reqData == null) {
			finish();
			return;
		}
		// Must run before initPageView, because the layout reads imagePath and imageLink to decide
		// whether to build the image preview.
		initImage();// 初始化图片数据。
		initPageView();
		activity.setContentView(llPage);

		// Called by hand so the counter reflects the prefilled text; for example, 100 characters
		// of initial text show "40".
		onTextChanged(etContent.getText(), 0, etContent.length(), 0);
		etContent.setSelection(etContent.length());
		etContent.requestFocus();

		// Runs off the UI thread. currentPlat becomes the platform whose name equals the
		// "platform" value, and stays null until this thread finishes or if no name matches. A
		// missing key becomes the string "null".
		new Thread() {
			public void run() {
				platformList = ShareSDK.getPlatformList(activity);
				if (platformList != null) {
					ArrayList<Platform> list = new ArrayList<Platform>();
					String currentName = String.valueOf(reqData.get("platform"));
					for (Platform plat : platformList) {
						String name = plat.getName();
						list.add(plat);

						if (currentName.equals(name))
							currentPlat = plat;
					}

					platformList = new Platform[list.size()];
					for (int i = 0; i < platformList.length; i++) {
						platformList[i] = list.get(i);
					}
				}
			}
		}.start();
		// The keyboard is forced open after 300 ms; until then inputManager is null, which is why
		// onClick and finish check it first.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, 300);
	}

	/** 初始化分享图片路径， */
	private void initImage() {
		// Unboxing requires "notShareImg" to be present as a Boolean, and "imageType" as an
		// Integer when images are shared; when notShareImg is true, imagePath stays null and no
		// preview is built.
		boolean notShareImg = (Boolean) reqData.get("notShareImg");
		if (notShareImg == false) {
			imageType = (Integer) reqData.get("imageType");
			// String.valueOf turns a missing value into the text "null", which the check below
			// treats as empty.
			imagePath = String.valueOf(reqData.get("imagePath"));
			imageLink = imagePath;

			if (imagePath != null && !TextUtils.isEmpty(imagePath) && !"null".equals(imagePath)) {
				// A path not starting with "/" is treated as a remote image and mapped to its
				// local share path via Utils; an empty or "null" value falls back to the default
				// path from initShareImagePath.
				if (!imagePath.startsWith("/")) {// 非绝对路径，则为需要下在的网络图片。
					imagePath = new Utils().getShareImagePath(imagePath, imageType);
				}
			} else {
				imagePath = new Utils().initShareImagePath(activity);
			}
		}
	}

	/** 初始化页面布局，并设置初始值 */
	private void initPageView() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		llPage = new LinearLayout(getContext());
		llPage.setBackgroundColor(activity.getResources().getColor(R.color.bg));
		llPage.setOrientation(LinearLayout.VERTICAL);

		llTitle = new TitleLayout(getContext());
		llTitle.getBtnBack().setOnClickListener(this);
		llTitle.getBtnBack().setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_back));
		llTitle.getBtnBack().setVisibility(View.VISIBLE);
		llTitle.getTvTitle().setVisibility(View.VISIBLE);
		llTitle.getTvTitle().setText(R.string.share);
		llTitle.getTvTitle().setTextAppearance(activity, R.style.style_txt_20);
		// Left padding is half the display width minus 132 px; for example, a 720 px wide display
		// gives 228 px.
		llTitle.getTvTitle().setPadding(display.getWidth() / 2 - 132, 0, 0, 0);
		llTitle.getBtnRight().setVisibility(View.VISIBLE);
		llTitle.getBtnRight().setBackgroundResource(R.drawable.btn_send);
		llTitle.getBtnRight().setOnClickListener(this);
		llTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		llTitle.setBackgroundResource(R.drawable.nav_bg);
		llPage.addView(llTitle);

		FrameLayout flPage = new FrameLayout(getContext());
		LayoutParams lpFl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpFl.weight = 1;
		flPage.setLayoutParams(lpFl);
		llPage.addView(flPage);

		LinearLayout llBody = new LinearLayout(getContext());
		llBody.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams lpLl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lpLl.gravity = Gravity.TOP | Gravity.LEFT;
		llBody.setLayoutParams(lpLl);
		flPage.addView(llBody);

		LinearLayout llInput = new LinearLayout(getContext());
		llInput.setMinimumHeight(cn.sharesdk.framework.utils.R.dipToPx(getContext(), 150));
		LayoutParams lpInput = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int dp_3 = cn.sharesdk.framework.utils.R.dipToPx(getContext(), 3);
		lpInput.setMargins(dp_3, dp_3, dp_3, dp_3);
		lpInput.weight = 1;
		llInput.setLayoutParams(lpInput);
		llBody.addView(llInput);

		LinearLayout llToolBar = new LinearLayout(getContext());
		llToolBar.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lpTb = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int dp_4 = cn.sharesdk.framework.utils.R.dipToPx(getContext(), 4);
		lpTb.setMargins(dp_4, 0, 0, dp_4);
		llToolBar.setLayoutParams(lpTb);
		llBody.addView(llToolBar);

		LinearLayout llContent = new LinearLayout(getContext());
		llContent.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lpEt = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpEt.weight = 1;
		llContent.setLayoutParams(lpEt);
		llInput.addView(llContent);

		// 分享内容设置
		etContent = new EditText(getContext());
		etContent.setGravity(Gravity.LEFT | Gravity.TOP);
		etContent.setBackgroundDrawable(null);
		etContent.setText(Commons.modifyShortUrl((String) reqData.get("text")));
		etContent.addTextChangedListener(this);
		etContent.setLayoutParams(lpEt);
		llContent.addView(etContent);

		int dp_16 = cn.sharesdk.framework.utils.R.dipToPx(getContext(), 16);
		// The image container starts GONE and only appears once setImage succeeds, so a failed
		// load leaves no empty frame.
		if (!TextUtils.isEmpty(imagePath)) {
			LayoutParams llParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llParams.setMargins(dp_4, 0, 0, dp_4);

			llRight = new LinearLayout(getContext());
			llRight.setOrientation(LinearLayout.VERTICAL);
			llRight.setLayoutParams(llParams);
			llRight.setBackgroundResource(R.drawable.photo_mark1);
			llRight.setPadding(dp_4, dp_4, dp_4, dp_4);
			llToolBar.addView(llRight);
			llRight.setVisibility(View.GONE);

			ivImage = new ImageView(getContext());
			ivImage.setScaleType(ScaleType.FIT_XY);
			ivImage.setOnClickListener(this);

			// With a travel cover containing "270.jpg" past index 0, imageType becomes 2, and a
			// local file is used if it exists, otherwise imageLink is downloaded; any other travel
			// cover is downloaded itself. Without a travel cover, a link ending in "share.jpg" is
			// always downloaded, and otherwise the local file is used when present.
			if (reqData.containsKey("travelCover")) {
				String travelCover = String.valueOf(reqData.get("travelCover"));
				if (travelCover.indexOf("270.jpg") > 0) {
					imageType = 2;
					if (new File(imagePath).exists()) {
						setImage(imagePath);
					} else {
						loadImage(imageLink);
					}
				} else {
					loadImage(travelCover);
				}
			} else {
				if (imageLink.endsWith("share.jpg")) {
					loadImage(imageLink);
				} else {
					if (new File(imagePath).exists()) {
						setImage(imagePath);
					} else {
						loadImage(imageLink);
					}
				}
			}

			int dp_58 = cn.sharesdk.framework.utils.R.dipToPx(getContext(), 58);
			LayoutParams lpImage = new LayoutParams(dp_58, dp_58);
			ivImage.setLayoutParams(lpImage);
			llRight.addView(ivImage);
		} else {
			shareImage = false;
		}

		tvCounter = new TextView(getContext());
		// Placeholder only; onCreate calls onTextChanged right after layout and replaces it with
		// the real remaining count.
		tvCounter.setText("140");
		tvCounter.setTextColor(0xffcfcfcf);
		tvCounter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		tvCounter.setTypeface(Typeface.DEFAULT_BOLD);
		RelativeLayout.LayoutParams lpCounter = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lpCounter.addRule(RelativeLayout.CENTER_VERTICAL);
		tvCounter.setPadding(dp_16, 0, 0, 0);
		tvCounter.setLayoutParams(lpCounter);
		tvCounter.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		llToolBar.addView(tvCounter);
	}

	@Override
	public void onClick(View v) {
		// Tapping the preview hides the keyboard and opens a viewer. An empty or "null" link opens
		// PhotoImageDialog2 on the local path with mode 0, a link containing "270.jpg" uses mode
		// 1, and any other link opens ShareImageDialog with the link and imageType.
		if (ivImage == v) {
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
			}

			Dialog dialog;
			if (imageLink == null || TextUtils.isEmpty(imageLink) || "null".equals(imageLink)
					|| imageLink.indexOf("270.jpg") > 0) {
				if (!TextUtils.isEmpty(imageLink) && imageLink.indexOf("270.jpg") > 0) {
					dialog = new PhotoImageDialog2(getContext(), imagePath, 1);
				} else {
					dialog = new PhotoImageDialog2(getContext(), imagePath, 0);
				}
			} else {
				dialog = new ShareImageDialog(getContext(), imageLink, imageType);
			}
			dialog.show();
		} else if (v == llTitle.getBtnBack()) {
			finish();
		} else if (v == llTitle.getBtnRight()) {
			String text = etContent.getText().toString();
			// Text longer than 140 characters makes send do nothing, and the page stays open.
			if (text.length() <= 140) {
				reqData.put("text", text);
				reqData.put("imagePath", imagePath);
				// Sending with no image clears "imagePath" in the map rather than leaving the
				// local path set on the line above.
				if (shareImage == false) {
					reqData.put("imagePath", null);
				}
				HashMap<Platform, HashMap<String, Object>> editRes = new HashMap<Platform, HashMap<String, Object>>();
				// Exactly one platform is shared, keyed by currentPlat as set by the loader thread
				// in onCreate.
				editRes.put(currentPlat, reqData);
				// Without a parent the edits are dropped, but the page still finishes.
				if (parent != null) {
					parent.share(editRes);
				}
				finish();
			}
		} else {
			// Other views: one tagged "img_cancel" hides itself and the preview and turns image
			// sharing off; a FrameLayout forwards the click to its second child; any other view
			// toggles between INVISIBLE and VISIBLE.
			if ("img_cancel".equals(v.getTag())) {
				v.setVisibility(View.GONE);
				ivImage.setVisibility(View.GONE);
				shareImage = false;
			}

			if (v instanceof FrameLayout) {
				((FrameLayout) v).getChildAt(1).performClick();
			} else {
				if (v.getVisibility() == View.INVISIBLE) {
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The count turns red at zero or below; for example, 150 characters give -10 in red.
		int remain = 140 - etContent.length();
		tvCounter.setText(String.valueOf(remain));
		tvCounter.setTextColor(remain > 0 ? 0xffcfcfcf : 0xffff0000);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/** 线程加载图片 */
	private void loadImage(final String imageUrl) {
		// Maps the URL to its cache path off the UI thread and downloads only when that file is
		// missing, so an image fetched once is reused. The send button stays disabled from
		// onPreExecute until onPostExecute, so a share cannot go out with a half-resolved
		// imagePath.
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String path = Commons.getImagePath(imageUrl);
				if (!new File(path).exists()) {
					// 没有找到本地缓存，重新下载图片
					Commons.saveImageFromUrl(imageUrl);
				}
				return path;
			}

			@Override
			protected void onPreExecute() {
				llTitle.getBtnRight().setEnabled(false);
				super.onPreExecute();
			};

			protected void onPostExecute(String path) {
				// On failure the default share image path is used and shareImage is set true, so
				// an image is still sent even though no preview is shown.
				if (!TextUtils.isEmpty(path) && new File(path).exists()) {
					imagePath = path;
					setImage(imagePath);
				} else {
					imagePath = new Utils().initShareImagePath(getContext());
					shareImage = true;
				}
				llTitle.getBtnRight().setEnabled(true);
				super.onPostExecute(imagePath);
			};
		}.execute();
	}

	/**
	 * shareImage is set true before decoding; if the first decode throws, a garbage collection and
	 * a second decode with argument 2 follow, and only a second failure turns image sharing off.
	 */
	private void setImage(String imagePath) {
		try {
			ivImage.setVisibility(View.GONE);
			ivImage.setVisibility(View.VISIBLE);
			llRight.setVisibility(View.VISIBLE);
			shareImage = true;
			ivImage.setImageBitmap(cn.sharesdk.framework.utils.R.getBitmap(imagePath));
		} catch (Throwable t) {
			System.gc();
			try {
				ivImage.setImageBitmap(cn.sharesdk.framework.utils.R.getBitmap(imagePath, 2));
			} catch (Throwable t1) {
				t1.printStackTrace();
				shareImage = false;
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
		}
	}
}
