/*
 * Shows a travel's photos and text notes full-screen in a swipeable pager and loads more pages
 * from the server when the user reaches the last loaded item. The activity and its
 * ImagePagerAdapter share one list of item maps, so items that LoadMoreTask appends show up in the
 * pager after notifyDataSetChanged. Each page change records the new index, updates the time,
 * address, counter and caption, and refreshes the noteId and path that the button handler reads.
 * The owner of the travel gets a button that sets the current photo as the travel cover on the
 * server, and other users get a button that saves the photo to the device gallery.
 */
package com.telmefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.telmefen.android.R;
import com.telmefen.android.photoview.PhotoView;
import com.telmefen.android.photoview.PhotoViewAttacher;
import com.telmefen.android.utils.Commons;
import com.telmefen.android.utils.DBUtils;
import com.telmefen.android.utils.HttpUtils;
import com.telmefen.android.utils.TimeUtils;
import com.telmefen.android.utils.UserDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TravelHorizontalActivity extends Activity implements View.OnClickListener {

    /**
     * Holds every loaded item map, starting with the list passed in the intent. The adapter holds
     * this same list object, so appending here also grows the pager's count.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

    /**
     * Index of the page now shown. It is set from the "index" extra and updated on every page
     * selection before loadText reads it.
     */
    private int cur;
    /**
     * Total shown after the slash in the counter, and also a trigger for loading more. It is
     * replaced by the server's "count" after each successful load.
     */
    private int totalSum;
    private boolean isSelf;
    private ViewPager pager;
    private TextView tvCur;
    private int travelId;
    private int noteId;
    private int userId;

    /**
     * Cover URL base of the current item, set by loadText. It is read later by both button
     * actions.
     */
    private String path;
    private Button btnCover;
    private Button btnAlbum;
    private DisplayImageOptions options;

    private TextView imageTextView;
    private TextView timeView;
    private TextView addressView;
    private int photoType;

    /**
     * Last page number fetched. LoadMoreTask requests page + 1 and increments this only when that
     * page returned items.
     */
    private int page;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private ImagePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_horizontal);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        isSelf = bundle.getBoolean("isSelf");
        cur = bundle.getInt("index");
        page = bundle.getInt("page");
        totalSum = bundle.getInt("totalSum");
        // The "index" extra must be below the size of this list, because data.get(cur) further
        // down reads it directly.
        ArrayList datas = bundle.getParcelableArrayList("data");

        // Without a positive "totalSum" extra, the number of passed items is used. For example, 12
        // items and no extra give 12.
        if (totalSum <= 0) {
            totalSum = datas.size();
        }
        // Raises the total to the starting index when the index is at or past it, so an index of 5
        // with a total of 3 makes the total 5.
        if (cur >= totalSum) {
            totalSum = cur;
        }

        this.travelId = getIntent().getIntExtra("travelId", 0);
        this.userId = UserDefaults.getUser(this);

        data.addAll(datas);

        this.pager = (ViewPager) findViewById(R.id.pager);
        // RGB_565 takes two bytes per pixel instead of four. A missing URL or a failed load shows
        // the default_img640 drawable, and each image fades in over 300 ms.
        this.options = new DisplayImageOptions.Builder().showImageForEmptyUri(
                R.drawable.default_img640).showImageOnFail(R.drawable.default_img640)
                .resetViewBeforeLoading(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

        timeView = (TextView) findViewById(R.id.note_image_time);
        addressView = (TextView) findViewById(R.id.note_image_address);
        imageTextView = (TextView) findViewById(R.id.image_text);

        // Fills the time and address for the first page here, because onPageSelected only fires on
        // later changes.
        Map<String, Object> item = data.get(cur);
        String imgCity = (String) item.get("city");
        String imgAddress = (String) item.get("address");
        String imgCreateTime = (String) item.get("createTime");
        timeView.setText(TimeUtils.getListTime(imgCreateTime));
        addressView.setText(imgCity + "." + imgAddress);


        adapter = new ImagePagerAdapter(data);
        this.pager.setAdapter(adapter);
        this.pager.setCurrentItem(cur);
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                cur = position;

                Map<String, Object> item = data.get(cur);
                // Type 1 is a photo and type 0 is a text note. Any other type leaves the buttons
                // as they were.
                int imgType = (Integer) item.get("type");
                if (imgType == 1) {
                    // Shows the cover button only to the owner and the album button only to
                    // others, matching the listener setup below, so a visible button always has a
                    // click listener.
                    btnCover.setVisibility(isSelf ? View.VISIBLE : View.GONE);
                    btnAlbum.setVisibility(!isSelf ? View.VISIBLE : View.GONE);
                } else if (imgType == 0) {
                    btnCover.setVisibility(View.GONE);
                    btnAlbum.setVisibility(View.GONE);
                }

                String imgCity = (String) item.get("city");
                String imgAddress = (String) item.get("address");
                String imgCreateTime = (String) item.get("createTime");
                timeView.setText(TimeUtils.getListTime(imgCreateTime));
                addressView.setText(imgCity + "." + imgAddress);
                loadText();

                // Starts a load when the user lands on the last loaded item or the last counted
                // one. For example, with 10 items loaded, selecting position 9 gives 9 + 1 == 10
                // and fetches page + 1.
                if (cur + 1 == data.size() || cur + 1 == totalSum) {
                    new LoadMoreTask().execute();
                }
            }
        });

        tvCur = (TextView) findViewById(R.id.tv_cur);
        btnCover = (Button) findViewById(R.id.btn_cover);
        btnAlbum = (Button) findViewById(R.id.btn_album);

        SlidingDrawer mySlidingDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
        // Refreshes the caption each time the drawer opens, so it matches the page shown then.
        mySlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                loadText();
            }
        });

        // Only one of the two buttons gets this activity as its listener, depending on whether the
        // viewer is the owner.
        if (isSelf) {
            btnCover.setVisibility(View.VISIBLE);
            btnCover.setOnClickListener(this);
        } else {
            btnAlbum.setVisibility(View.VISIBLE);
            btnAlbum.setOnClickListener(this);
        }
        loadText();

        MobclickAgent.onEvent(this, "E011");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cover) {
            // Copies the path when the click happens, because a page swipe before the request
            // finishes would change the field.
            final String cover = path;
            new AsyncTask<Object, Void, Map<String, Object>>() {
                @Override
                protected Map<String, Object> doInBackground(Object... params) {
                    // Uses the noteId that loadText stored for the current page.
                    String getTravelCover = "http://www.travelapp.example/v1/travelCover?noteId="
                            + noteId;
                    HttpUtils httpUtils = new HttpUtils();
                    return httpUtils.JSON2Map(getTravelCover);
                }

                @Override
                protected void onPostExecute(Map<String, Object> result) {
                    if (result != null) {
                        // The local travel row is updated only when the server reports status
                        // "success" and exists == 1. A null result or another status shows no
                        // message.
                        if ("success".equals(result.get("status"))) {
                            Integer exists = (Integer) result.get("exists");
                            if (exists == 1) {
                                DBUtils.updateTravel(travelId, cover, new Date());
                                Toast.makeText(TravelHorizontalActivity.this,
                                        R.string.setting_completed, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(TravelHorizontalActivity.this,
                                        R.string.setting_canceled, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        } else if (v.getId() == R.id.btn_album) {
            if (!TextUtils.isEmpty(path)) {
                String url;
                // Adds the 853 size suffix unless the path already contains "853". For example,
                // "x" becomes "x853.jpg", while a path that already has it is used unchanged.
                if (path.indexOf("853") < 0) {
                    url = path + "853.jpg";
                } else {
                    url = path;
                }
                // the image is fetched off the main thread; the listener runs back on it
                imageLoader.loadImage(url, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        try {
                            if (bitmap != null) {

                                // Inserts the bitmap into the media store and then asks the
                                // scanner to rescan external storage. A null bitmap saves nothing
                                // and shows no message.
                                MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
                                        null, null);
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.parse("file://"
                                                + Environment.getExternalStorageDirectory())));
                                Toast.makeText(TravelHorizontalActivity.this,
                                        R.string.save_album_success, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(TravelHorizontalActivity.this, R.string.save_album_faile,
                                    Toast.LENGTH_SHORT).show();
                        }

                        catch (OutOfMemoryError error) {
                            error.printStackTrace();
                            Toast.makeText(TravelHorizontalActivity.this, R.string.save_album_faile,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the item at cur and copies its id, cover and photoType into the fields that onClick
     * uses, then updates the counter and the caption.
     */
    private void loadText() {
        // Shows a one-based position, so index 0 of 20 reads "1/20".
        tvCur.setText(cur + 1 + "/" + totalSum);
        int imgType;
        Map<String, Object> item = data.get(cur);
        if (item != null) {
            noteId = (Integer) item.get("id");
            path = (String) item.get("cover");
            photoType = Commons.getMapInteger(item, "photoType", 0);
            String imgContent;
            imgType = (Integer) item.get("type");
            if (imgType == 1) {
                imgContent = (String) item.get("content");
                // A caption longer than 70 characters is cut to its first 69 plus "...". A
                // 100-character text shows as 72 characters, while a 70-character text is kept
                // whole.
                if (imgContent != null && imgContent.length() > 0 && imgContent.length() > 70) {
                    imgContent = imgContent.substring(0, 69) + "...";
                }

                imageTextView.setText(imgContent);
            } else {
                imageTextView.setText("");
            }

        }
    }

    @Override
    public void finish() {
        super.finish();
        if (imageLoader != null)
            imageLoader.clearMemoryCache();
        System.gc();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        if (imageLoader != null)
            imageLoader.clearMemoryCache();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        // Nulls the shared list and the views. LoadMoreTask checks for a null list so that a load
        // finishing after this point does nothing.
        super.onDestroy();
        if (imageLoader != null)
            imageLoader.clearMemoryCache();

        pager = null;
        tvCur = null;
        if (data != null)
            data.clear();
        data = null;
        path = null;
        if (btnCover != null)
            btnCover.destroyDrawingCache();
        btnCover = null;
        if (btnAlbum != null)
            btnAlbum.destroyDrawingCache();
        btnAlbum = null;
        adapter = null;
        options = null;

        if (imageTextView != null)
            imageTextView.destroyDrawingCache();
        imageTextView = null;

        if (timeView != null)
            timeView.destroyDrawingCache();
        timeView = null;

        if (addressView != null)
            addressView.destroyDrawingCache();
        addressView = null;

        System.gc();
    }

    /**
     * Builds one page per item in the shared list. Tapping a photo or a page closes the activity.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private List<Map<String, Object>> data;
        /**
         * Uses the activity's inflater, since the class is an inner class.
         */
        private LayoutInflater inflater = getLayoutInflater();
        private PhotoViewAttacher.OnPhotoTapListener photoTapListener;
        private View.OnClickListener clickListener;

        ImagePagerAdapter(List<Map<String, Object>> data) {
            this.data = data;
            this.photoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    TravelHorizontalActivity.this.finish();
                }
            };
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TravelHorizontalActivity.this.finish();
                }
            };
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same layout that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reads the size of the shared list live, so pages added by LoadMoreTask count after
            // notifyDataSetChanged.
            return data.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View layout = null;
            try {
                // Inflates without attaching so the layout can be added at index 0 below.
                layout = inflater.inflate(R.layout.travel_horizontal_item, view, false);
                assert layout != null;
                PhotoView imageView = (PhotoView) layout.findViewById(R.id.image);
                TextView textView = (TextView) layout.findViewById(R.id.text);
                final ProgressBar spinner = (ProgressBar) layout.findViewById(R.id.loading);

                Map<String, Object> item = data.get(position);

                String imgContent;
                int imgType;
                imgType = (Integer) item.get("type");
                imgContent = (String) item.get("content");
                if (imgType == 1) {
                    ((View) textView.getParent()).setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnPhotoTapListener(photoTapListener);

                    String path = (String) item.get("cover");
                    int photoType = Commons.getMapInteger(item, "photoType", 0);
                    // Uses the 853 suffix by default. Photo type 2 switches to 480 and keeps the
                    // layout's scale type, while all other types are centered inside the view.
                    int sizeType = 853;
                    if (photoType == 2) {
                        sizeType = 480;
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                    // the cover URL is completed with the image size suffix
                    if (!TextUtils.isEmpty(path)) {
                        path += sizeType + ".jpg";
                    }
                    // Shows the spinner while loading and hides it on both success and failure.
                    // The progress listener sets the spinner's maximum to total and its value to
                    // current.
                    imageLoader.displayImage(path, imageView, options,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    spinner.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                    spinner.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    spinner.setVisibility(View.GONE);
                                }
                            }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current,
                                                     int total) {
                            spinner.setMax(total);
                            spinner.setProgress(current);
                        }
                    });
                } else if (imgType == 0) {
                    imageView.setVisibility(View.GONE);
                    ((View) textView.getParent()).setVisibility(View.VISIBLE);
                    textView.setText(imgContent);
                }
                view.addView(layout, 0);
                layout.setOnClickListener(clickListener);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                layout = null;
            }
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches the pager's child view with the layout returned by instantiateItem.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Saves no adapter state, and restoreState ignores any state it is given.
            return null;
        }
    }

    class LoadMoreTask extends AsyncTask<Void, Void, Map<String, Object>> {
        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            String getTravelDetailUrl = "http://www.travelapp.example/v1/travelDetail?travelId="
                    + travelId + "&" + "userId=" + userId + "&" + "cur=" + (page + 1);
            HttpUtils httpUtils = new HttpUtils();
            return httpUtils.JSON2Map(getTravelDetailUrl);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // The activity may already be destroyed when the request returns.
            if (data == null)
                return;
            if (result != null) {
                if ("success".equals(result.get("status"))) {
                    // New items arrive under "result3". An empty or missing list leaves page and
                    // totalSum unchanged, so the same page is requested again next time.
                    List<Map<String, Object>> items = (List<Map<String, Object>>) result
                            .get("result3");
                    if (items != null && items.size() > 0) {
                        data.addAll(items);
                        // The server's count replaces the total, and the counter is redrawn right
                        // away because the current page does not change.
                        totalSum = (Integer) result.get("count");

                        tvCur.setText(cur + 1 + "/" + totalSum);

                        page++;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

}
