package com.telmefen.android.utils;

import android.content.Context;

import com.telmefen.android.R;
import com.telmefen.android.activity.BaseApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间显示工具
 */
public class TimeUtils {

	private static final int[] WEEKS = { R.string.week_sunday, R.string.week_monday, R.string.week_tuesday, R.string.week_wednesday,
			R.string.week_thursday, R.string.week_friday, R.string.week_saturday };

	/**
	 * 列表时间：刚刚、n分钟前、n小时前、昨天、前天，更早显示日期；无法解析时原样返回
	 */
	public static String getListTime(String time) {
		try {
			Context context = BaseApplication.getInstance();
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
			long diff = System.currentTimeMillis() - date.getTime();
			int days = dayDiff(time, Commons.getTime());
			if (diff < 60 * 1000) {
				return context.getString(R.string.justnow);
			} else if (diff < 60 * 60 * 1000) {
				return diff / (60 * 1000) + context.getString(R.string.min);
			} else if (days == 0) {
				return diff / (60 * 60 * 1000) + context.getString(R.string.hour);
			} else if (days == 1) {
				return context.getString(R.string.yesterday) + " " + time.substring(11, 16);
			} else if (days == 2) {
				return context.getString(R.string.the_day_before_yesterday) + " " + time.substring(11, 16);
			}
			boolean thisYear = time.startsWith(Commons.getTime().substring(0, 4));
			return new SimpleDateFormat(context.getString(thisYear ? R.string.date_format : R.string.year_format)).format(date);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * yyyy-MM-dd 日期是星期几
	 */
	public static String getWeekTime(String date) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
			return BaseApplication.getInstance().getString(WEEKS[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
		} catch (Exception e) {
			return date;
		}
	}

	/**
	 * 两个时间相隔的日历天数 to − from；无法解析时为0
	 */
	public static int getIntervalDays(String from, String to) {
		try {
			return dayDiff(from, to);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 按 yyyy-MM-dd 部分计算 to − from 的天数
	 */
	static int dayDiff(String from, String to) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		long start = format.parse(from.substring(0, 10)).getTime();
		long end = format.parse(to.substring(0, 10)).getTime();
		// 四舍五入，避开夏令时造成的23/25小时
		return (int) Math.round((end - start) / 86400000.0);
	}
}
