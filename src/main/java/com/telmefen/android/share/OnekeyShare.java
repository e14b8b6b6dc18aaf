package com.telmefen.android.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.telmefen.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 一键分享：收集分享内容；未指定平台时先选平台，非静默时经 EditPage 编辑，然后经平台分享并提示结果。
 */
public class OnekeyShare implements PlatformActionListener {
	private static final String[] PLATS = { SinaWeibo.NAME, TencentWeibo.NAME, QZone.NAME, Wechat.NAME,
			WechatMoments.NAME };
	private static final int[] PLAT_NAMES = { R.string.sinaweibo, R.string.tencentweibo, R.string.qzone,
			R.string.wechat, R.string.wechatmoments };
	private static final int[] PLAT_LOGOS = { R.drawable.logo_sinaweibo, R.drawable.logo_tencentweibo,
			R.drawable.logo_qzone, R.drawable.logo_wechat, R.drawable.logo_wechatmoments };

	private HashMap<String, Object> reqMap = new HashMap<String, Object>();
	private Context context;
	private boolean silent;
	private boolean notShowTip;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public OnekeyShare() {
		// EditPage 总是读取这两项
		reqMap.put("imageType", 0);
		reqMap.put("notShareImg", false);
	}

	/** 分享结果以 Toast 提示，不发通知栏通知 */
	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		reqMap.put("title", title);
	}

	public void setText(String text) {
		reqMap.put("text", text);
	}

	public void setImagePath(String imagePath) {
		reqMap.put("imagePath", imagePath);
	}

	public void setImageUrl(String imageUrl) {
		reqMap.put("imageUrl", imageUrl);
	}

	public void setTitleUrl(String titleUrl) {
		reqMap.put("titleUrl", titleUrl);
	}

	public void setUrl(String url) {
		reqMap.put("url", url);
	}

	public void setSiteUrl(String siteUrl) {
		reqMap.put("siteUrl", siteUrl);
	}

	public void setAppPath(String appPath) {
		reqMap.put("appPath", appPath);
	}

	public void setComment(String comment) {
		reqMap.put("comment", comment);
	}

	public void setSite(String site) {
		reqMap.put("site", site);
	}

	public void setLatitude(float latitude) {
		reqMap.put("latitude", latitude);
	}

	public void setLongitude(float longitude) {
		reqMap.put("longitude", longitude);
	}

	public void setTravelCover(String travelCover) {
		reqMap.put("travelCover", travelCover);
	}

	public void setImageType(int imageType) {
		reqMap.put("imageType", imageType);
	}

	public void setNotShareImage(boolean notShareImg) {
		reqMap.put("notShareImg", notShareImg);
	}

	/** 分享平台的 NAME */
	public void setPlatform(String platform) {
		reqMap.put("platform", platform);
	}

	/** 静默分享：指定了平台时不经编辑页直接分享 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setNotShowTip(boolean notShowTip) {
		this.notShowTip = notShowTip;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback customizeCallback) {
		this.customizeCallback = customizeCallback;
	}

	public void show(Context context) {
		this.context = context;
		String platform = (String) reqMap.get("platform");
		if (platform == null) {
			choosePlatform();
		} else if (silent) {
			HashMap<Platform, HashMap<String, Object>> shareData = new HashMap<Platform, HashMap<String, Object>>();
			shareData.put(ShareSDK.getPlatform(context, platform), reqMap);
			share(shareData);
		} else {
			showEditPage();
		}
	}

	private void showEditPage() {
		EditPage page = new EditPage();
		page.setShareData(reqMap);
		page.setParent(this);
		page.show(context, null);
	}

	/** 选择分享平台，选定后进入编辑页 */
	private void choosePlatform() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setCompoundDrawablesWithIntrinsicBounds(PLAT_LOGOS[position], 0, 0, 0);
				tv.setCompoundDrawablePadding(cn.sharesdk.framework.utils.R.dipToPx(context, 10));
				return tv;
			}
		};
		for (int name : PLAT_NAMES) {
			adapter.add(context.getString(name));
		}
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.share_plat)
				.setSingleChoiceItems(adapter, -1, null).setPositiveButton(R.string.share, null)
				.setNegativeButton(R.string.cancel, null).create();
		dialog.show();
		// 未选平台时提示并留在对话框
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int checked = dialog.getListView().getCheckedItemPosition();
				if (checked < 0) {
					Toast.makeText(context, R.string.select_one_plat_at_least, Toast.LENGTH_SHORT).show();
				} else {
					dialog.dismiss();
					reqMap.put("platform", PLATS[checked]);
					showEditPage();
				}
			}
		});
	}

	/** 分享到各平台；平台为 null 的项（EditPage 未找到平台时）跳过 */
	void share(HashMap<Platform, HashMap<String, Object>> shareData) {
		for (Map.Entry<Platform, HashMap<String, Object>> entry : shareData.entrySet()) {
			Platform plat = entry.getKey();
			if (plat == null) {
				continue;
			}
			ShareParams params = new ShareParams(entry.getValue());
			if (customizeCallback != null) {
				customizeCallback.onShare(plat, params);
			}
			plat.setPlatformActionListener(this);
			plat.share(params);
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		if (callback != null) {
			callback.onComplete(plat, action, res);
		}
		showTip(R.string.share_completed);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		if (callback != null) {
			callback.onError(plat, action, t);
		}
		showTip(R.string.share_failed);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		if (callback != null) {
			callback.onCancel(plat, action);
		}
		showTip(R.string.share_canceled);
	}

	private void showTip(int resId) {
		if (!notShowTip) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}
}
