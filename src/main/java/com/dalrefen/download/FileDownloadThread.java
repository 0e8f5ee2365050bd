/*
 * Each instance fetches one inclusive byte range with a Range header, through the device proxy
 * when one is set, and writes the bytes at the same offset of the file. It stops early when the
 * shared task state is flagged stop. A cut-off stream or any exception is reported to the listener
 * as a failure. The finished flag and byte count are volatile so other threads can poll them.
 */
package com.dalrefen.download;

import android.content.Context;

import com.dalrefen.AppLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * 下载文件中beginPos到endPos的字节（HTTP Range），写入文件的相同位置。
 */
class FileDownloadThread extends Thread {
	private URL url;
	private File file;
	private long curPos;
	private long endPos;
	private DownloadTask.TaskState taskState;
	private ClientDownloadListener listener;
	private Context mContext;
	private volatile boolean finished;
	private volatile int downloadSize = 0;

	FileDownloadThread(URL url, File file, long beginPos, long endPos,
			DownloadTask.TaskState taskState, ClientDownloadListener listener,
			Context context) {
		this.url = url;
		this.file = file;
		this.curPos = beginPos;
		this.endPos = endPos;
		this.taskState = taskState;
		this.listener = listener;
		this.mContext = context;
		// An empty range, where beginPos is past endPos, counts as finished before the thread
		// runs.
		this.finished = beginPos > endPos;
	}

	@Override
	public void run() {
		RandomAccessFile raf = null;
		try {
			HttpURLConnection conn;
			Proxy mProxy = DownloaderConnector.getProxy(mContext);
			if (mProxy != null) {
				conn = (HttpURLConnection) url.openConnection(mProxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// Both ends are inclusive, so bytes=10000-65535 asks for 55536 bytes.
			conn.setRequestProperty("Range", "bytes=" + curPos + "-" + endPos);
			InputStream is = conn.getInputStream();
			raf = new RandomAccessFile(file, "rw");
			raf.seek(curPos);
			byte[] buffer = new byte[4096];
			int len;
			while (curPos <= endPos && !taskState.isStop
					&& (len = is.read(buffer)) != -1) {
				raf.write(buffer, 0, len);
				curPos += len;
				downloadSize += len;
			}
			is.close();
			// For example, range 0-65535 is complete once curPos reaches 65536; stopping short
			// without a stop request is a failure.
			finished = curPos > endPos;
			if (!finished && !taskState.isStop) {
				listener.onDownloadFailed("下载中断");
			}
		} catch (Exception e) {
			AppLog.e("FileDownloadThread", e.toString());
			listener.onDownloadFailed("下载过程中出现错误");
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
	}

	boolean isFinished() {
		return finished;
	}

	int getDownloadSize() {
		return downloadSize;
	}
}
