/*
 * Runs on its own thread to decide where an APK download should be stored and whether it is
 * already there. It first looks for "<title>.apk" or its ".temp" partial file under external
 * storage and then the app's internal files directory, and reports either case to the
 * StorageListener. If neither exists, it asks the server for the file size. It then picks external
 * storage when free space covers the size plus 2 MB, or else internal storage needing the size
 * plus 5 MB. Finally it reports the ".temp" target path. The found path and the partial-file flag
 * are kept in fields for checkIsCompleteForOutPackage.
 */
package com.dalrefen.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.dalrefen.AppLog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * @ClassName: StorageHandlerTask
 * @Description: 描述下载的保存路径<br>
 *               如果sdcard剩余空间够用，则保存到sdcard。<br>
 *               如果sdcard剩余空间不够用，则保存在内存卡中。<br>
 *               如果内存卡和sdcard均不够则提示。<br>
 */
class StorageHandlerTask extends Thread {

	/**
	 * 下载环境回调
	 */
	private StorageListener storageListener = null;

	/**
	 * 上下文
	 */
	private Context mContext = null;

	/**
	 * 下载到本地的路径
	 */
	private static final String DOWNLOAD_PATH = "/xbAppDownload/";

	/**
	 * 软件的大小
	 */
	private long softSize = 0;

	/**
	 * 1048576 bytes, so miniSdSize is 2097152 and miniRomSize is 5242880.
	 */
	private final static long M_BYTE = 1024 * 1024;

	/**
	 * sd卡最小剩余空间大小，保留2M以上
	 */
	static final int miniSdSize = (int) (2 * M_BYTE);

	/**
	 * 内存卡最小剩余空间大小，保留5M以上
	 */
	static final int miniRomSize = (int) (5 * M_BYTE);

	/**
	 * sd卡
	 */
	static String Sd_Type = "sd卡";

	/**
	 * 内存卡
	 */
	static String Rom_Type = "内存卡";

	/**
	 * 存储的名字
	 */
	private String storageName = "";

	/**
	 * 下载后存储的路径
	 */
	private String downloadPath = "";

	/**
	 * 下载完成的标志
	 */
	private final String downloadEndSign = ".apk";

	/**
	 * 外部在安装的时候调用，判断是否下载完成
	 */
	private boolean isDownloadNotComplete = false;

	/**
	 * 如果文件没有下载完成后回调，再加一个后缀用于标记
	 */
	protected final static String Unfinished_Sign = ".temp";

	/**
	 * 下载路径
	 */
	private String downloadUrl = "";

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param title
	 * @param url
	 * @param listener
	 */
	protected StorageHandlerTask(final Context context, final String title,
			final String url, final StorageListener listener) {
		this.storageListener = listener;
		this.mContext = context;
		this.downloadUrl = url;
		// The stored name always carries the .apk suffix, e.g. title "demo" gives "demo.apk", and
		// the partial file becomes "demo.apk.temp".
		this.storageName = title + downloadEndSign;
	}

	/**
	 * 连接下载地址
	 * 
	 * @param url
	 *            下载地址
	 * 
	 * @return 文件大小
	 */
	private long getFileSize(final String url) throws Exception {
		int downFileCode = -1;
		URL mURL = new URL(url);
		HttpURLConnection urlConn = null;
		// A non-null proxy from DownloaderConnector routes the size request through it; otherwise
		// a direct connection is opened.
		Proxy mProxy = DownloaderConnector.getProxy(mContext);
		if (mProxy != null) {

			urlConn = (HttpURLConnection) mURL.openConnection(mProxy);

		} else {
			urlConn = (HttpURLConnection) mURL.openConnection();
		}
		downFileCode = urlConn.getResponseCode();
		if (downFileCode >= 200 && downFileCode < 300) {
			// getContentLength returns -1 when the server sends no length, so a 2xx reply can
			// still yield -1, the same value returned for non-2xx codes.
			int fileSize = urlConn.getContentLength();
			urlConn.disconnect();
			return fileSize;
		}
		urlConn.disconnect();
		return -1;
	}

	/**
	 * 检测下载
	 */
	private void startCheck() {
		// An existing complete or partial file ends the check here, with no network request and no
		// storage selection.
		boolean isDown = checkIsDownload();
		if (isDown) {
			return;
		}
		boolean isCreate = createStorageDir();
		if (!isCreate) {
			return;
		}
	}

	public final void run() {
		startCheck();
	}

