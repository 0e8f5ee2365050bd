/*
 * Gathers device and app properties once, in the constructor, from TelephonyManager, Build,
 * display metrics, the default Locale, the active network and the package info. Lookups that can
 * fail are caught and logged, which leaves their field null. The getters pass each field through
 * value, so callers get an empty string instead of null.
 */
package com.dalrefen;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 用户（设备）的真实属性，每项都是非null的字符串。
 */
public class Customer {
	private String imei;
	private String imsi;
	private String device_name;
	private String device_type;
	private String OS_version;
	private String width;
	private String height;
	private String country;
	private String language;
	private String net;
	private String app_version;
	private String appact;
	private String app_id;

	public Customer(Activity activity, String appId) {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Reading the device and subscriber ids needs phone-state permission; without it the
		// SecurityException leaves both null, and they are reported as empty strings.
		try {
			imei = tm.getDeviceId();
			imsi = tm.getSubscriberId();
		} catch (SecurityException e) {
			AppLog.e("Customer", e.getMessage());
		}
		device_name = Build.MODEL;
		device_type = Build.BRAND;
		OS_version = Build.VERSION.RELEASE;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		width = String.valueOf(dm.widthPixels);
		height = String.valueOf(dm.heightPixels);
		country = Locale.getDefault().getCountry();
		language = Locale.getDefault().getLanguage();
		NetworkInfo info = ((ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active network, net stays null and getNet reports it as empty.
		if (info != null) {
			net = info.getTypeName();
		}
		try {
			app_version = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			AppLog.e("Customer", e.getMessage());
		}
		// The hosting Activity's class name, for example example.ExampleHostActivity.
		appact = activity.getClass().getName();
		app_id = appId;
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	public String getImei() {
		return value(imei);
	}

	public String getImsi() {
		return value(imsi);
	}

	public String getDevice_name() {
		return value(device_name);
	}

	public String getDevice_type() {
		return value(device_type);
	}

	public String getOS_version() {
		return value(OS_version);
	}

	/**
	 * Width and height skip value because String.valueOf of an int is never null.
	 */
	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public String getCountry() {
		return value(country);
	}

	public String getLanguage() {
		return value(language);
	}

	public String getNet() {
		return value(net);
	}

	public String getApp_version() {
		return value(app_version);
	}

	public String getAppact() {
		return value(appact);
	}

	public String getApp_id() {
		return value(app_id);
	}
}
