/*
 * Waits for the installation of a downloaded package and then records it. initReceiver registers
 * one receiver per package name on the application context and adds the name to a static list.
 * onReceive ignores installs of other packages. For the expected package, it clears the download
 * notification, reports the install in the background, saves any positive point value the report
 * returns, and unregisters itself. initReceiver and onReceive keep hasReged true while any name is
 * still in the list.
 */
package com.dalrefen.download;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.Vector;

import com.dalrefen.Actions;
import com.dalrefen.AppLog;
import com.dalrefen.AppWebView;
import com.dalrefen.MetaDataConfig;
import com.dalrefen.ProtocolManager;

public class ActionReceiver extends BroadcastReceiver {
	/**
	 * Supplies adType and adId for the install report sent after the awaited package appears.
	 */
	private DownloadInfo downloadInfo;
	/**
	 * 等待安装的应用包名
	 */
	private String pkgName;

	public ActionReceiver(DownloadInfo di, String pkgName) {
		downloadInfo = di;
		this.pkgName = pkgName;
	}

	/**
	 * Set by initReceiver and onReceive to whether any package is still awaited; setRegReceiver
	 * can also overwrite it from outside.
	 */
	private static boolean hasReged = false;
	/**
	 * 已注册接收器的应用包名，每个应用一个接收器
	 */
	private static Vector<String> regPkgNames = new Vector<String>();

	public static boolean hasRegReceiver() {
		return hasReged;
	}

	public static void setRegReceiver(boolean reged) {
		hasReged = reged;
	}

	/**
	 * Sends the install report off the main thread; params must be the package name, adType and
	 * adId as Strings, in that order, to match the casts.
	 */
	class UpInstallInfoTask extends AsyncTask<Object, Void, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			return ProtocolManager.UpInstalledInfo(Actions.getInstance(),
					(String) params[0], (String) params[1], (String) params[2]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			AppLog.e("WiradQryPointsTask", "文件的积分为:" + result);
			// A null or non-positive result leaves the saved points unchanged.
			if (result != null && result > 0) {
				AppLog.e("", "写进文件的积分为:" + result);
				MetaDataConfig.savePoint(String.valueOf(result));
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onReceive(Context context, Intent aIntent) {
		String action = aIntent.getAction();
		String tempPkgName = "";
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			PackageManager pkm = context.getPackageManager();
			Intent it;
			try {
				String data = aIntent.getDataString();
				// The data string has the form "package:<name>", whose prefix is eight characters
				// long, so this leaves the bare package name.
				String appName = data.substring(8);
				tempPkgName = pkm.getPackageInfo(appName, 0).packageName;
				// 其他应用的安装，继续等待
				if (!tempPkgName.equals(pkgName)) {
					// Returning here also skips the unregister at the end, so the receiver stays
					// registered for its own package.
					return;
				}
				// When isAutoRun is set, the new app is launched; NEW_TASK is required because a
				// receiver's context has no activity task to start into.
				if (isAutoRun) {
					it = pkm.getLaunchIntentForPackage(tempPkgName);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(it);
				} else {
					Integer id = AppDownloader.AppPkgMapping.get(tempPkgName);
					if (id != null) {
						NotificationManager no = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						no.cancel(id);
					}
				}

				String adType = downloadInfo.adType;
				final String adId = downloadInfo.adId;
				upInstallInfoTask = new UpInstallInfoTask();
				upInstallInfoTask.execute(new Object[]{tempPkgName,adType,adId});
				AppWebView.appWebView.isInstalled = true;
				Integer id = AppDownloader.AppPkgMapping.get(tempPkgName);
				if (id != null) {
					NotificationManager no = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					no.cancel(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 接受安装完成信号
		regPkgNames.remove(pkgName);
		// Reached for any action other than PACKAGE_ADDED and after the awaited install, even if
		// handling threw, so each receiver acts on at most one matching event before it drops its
		// name and unregisters.
		setRegReceiver(!regPkgNames.isEmpty());
		context.unregisterReceiver(this);
	}

	protected static void initReceiver(Context context, DownloadInfo downloadInfo, String pkgName) {
		// A package that already has a waiting receiver is not registered twice, so repeated
		// install prompts for it share one receiver.
		if (regPkgNames.contains(pkgName))
			return;
		regPkgNames.add(pkgName);
		ActionReceiver.setRegReceiver(true);
		ActionReceiver tempReceiver = new ActionReceiver(downloadInfo, pkgName);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// PACKAGE_ADDED broadcasts carry a package: data URI, so a filter without this scheme
		// would match none of them.
		filter.addDataScheme("package");
		// Registered on the application context so the receiver outlives the activity that asked
		// for the download.
		context.getApplicationContext().registerReceiver(tempReceiver, filter);
		AppLog.e("initReceiver", "register receiver done");
	}

	private static boolean isAutoRun = false;
	
	private UpInstallInfoTask upInstallInfoTask = null;
}
