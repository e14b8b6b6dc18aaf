/*
 * A click listener that builds and shows a OnekeyShare from stored text, image, link and target
 * platform. Each constructor fills a different subset of fields, and unset fields keep their
 * defaults (null, 0 or false), which showShare treats as "not given". On each click, showShare
 * configures a fresh OnekeyShare. When the caller supplied no PlatformActionListener but both a
 * logged-in user and a note id are known, a completed share is reported to the server through
 * saveShare.
 */
package com.telmefen.android.share;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;

import com.telmefen.android.R;
import com.telmefen.android.utils.Constants;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.UserDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** 分享点击监听 */
public class ShareListener implements OnClickListener {
    private Context context;
    /**
     * Passed to OnekeyShare.setSilent.
     */
    private boolean client;
    private String platform;
    private String text;// 分享内容
    private String shareLink;// 分享地址
    private PlatformActionListener platformActionListener;

    private String imagePath;// 待分享的图片路径。
    /**
     * Set only by the five-argument constructor, which copies imagePath into it.
     */
    private String travelCover;
    private int photoType;
    private int noteId;
    /**
     * A latitude of 0 means no location is attached, whatever lng holds.
     */
    private double lat;
    private double lng;
    private boolean notShowTip;
    private boolean notShareImg;

    public ShareListener(Context context, boolean client, String platform, String text, String imagePath,
            String shareLink, boolean notShowTip, double lat, double lng) {
        this.context = context;
        this.client = client;
        this.platform = platform;
        this.text = text;
        this.imagePath = imagePath;
        this.notShowTip = notShowTip;
        this.lat = lat;
        this.lng = lng;
        this.shareLink = shareLink;
    }

    public ShareListener(Context context, boolean client, String platform, String text, String imagePath,
            String shareLink, PlatformActionListener l) {
        this.context = context;
        this.client = client;
        this.platform = platform;
        this.text = text;
        this.imagePath = imagePath;
        this.shareLink = shareLink;
        this.platformActionListener = l;
    }

    /**
     * Leaves platform, image path and link unset, so showShare falls back to the default link and
     * lets OnekeyShare pick the platform.
     */
    public ShareListener(Context context, boolean client, boolean notShareImg, String text) {
        this.context = context;
        this.client = client;
        this.text = text;
        this.notShareImg = notShareImg;
    }

    public ShareListener(Context context, String text, String imagePath, String shareLink, boolean client) {
        this.context = context;
        this.client = client;
        this.text = text;
        this.imagePath = imagePath;
        this.travelCover = imagePath;
        this.shareLink = shareLink;
    }

    public ShareListener(Context context, boolean client, int noteId, String text, String imagePath, int photoType,
            String shareLink) {
        this.context = context;
        this.client = client;
        this.text = text;
        this.imagePath = imagePath;
        this.noteId = noteId;
        this.photoType = photoType;
        this.shareLink = shareLink;
    }

    public ShareListener(Context context, boolean client, String text, String imagePath, int photoType,
            String shareLink, PlatformActionListener l) {
        this.context = context;
        this.client = client;
        this.text = text;
        this.imagePath = imagePath;
        this.photoType = photoType;
        this.shareLink = shareLink;
        this.platformActionListener = l;
    }

    private void showShare(String platform) {
        OnekeyShare oks = new OnekeyShare();
        oks.setNotification(R.drawable.icon, context.getString(R.string.app_name));
        oks.setTitle(context.getString(R.string.share));
        // Empty or null text is replaced by the app name.
        oks.setText(TextUtils.isEmpty(this.text) ? context.getString(R.string.app_name) : this.text);
        // A non-blank image path is set together with an empty image URL; a blank path leaves both
        // untouched.
        if (imagePath != null && !"".equals(imagePath.trim())) {
            oks.setImagePath(imagePath);
            oks.setImageUrl("");
        }

        // A blank link is replaced by Constants.DOMAIN and stored in the field, so later clicks
        // reuse that value.
        if (shareLink == null || "".equals(shareLink.trim())) {
            this.shareLink = Constants.DOMAIN;
        }
        oks.setTitleUrl(shareLink);
        oks.setUrl(shareLink);
        oks.setSiteUrl(shareLink);
        oks.setAppPath(context.getFilesDir().getPath() + "/com.telmefen.android");

        oks.setComment(context.getString(R.string.share));
        oks.setSite(context.getString(R.string.app_name));
        // Location is attached only when lat is nonzero; for example, lat 0 with lng 116 attaches
        // nothing.
        if (lat != 0) {
            oks.setLatitude((float) lat);
            oks.setLongitude((float) lng);
        }
        oks.setSilent(client);

        if (!TextUtils.isEmpty(travelCover)) {
            oks.setTravelCover(travelCover);
        }

        oks.setImageType(photoType);
        oks.setNotShareImage(notShareImg);
        oks.setNotShowTip(notShowTip);

        // With no platform set, OnekeyShare keeps its own platform choice.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // The user id is read again on every click, so a login after construction is still picked
        // up.
        final int userId = UserDefaults.getUser(context);
        // A caller-supplied listener wins; otherwise a share record is posted only when userId and
        // noteId are both nonzero, and in any other case no callback is set.
        if(platformActionListener != null){
            oks.setCallback(platformActionListener);
        }else if (userId != 0 && noteId != 0) {
            oks.setCallback(new PlatformActionListener() {

                @Override
                public void onError(Platform arg0, int arg1, Throwable arg2) {

                }

                @Override
                public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                    saveShare(userId);
                }

                @Override
                public void onCancel(Platform arg0, int arg1) {

                }
            });
        }

        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, ShareParams paramsToShare) {
            }
        });
        oks.show(context);
    }

    /** 上报分享记录 */
    private void saveShare(int userId) {
        // Posts noteId and userId as form pairs to Constants.DOMAIN + "/v1/noteShareSave" off the
        // UI thread, using the noteId field as it stands when the task runs.
        new AsyncTask<Object, Void, Map<String, Object>>() {

            @Override
            protected Map<String, Object> doInBackground(Object... params) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("noteId", String.valueOf(noteId)));
                nameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
                return new HttpUtils().JSON2Map(Constants.DOMAIN + "/v1/noteShareSave", nameValuePairs);
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        showShare(platform);
    }

    private String getShareLink(String content) {
        String shareLink = "http://www.roadtrip-helper.example";
        if (!TextUtils.isEmpty(content)) {
            int i = content.indexOf("t.cn/");
            if (i > 0) {
                shareLink = "http://" + content.substring(i, i + 12);
            }
        }
        return shareLink;
    }
}
