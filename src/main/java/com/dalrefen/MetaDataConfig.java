/*
 * Static helpers for a connectivity check, the point balance and a date-expiry test. The balance
 * is kept as an int under "point" in the "points" preferences of Actions.activity, so the point
 * helpers need that activity to be set first.
 */
package com.dalrefen;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 网络状态、本地积分与有效期检查。
 */
public class MetaDataConfig {

	/**
	 * 判断设备是否已连接网络；没有context时视为无网络。
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) return false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static SharedPreferences points() {
		return Actions.activity.getSharedPreferences("points",
				Context.MODE_PRIVATE);
	}

	/**
	 * @return 本地保存的积分
	 */
	public static int getPointFromLocal() {
		return points().getInt("point", 0);
	}

	/**
	 * 保存服务器发来的积分余额。
	 */
	public static void savePoint(String point) {
		// The text is trimmed before parsing, and a non-numeric value throws NumberFormatException
		// to the caller.
		points().edit().putInt("point", Integer.parseInt(point.trim()))
				.commit();
	}

	/**
	 * 本地积分加上amount（负数为消减）。
	 */
	public static void addPointToLocal(int amount) {
		// For example, a stored 300 with amount -120 leaves 180.
		points().edit().putInt("point", getPointFromLocal() + amount)
				.commit();
	}

	/**
	 * @param dateTime
	 *            有效期，格式为yyyy/MM/dd HH:mm:ss
	 * @return 当前时间是否在有效期之前
	 */
	public static boolean checkActive(String dateTime) {
		try {
			Date end = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
					.parse(dateTime);
			return new Date().before(end);
		} catch (Exception e) {
			// A date that cannot be parsed counts as expired.
			return false;
		}
	}
}
