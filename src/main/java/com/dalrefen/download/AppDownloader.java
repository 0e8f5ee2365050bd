/*
 * Downloads APK files with a status-bar notification, checks them and opens the installer.
 * downloadApp keys each download by the name taken from its URL in the static Download_Map,
 * allowing at most three at once. It then posts the notification and runs a storage check whose
 * callbacks start a DownloadTask at zero or at the partial file's length. Progress goes through a
 * Handler that throttles notification updates and, at 100, strips the .temp suffix, checks the
 * optional MD5, reports success and launches the installer. When reconnect is on, a background
 * thread restarts stopped, unfinished downloads every three seconds.
 */
package com.dalrefen.download;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dalrefen.AppLog;
import com.dalrefen.MetaDataConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AppDownloader {
	/**
	 * Static and overwritten with the application context by each constructor; the Handler, the
	 * callbacks and the check thread all use it.
	 */
	private static Context mContext = null;
	private Notification notifi = null;
	private NotificationManager nm = null;
	/**
	 * Reused per file name through AppIdMapping, so a repeated download of the same file updates
	 * the same notification.
	 */
	private int notification_id = 0;
	private int downloadProgress = 0;
	private AppDownloaderListener downloadListener = null;
	private String downloadPath = "";
	private static final int Max_Allow_Download = 3;
	private static int notificationSerial = 0;
	/**
	 * Active downloads keyed by fileName; entries are removed on success, MD5 mismatch, failure
	 * notice or stopDownload, but kept by stopDownloadQuiet so the check thread can resume them.
	 */
	public static Hashtable<String, AppDownloader> Download_Map = new Hashtable<String, AppDownloader>();
	private static Hashtable<String, Integer> AppIdMapping = new Hashtable<String, Integer>();
	/**
	 * Package name to notification id, read by ActionReceiver to clear a download's notification
	 * once that package is installed; bounded through MappingPkgList.
	 */
	public static Hashtable<String, Integer> AppPkgMapping = new Hashtable<String, Integer>();
	private static Vector<String> MappingPkgList = new Vector<String>();
	private final int MAX_SAVED_PKG_MAPPING = 30;
	/**
	 * Last percentage shown in the notification, used to throttle updates.
	 */
	private int lastProgress = 0;
	private static final int Progress_Mini_Change = 5;
	private static final int Progress_Max_Progress = 100;

	public static final String Type_Cancel = "typeCancel";
	public static final String Type_Install = "typeInstall";
	public static final String Act_Type = "actType";
	public static final String App_Name = "appName";
	public static final String App_Id = "appId";
	public static final String App_Notify_Id = "notifyId";
	public static final String App_Download_Path = "downloadPath";

	/**
	 * Codes passed to onDownloadFailed for a file already downloading and for exceeding
	 * Max_Allow_Download; the other failure paths here use 1, 5 and 6.
	 */
	public static final int Is_Download_Repeat = 0x200;
	public static final int Is_Download_OverFlow = 0x201;

	private String fileUrl = "";
	private String appName = "";
	private String fileName = ""; // 根据fileUrl得到的唯一标识
	/**
	 * Expected MD5 in hex; null or empty skips the check after download.
	 */
	String md5 = null;

	private static boolean DISPLAY_UI = true;

	/**
	 * 开始下载
	 * 
	 * @param downloadUrl
	 * @param appName
	 * @param context
	 * @param listener
	 * @param md5String
	 * @param isNeedUIDisplay
	 */
	public static void downloadApp(String downloadUrl, String appName,String pkgName,
			Context context, AppDownloaderListener listener, String md5String,
			boolean isNeedUIDisplay) {
		String fileName = getFileName(downloadUrl);
		if (Download_Map.containsKey(fileName)) {
			// The caller only hears about the failure; the download already running is left
			// untouched.
			listener.onDownloadFailed(Is_Download_Repeat, "当前应用已在下载");
			AppLog.d("downloadApp", "app" + appName + " is downloading");
			return;
		} else if (Download_Map.size() >= Max_Allow_Download) {
			listener.onDownloadFailed(Is_Download_OverFlow, "最大下载数为"
					+ Max_Allow_Download + "个");
			AppLog.d("downloadApp", "max download is " + Max_Allow_Download);
			return;
		}
		
		AppDownloader downloader = new AppDownloader(downloadUrl, appName, fileName,pkgName,
				md5String, context);
		// 存储检查完成前就登记，同一应用不会被重复下载
		Download_Map.put(fileName, downloader);
		downloader.setDownloadListener(listener);
		// The notification must exist before tryStorage, since its failure callbacks call
		// downloadErrorNotify, which updates notifi through nm.
		downloader.startNotify();
		downloader.tryStorage();
		listener.onStartDownload();

	}

	/**
	 * 默认是界面显示
	 * 
	 * @param downloadUrl
	 * @param appName
	 * @param context
	 * @param listener
	 */
	public static void downloadApp(String downloadUrl, String appName,String pkgName,
			Context context, AppDownloaderListener listener) {
		downloadApp(downloadUrl, appName, pkgName,context, listener, null, DISPLAY_UI);
	}

	private AppDownloader(String downloadUrl, String appName, String fileName,
			String pkgName,String md5String, Context context) {
		mContext = context.getApplicationContext();
		fileUrl = downloadUrl;
		this.appName = appName;
		this.fileName = fileName;
		md5 = md5String;
		// The first time a file name is seen it takes the next serial (the first is 1); later
		// downloads of that file reuse it, so their notification and PendingIntent request code
		// replace the earlier ones.
		if (!AppIdMapping.containsKey(fileName)) {
			notificationSerial++;
			AppIdMapping.put(fileName, notificationSerial);
			notification_id = notificationSerial;
		} else {
			notification_id = AppIdMapping.get(fileName).intValue();
		}
		
		AppLog.e("AppDownloader", pkgName+"'s notification_id is " + notification_id);
		// Names are kept in insertion order in MappingPkgList; once it holds more than 30, the
		// oldest name's mapping is removed from AppPkgMapping.
		if(pkgName != null) {
			AppPkgMapping.put(pkgName, notification_id);
			MappingPkgList.add(pkgName);
			if(MappingPkgList.size() > MAX_SAVED_PKG_MAPPING) {
				AppPkgMapping.remove(MappingPkgList.get(0));
				MappingPkgList.remove(0);
			}
		}
	}

	private void setDownloadListener(AppDownloaderListener listener) {
		downloadListener = listener;
	}

	public AppDownloaderListener getDownloadListener() {
		return downloadListener;
	}

	@SuppressWarnings("deprecation")
	private void startNotify() {
		notifi = new Notification();
		notifi.icon = android.R.drawable.stat_sys_download;
		notifi.tickerText = appName + "正在下载，请稍候...";
		Intent message = getCancelIntent(mContext);
		// The notification id doubles as request code, so each download gets its own
		// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras when the same download is
		// notified again.
		contentIntent = PendingIntent.getActivity(mContext, notification_id,
				message, PendingIntent.FLAG_UPDATE_CURRENT);
		notifi.setLatestEventInfo(mContext, appName + "正在下载，请稍候...", "",
				contentIntent);
		nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notification_id, notifi);
	}

	/**
	 * Runs on the looper of the thread that created this AppDownloader; msg.what carries the
	 * percentage posted from the DownloadTask callback.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Example: with lastProgress at 10, a 13 is dropped and a 15 is shown; 100 always
			// passes, so completion is never skipped.
			if ((msg.what - lastProgress) < Progress_Mini_Change
					&& msg.what != Progress_Max_Progress) {
				return;
			}
			lastProgress = msg.what;
			downloadProgress = msg.what;
			notifi.setLatestEventInfo(mContext, appName + "正在下载", "已下载"
					+ msg.what + "%", contentIntent);
			nm.notify(notification_id, notifi);
			if (downloadProgress == Progress_Max_Progress) {
				File downloadFile = new File(downloadPath);
				// Example: /dir/game.apk.temp is renamed to /dir/game.apk and downloadPath follows
				// it, so the MD5 check and the installer both use the final name.
				if (downloadPath.endsWith(".temp")) {
					downloadPath = downloadPath.substring(0, downloadPath.length()
							- ".temp".length());
					File toFile = new File(downloadPath);
					AppLog.d("handleMessage", appName + "FileName change to "
							+ toFile);
					downloadFile.renameTo(toFile);
				}
				// fileMd5 returns null when the file cannot be read, which also counts as a
				// mismatch, so the file is deleted and the failure reported.
				if (md5 != null && md5.length() > 0
						&& !md5.equalsIgnoreCase(fileMd5(downloadPath))) {
					if (Download_Map.containsKey(fileName)) {
						Download_Map.remove(fileName);
					}
					downloadProgress = 0;
					new File(downloadPath).delete();
					String failMsg = "文件校验失败";
					if (downloadListener != null) {
						downloadListener.onMd5AuthorizedFailed(failMsg);
					}
					downloadErrorNotify(failMsg);
					return;
				}
				// The entry is removed before the listener runs, freeing the slot and letting the
				// same file be requested again.
				if (Download_Map.containsKey(fileName)) {
					Download_Map.remove(fileName);
				}

				if (downloadListener != null) {
					downloadListener.onDownloadSuccess(downloadPath);
				}
				downloadProgress = 0;
				notifi.icon = android.R.drawable.stat_sys_download_done;
				notifi.tickerText = appName + "下载完毕";
				// AUTO_CANCEL makes a tap open the installer and clear the notification together.
				notifi.flags = Notification.FLAG_AUTO_CANCEL;

				Intent notifyIntent = getInstallIntent(downloadPath);
				contentIntent = PendingIntent.getActivity(mContext,
						notification_id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notifi.setLatestEventInfo(mContext, appName, "下载完毕,点击安装",
						contentIntent);
				nm.notify(notification_id, notifi);
				// The installer is also opened at once; the notification keeps a second way to
				// reach it if that screen is dismissed.
				Intent intent = getInstallIntent(downloadPath);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}
	};
	private PendingIntent contentIntent;
	private DownloadTask downloadTask;

	/**
	 * Streams the file in 8 KB chunks and returns the digest as 32 lowercase hex digits, or null
	 * on any exception; b & 0xff gives 0 to 255, so each byte yields exactly two digits.
	 */
	private static String fileMd5(String path) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	static Intent getInstallIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + path),
				"application/vnd.android.package-archive");
		return intent;
	}

	private Intent getCancelIntent(Context context) {
		Intent it = new Intent();
		it.setClass(context, DownloadActivity.class);
		it.putExtra(App_Name, appName);
		// fileName goes under App_Id, the same key Download_Map uses for this download.
		it.putExtra(App_Id, fileName);
		it.putExtra(Act_Type, Type_Cancel);
		it.putExtra("ActivityType", 2);
		return it;
	}

	/**
	 * 做存储操作
	 */
	private void tryStorage() {
		// Each callback that proceeds sets downloadPath before calling download, and the Handler
		// later renames and checks that same path.
		StorageHandlerTask sh = new StorageHandlerTask(mContext, fileName,
				fileUrl, new StorageListener() {

					@Override
					public void onAlreadyDownload(String downloadDir) {
						AppLog.e("onAlreadyDownload", appName
								+ " already exists in " + downloadDir);
						downloadPath = downloadDir;
						download(downloadPath, 0);
					}

					@Override
					public void onDownloadNotFinished(String downloadDir) {
						AppLog.e("onDownloadNotFinished", appName
								+ " is download but not finished in "
								+ downloadDir);
						downloadPath = downloadDir;
						File f = new File(downloadPath);
						// Resumes at the partial file's byte length, which is how the check thread
						// continues a stopped download instead of restarting it.
						long startPosition = f.length();
						download(downloadPath, startPosition);
					}

					@Override
					public void onNotDownload(String downloadDir) {
						AppLog.e("onNotDownload", appName
								+ " is  not download,it will download in "
								+ downloadDir);
						downloadPath = downloadDir;
						download(downloadPath, 0);

					}

					@Override
					public void onStorageNotEnough(long neededSize,
							long sdSize, long romSize) {
						AppLog.e("onStorageNotEnough",appName
								+ "not enough size sdsize=" + sdSize + " romsize="
								+ romSize);
						String msg = "空间不足";
						if (downloadListener != null) {
							// Code 1 marks lack of space; code 5 is shared by the missing SD card
							// and the unreachable URL.
							downloadListener.onDownloadFailed(1, msg);
						}
						// downloadErrorNotify also drops the entry from Download_Map, so the same
						// file can be requested again.
						downloadErrorNotify(msg);
					}

					@Override
					public void onStorageCannotChmod() {
						AppLog.e("onStorageCannotChmod",appName + "rom can't chmod");
						String msg = "sd卡不存在";
						if (downloadListener != null) {
							downloadListener.onDownloadFailed(5, msg);
						}
						downloadErrorNotify(msg);
					}

					@Override
					public void onDownloadPathConnectError(String msg) {
						AppLog.e("onDownloadPathConnectError",appName + "无法连接到下载地址");
						if (downloadListener != null) {
							downloadListener.onDownloadFailed(5,
									appName + msg);
						}
						downloadErrorNotify("无法连接到下载地址");
					}
				});
		sh.start();
	}

	private void download(String downloadDir, long downloadSize) {
		// 存储检查期间已被取消
		if (Download_Map.get(fileName) != this) {
			// The identity check also ignores a downloader whose entry was replaced by a newer one
			// for the same file.
			return;
		}
		downloadTask = new DownloadTask(fileUrl, downloadDir, downloadSize,
				new ClientDownloadListener() {

					@Override
					public void onDownloadProgressChanged(int currentProgress) {
						// Progress is posted to the Handler so notification work happens on its
						// looper, not on the download thread.
						handler.sendEmptyMessage(currentProgress);
					}

					@Override
					public void onDownloadFailed(String msg) {
						AppLog.e("download",
								appName + "下载线程出错，错误原因：" + msg);
						// With reconnect on, the entry stays in Download_Map and only the
						// notification is cleared, so the check thread can resume the task;
						// otherwise the entry is removed and a failure notice shown. The listener
						// gets code 6 either way.
						if (isReconnect){
							stopDownloadQuiet();
						}else{
							stopDownload();
							downloadErrorNotify(msg);
						}
						if (downloadListener != null) {
							downloadListener
									.onDownloadFailed(6, msg);
						}

					}
				}, mContext);
		downloadTask.start();
	}

	/**
	 * 判断是否已经在下载目录存在
	 * 
	 * @param context
	 * @param url
	 * @param appName
	 * @return
	 */
	public static Intent appIsDownload(Context context, String url,
			String appName) {
		String storageName = getFileName(url);
		// No listener is needed because only checkIsCompleteForOutPackage is used; a null path
		// makes this method return null.
		StorageHandlerTask sh = new StorageHandlerTask(context, storageName,
				url, null);
		String path = sh.checkIsCompleteForOutPackage();
		if (path == null)
			return null;
		AppLog.d("appIsDownload", appName + " is exsist");
		return getInstallIntent(path);
	}

	public void stopDownload() {
		AppLog.d("stopDownload","stop download  cancel notify "
				+ notification_id);
		// downloadTask is still null if the storage check has not yet reached download.
		if(downloadTask != null) {
			downloadTask.stopDownload();
		}
		nm.cancel(notification_id);
		// Removing the entry frees a slot, and a later call to download on this instance then
		// returns at once.
		Download_Map.remove(fileName);
	}
	
	//停止下载并取消通知，但不从Download_Map中移除
	public void stopDownloadQuiet() {
		if(downloadTask != null) {
			downloadTask.stopDownload();
		}
		nm.cancel(notification_id);
	}

	/**
	 * 从完整的URL中截取下载文件的名称
	 * 
	 * @param urlStr
	 * @return
	 */
	private static String getFileName(String urlStr) {
		String retStr = "";
		try {
			URL url = new URL(urlStr);
			String path = url.getPath();
			// Example: path /a/b/game.apk gives start 4 and end 9, so game; in /a.b/game the dot
			// lies before the last slash, so the name runs to the end, again game. An unparseable
			// URL yields an empty string.
			int fileNameStart = path.lastIndexOf("/");
			int fileNameEnd = path.lastIndexOf(".");
			// 文件名没有后缀时取到路径末尾
			if (fileNameEnd <= fileNameStart) {
				fileNameEnd = path.length();
			}
			retStr = path.substring(fileNameStart + 1, fileNameEnd);
		} catch (Exception e) {

		}
		return retStr;
	}

	private void downloadErrorNotify(String msg) {
		Download_Map.remove(fileName);
		// The content intent is replaced with one built from an empty Intent, so the error
		// notification no longer leads to the cancel screen.
		PendingIntent tempIntent = PendingIntent.getActivity(mContext,
				notification_id, new Intent(),
				PendingIntent.FLAG_UPDATE_CURRENT);
		notifi.icon = android.R.drawable.stat_notify_error;
		notifi.tickerText = appName + "下载失败";
		notifi.setLatestEventInfo(mContext, appName + "下载失败", "", tempIntent);
		notifi.flags = Notification.FLAG_AUTO_CANCEL;
		nm.notify(notification_id, notifi);
	}

	public static void downloadEvent(final String url, final Context context,
			final String appName, final String packageName, final DownloadInfo di) {
		// When a finished file already exists, the user is asked whether to install it instead of
		// downloading again.
		final Intent downloadInstall = appIsDownload(context, url, appName);
		if(downloadInstall != null) {
			new AlertDialog.Builder(context)
			.setTitle("安装")
			.setMessage(appName + "已经下载是否现在安装?")
			.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			})
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The receiver is registered before the installer starts so the PACKAGE_ADDED
					// broadcast for this package is not missed.
					ActionReceiver.initReceiver(context,di,packageName);
					context.startActivity(downloadInstall);
				}
			}).show();
		} else {
			Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
			AppDownloader.startDownload(url, context, appName, packageName,di);
		}
	}

	public static void startDownload(final String url, final Context context,
			final String appName, final String pkgName,final DownloadInfo di){
		
		// Turns each listener callback into a DownloadReport with the matching ReportType; this
		// path sets no MD5, so no check is made.
		AppDownloader.downloadApp(url, appName,pkgName, context,
				new AppDownloaderListener() {
					
					@Override
					public void onStartDownload() {
						di.setReportType(DownloadInfo.ReportType.DOWNLOAD_BEGIN);
						di.setReportMsg("");
						DownloadReport.reportAction(di);
					}
					
					@Override
					public void onMd5AuthorizedFailed(String msg) {
						
					}
					
					@Override
					public void onDownloadSuccess(String filePath) {
						// Called from the Handler just before it opens the installer, so the
						// install receiver is already waiting.
						ActionReceiver.initReceiver(context,di,pkgName);
						di.setReportType(DownloadInfo.ReportType.DOWNLOAD_SUCCESS);
						di.setReportMsg("");
						DownloadReport.reportAction(di);
					}
					
					@Override
					public void onDownloadFailed(int errorType, String errorMsg) {
						di.setReportType(DownloadInfo.ReportType.DOWNLOAD_FAILED);
						di.setReportMsg(errorMsg);
						di.setErrorCode(errorType);
						DownloadReport.reportAction(di);
					}
					
					@Override
					public void onDownloadCanceled() {
						di.setReportType(DownloadInfo.ReportType.DOWNLOAD_CANCEL);
						di.setReportMsg("");
						DownloadReport.reportAction(di);
					}
				});
	}
	
	/**
	 * Volatile because the check thread reads it while other threads set it; it also picks a quiet
	 * stop over a failure notice when a download fails.
	 */
	public static volatile boolean isReconnect = false;
	/**
	 * 关闭重连时监控线程继续运行，只是不再重连，再次打开即可恢复
	 */
	public static void setReconnect(boolean flag) {
		isReconnect = flag;
		if(isReconnect) {
			// A Thread can be started only once; since run never returns, it stays alive after the
			// first start, and later calls only change the flag.
			if(!downloadTaskCheck.isAlive()) {
				downloadTaskCheck.start();
			}
		}
	}
	public static DownloadTaskCheckThread downloadTaskCheck = new DownloadTaskCheckThread();
	static class DownloadTaskCheckThread extends Thread {

		@Override
		public void run() {
			while(true) {
				try {
					// Polls every three seconds; an interrupt only cuts one wait short.
					sleep(3000);
				} catch (InterruptedException e) {
				}
				AppLog.e("", "下载监控线程运行中....,Download_Map size=" + Download_Map.size());
				// mContext is the application context stored by the most recent constructor.
				if(!isReconnect || !MetaDataConfig.isNetworkAvailable(mContext)) {
					continue;
				}
				// 遍历副本，下载完成时主线程会从Download_Map中移除
				Iterator<AppDownloader> iter = new Vector<AppDownloader>(Download_Map.values()).iterator();
				AppDownloader appdl;
				while(iter.hasNext()) {
					appdl = iter.next();
					// Only tasks stopped before finishing are restarted: tryStorage re-runs the
					// storage check, which resumes at the partial file's length, and startNotify
					// reposts the notification that stopDownloadQuiet cleared.
					if(appdl.downloadTask != null && !appdl.downloadTask.isFinished() && appdl.downloadTask.isStop()) {
						appdl.tryStorage();
						appdl.startNotify();
					}
				}
				
			}
		}
	};
}
