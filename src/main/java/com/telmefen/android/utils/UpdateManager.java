package com.telmefen.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telmefen.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 检查更新：版本页 {"versionCode":int,"versionName":"x.y","description":"…"}，
 * versionCode 比本应用的大时提示下载 HTTP_URL_APK + versionName + ".apk" 并安装。
 */
public class UpdateManager {
	private Activity mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	public UpdateManager(Activity context) {
		this.mContext = context;
	}

	/**
	 * 检测软件更新; a network error or an unreadable page only shows the server error message.
	 */
	public void checkUpdate() {
		new AsyncTask<Void, Void, Map<String, Object>>() {
			private ProgressDialog checkDialog;

			@Override
			protected void onPreExecute() {
				checkDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.check_update));
			}

			@SuppressWarnings("unchecked")
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				try {
					InputStream is = open(Constants.HTTP_URL_VERSION).getInputStream();
					try {
						return new ObjectMapper().readValue(is, Map.class);
					} finally {
						is.close();
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				checkDialog.dismiss();
				if (result == null) {
					new AppMsg(mContext).makeText(mContext, R.string.tip_server_error).show();
				} else if (Commons.getMapInteger(result, "versionCode", 0) > getVersionCode()) {
					showNoticeDialog(Commons.getMapString(result, "versionName"), Commons.getMapString(result, "description"));
				} else {
					Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo("com.telmefen.android", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30 * 1000);
		conn.setReadTimeout(30 * 1000);
		return conn;
	}

	private void showNoticeDialog(final String versionName, String description) {
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title)
				.setMessage(mContext.getString(R.string.soft_update_info, versionName, description))
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(versionName);
					}
				}).setNegativeButton(R.string.soft_update_later, null).show();
	}

	private void showDownloadDialog(final String versionName) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.soft_update, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v).show();
		new AsyncTask<Void, Integer, File>() {
			@Override
			protected File doInBackground(Void... params) {
				try {
					HttpURLConnection conn = open(Constants.HTTP_URL_APK + versionName + ".apk");
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File dir = new File(Constants.IMAGE_PATH);
					dir.mkdirs();
					File apk = new File(dir, "com.telmefen.android-v" + versionName + ".apk");
					FileOutputStream fos = new FileOutputStream(apk);
					try {
						byte[] buf = new byte[4096];
						long count = 0;
						int n;
						while ((n = is.read(buf)) > 0) {
							fos.write(buf, 0, n);
							count += n;
							if (length > 0) {
								publishProgress((int) (count * 100 / length));
							}
						}
					} finally {
						fos.close();
						is.close();
					}
					return apk;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				mProgress.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(File apk) {
				mDownloadDialog.dismiss();
				if (apk == null) {
					new AppMsg(mContext).makeText(mContext, R.string.tip_server_error).show();
					return;
				}
				// 安装apk
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}.execute();
	}
}