	/**
	 * 执行创建下载环境
	 * 
	 * @return 判断下载路径是否创建成功
	 */
	private boolean createStorageDir() {
		AppLog.e("", "begin createStorageDir,downloadUrl=" + downloadUrl);
		String downloadDir = "";
		boolean isSdCanUse = false;
		long sdAvailableSize = 0;
		long romAvailableSize = 0;
		try {
			// Any exception from the connection, including a malformed URL, is reported as a
			// connection error and stops setup.
			softSize = getFileSize(downloadUrl);
		} catch (Exception e) {
			// 下载路径连接出错
			storageListener.onDownloadPathConnectError("连接下载地址错误");
			return false;
		}
		if (isSdPresent()) {
			AppLog.e("", "sdcard exist");
			StatFs statfs = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());
			long blockSize = statfs.getBlockSize();
			long availableBlocks = statfs.getAvailableBlocks();
			// Both factors are long, so the product does not overflow int; e.g. 1000 free blocks
			// of 4096 bytes give 4096000 bytes.
			sdAvailableSize = availableBlocks * blockSize;
			AppLog.d("createStorageDir", "sd availaSize=" + sdAvailableSize + "softsize=" + softSize);
			// sd剩余空间足够，则加上2M的空间，目的是有2M的空间存储
			if (sdAvailableSize > softSize + miniSdSize) {
				downloadDir = Environment.getExternalStorageDirectory()
						+ DOWNLOAD_PATH;
				mkdir(downloadDir);
				isSdCanUse = true;
			}
		}
		if (!isSdCanUse) {
			AppLog.e("", "sdcard is not exist");
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			romAvailableSize = availableBlocks * blockSize;
			AppLog.d("createStorageDir", "rom" + romAvailableSize);
			// Internal storage has a larger 5 MB reserve. When it also fails, both measured sizes
			// are reported, with sdAvailableSize left at 0 if no card was mounted.
			if (romAvailableSize < softSize + miniRomSize) {
				storageListener.onStorageNotEnough(softSize, sdAvailableSize,
						romAvailableSize);
				return false;
			}
			// 内部存储的apk下载路径
			downloadDir = mContext.getFilesDir().getAbsolutePath()
					+ DOWNLOAD_PATH;
			mkdir(downloadDir);
			// 赋予读写权限
			File downloadFile = new File(downloadDir);
			// A non-zero chmod exit code aborts with onStorageCannotChmod. An IOException or
			// interruption is only printed, and setup still reports success below.
			final String command = "chmod 755 " + downloadFile.getAbsolutePath();
			Runtime runtime = Runtime.getRuntime();
			try {
				Process p = runtime.exec(command);
				int status = p.waitFor();
				if (status != 0) {
					storageListener.onStorageCannotChmod();
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The listener receives the full ".temp" file path, not just the directory.
		storageListener.onNotDownload(downloadDir + storageName
				+ Unfinished_Sign);
		return true;
	}

	/**
	 * 判断内存卡和sdcard是否有APK
	 * 
	 * @return 是否存在
	 */
	private boolean checkIsDownload() {
		// External storage is checked before internal, so when both hold the file the external
		// path wins; if neither does, downloadPath ends on the internal path.
		boolean isExist = false;
		// 外部存储的apk下载路径
		downloadPath = Environment.getExternalStorageDirectory()
				+ DOWNLOAD_PATH + storageName;
		isExist = isDownloadExistState(downloadPath);
		if (isExist) {
			return true;
		}
		// 内部存储的apk下载路径
		downloadPath = mContext.getFilesDir().getAbsolutePath() + DOWNLOAD_PATH
				+ storageName;
		isExist = isDownloadExistState(downloadPath);
		if (isExist) {
			return true;
		}
		return false;
	}

	/**
	 * 判断apk是否下载完整。只用于安装apk后，再判断是否存在文件和下载成功<br>
	 * 如果需要重新下载则回调。<br>
	 * 
	 * @return 下载完成的apk路径，否则为null
	 */
	protected String checkIsCompleteForOutPackage() {
		boolean isDownload = checkIsDownload();
		AppLog.d("checkIsCompleteForOutPackage", "app is download:"
				+ isDownload + " " + "is not complete:"
				+ isDownloadNotComplete);
		if (isDownload) {
			// The flag tells whether the file found is the unfinished temp file.
			if (isDownloadNotComplete) {
				return null;
			}
			return downloadPath;
		}
		return null;
	}

	/**
	 * 执行安装apk判断文件是否存在的服务
	 * 
	 * @param downloadDir
	 *            下载路径
	 * @return 是否存在
	 */
	private boolean isDownloadExistState(String downloadDir) {
		boolean isExist = false;
		File file = new File(downloadDir);
		File tempFile = new File(downloadDir + Unfinished_Sign);
		// A complete file takes precedence over a ".temp" file at the same path, and clears the
		// partial flag.
		if (file.exists()) {
			isExist = true;
			isDownloadNotComplete = false;
			if (storageListener != null) {
				storageListener.onAlreadyDownload(downloadDir);
			}
		} else if (tempFile.exists()) {
			isExist = true;
			AppLog.d(
					"checkIsCompleteForOutPackage",
					downloadDir + "　download size=" + tempFile.length() + " "
							+ "softSize:" + softSize);
			isDownloadNotComplete = true;
			if (storageListener != null) {
				storageListener.onDownloadNotFinished(downloadDir
						+ Unfinished_Sign);
			}
		}
		return isExist;
	}

	/**
	 * 判断sdcard是否存在
	 * 
	 * @return 是否已挂载
	 */
	private static boolean isSdPresent() {
		// Only the exact MEDIA_MOUNTED state counts, so a read-only mount is treated as absent.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 安全的创建文件夹结构
	 * 
	 * @param dir
	 *            路径
	 * @return 是否创建成功
	 */
	private boolean mkdir(final String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			// mkdirs also creates missing parent directories. The method returns true when the
			// directory already exists or creation succeeded.
			return file.mkdirs();
		}
		return true;
	}
}
