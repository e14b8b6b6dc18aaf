package com.telmefen.android.utils;

import android.database.Cursor;
import android.media.ExifInterface;
import android.util.Base64;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 公共工具（取值、时间、文件、图片）
 */
public class Commons {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 取整数值：map或值为空、无法转换时返回默认值
	 */
	public static int getMapInteger(Map<String, Object> map, String key, int def) {
		Object value = map == null ? null : map.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	/**
	 * 取小数值：为空或无法转换时为0
	 */
	public static double getMapDouble(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public static String getMapString(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value == null ? "" : value.toString();
	}

	public static String isEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getTime() {
		return new SimpleDateFormat(TIME_FORMAT).format(new Date());
	}

	/**
	 * 从from到to所跨的天数（含两端，同一天为1），按yyyy-MM-dd部分计算；无法解析时返回很大的值。
	 * 天气地图以1、2、3表示今天、明天、后天；足迹缓存超过1天即过期。
	 */
	public static int getDifferDays(String from, String to) {
		try {
			return TimeUtils.dayDiff(from, to) + 1;
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * yyyy-MM-dd HH:mm:ss → MM-dd HH:mm
	 */
	public static String getFormatTime(String createTime) {
		if (createTime != null && createTime.length() >= 16) {
			return createTime.substring(5, 16);
		}
		return isEmpty(createTime);
	}

	/**
	 * yyyy-MM-dd HH:mm:ss → yyyy-MM-dd
	 */
	public static String getStringDate(String createTime) {
		if (createTime != null && createTime.length() > 10) {
			return createTime.substring(0, 10);
		}
		return isEmpty(createTime);
	}

	/**
	 * 花费去掉多余的小数位，如 1200.0 → 1200
	 */
	public static String getFormatCost(String cost) {
		try {
			return new BigDecimal(cost.trim()).stripTrailingZeros().toPlainString();
		} catch (Exception e) {
			return cost;
		}
	}

	/**
	 * 两点间距离（公里），100公里以下保留两位小数
	 */
	public static String gps2m(double lat1, double lng1, double lat2, double lng2) {
		float km = AMapUtils.calculateLineDistance(new LatLng(lat1, lng1), new LatLng(lat2, lng2)) / 1000;
		return new DecimalFormat(km < 100 ? "0.00" : "0").format(km);
	}

	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		}
		return df.format(size / 1048576.0) + "MB";
	}

	/**
	 * 表情符号：辅助平面字符（代理对）及常用符号区
	 */
	private static boolean isEmoji(char c) {
		return Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF) || (c >= 0x2300 && c <= 0x23FF)
				|| (c >= 0x2B00 && c <= 0x2BFF) || c == 0xFE0F || c == 0x200D || c == 0x20E3;
	}

	public static boolean containsEmoji(String text) {
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				if (isEmoji(text.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	public static String filterEmoji(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!isEmoji(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 链接前统一留一个空格，避免与前面的文字连在一起；空值返回""
	 */
	public static String modifyShortUrl(String text) {
		if (text == null) {
			return "";
		}
		return text.replaceAll("\\s*(https?://)", " $1");
	}

	/**
	 * 网络图片的本地缓存路径
	 */
	public static String getImagePath(String url) {
		return Constants.IMAGE_PATH + "/pic/" + new Md5FileNameGenerator().generate(String.valueOf(url)) + ".jpg";
	}

	/**
	 * 下载图片到本地缓存，成功返回true
	 */
	public static boolean saveImageFromUrl(String url) {
		File file = new File(getImagePath(url));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return false;
			}
			file.getParentFile().mkdirs();
			copy(conn.getInputStream(), new FileOutputStream(file));
			conn.disconnect();
			return true;
		} catch (Exception e) {
			file.delete();
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * 文件内容的Base64（不含前缀）
	 */
	public static String image2Base64(String path) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(new FileInputStream(path), out);
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	public static String object2Json(Object object) {
		try {
			return new ObjectMapper().writeValueAsString(object);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 新草稿编号：大于现有编号，且不与留下的草稿图片重名
	 */
	public static int getUniqueId() {
		int id = 1;
		Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery("select max(id) from draft", null);
		if (cursor.moveToNext()) {
			id = cursor.getInt(0) + 1;
		}
		cursor.close();
		while (new File(Constants.IMAGE_PATH + "/draft/" + id + ".jpg").exists()) {
			id++;
		}
		return id;
	}

	public static void copyFile(String from, String to) {
		try {
			new File(to).getParentFile().mkdirs();
			copy(new FileInputStream(from), new FileOutputStream(to));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void createDir(String path) {
		new File(path).mkdirs();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * JPEG的EXIF旋转角度：0、90、180、270
	 */
	public static int getOrientationDescription(String jpgPath) {
		try {
			int orientation = new ExifInterface(jpgPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
		}
		return 0;
	}
}
