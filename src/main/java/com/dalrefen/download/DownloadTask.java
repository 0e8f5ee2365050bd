/*
 * Runs one file download on its own thread. It asks the server for the file length, splits the
 * range into per-thread blocks and starts a FileDownloadThread for each. It then polls them once a
 * second and reports percent progress to the listener. All block threads share one TaskState, so
 * stopDownload ends the poll loop and signals them through the same volatile flag.
 */
package com.dalrefen.download;

import android.content.Context;

import com.dalrefen.AppLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

class DownloadTask extends Thread {
	
	private int fileSize = 0;
	/**
	 * Fixed at one, so the whole remaining file is one block.
	 */
	private int threadNum = 1;
	private int blockSize; // size of each thread download
	private int downloadSizeMore; // size of remainder
	private boolean finished;
	private int downloadedSize = 0;
	String fileName;
	private ClientDownloadListener downloadListener = null;
	private TaskState taskState = new TaskState();
	/**
	 * Bytes already downloaded by an earlier attempt. This is added to each block's start and to
	 * the progress numerator.
	 */
	private long alreadyDownloadSize = 0;
	private Context mContext = null;
	String urlStr;
	String threadNo;

	protected class TaskState {
		// flag to determine whether to stop downloading, true=downloading is stopping
		protected volatile boolean isStop = false;
	}

	public DownloadTask(String urlStr, String fileName, long downloadSize, ClientDownloadListener listener,Context context) {
		this.urlStr = urlStr;
		this.fileName = fileName;
		this.alreadyDownloadSize = downloadSize;
		this.downloadListener = listener;
		this.mContext = context;
		
		AppLog.d("DownloadTask","build DownloadTask url="+urlStr+",fileName="+fileName);
	}

	@Override
	public void run() {
		// Clears the flag on start, so a stopDownload call made before run begins has no effect.
		this.taskState.isStop = false;
		FileDownloadThread[] fds = new FileDownloadThread[this.threadNum];
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = null ;
			
			Proxy mProxy = DownloaderConnector.getProxy(mContext);
			if(mProxy!=null){
				 conn = (HttpURLConnection) url.openConnection(mProxy);
			}else{
				 conn = (HttpURLConnection) url.openConnection();
			}
			// Only 2xx responses proceed. This request sends no Range, so its length is the full
			// file size.
			int downFileCode = conn.getResponseCode();
			if(downFileCode < 200 || downFileCode >= 300){
				conn.disconnect();
				downloadListener.onDownloadFailed("下载连接过程中出现错误");
				return;
			}
			fileSize = conn.getContentLength();
			conn.disconnect();
			// getContentLength returns -1 when the length is unknown, and that case fails here.
			if (fileSize <= 0){
				downloadListener.onDownloadFailed("下载连接过程中出现错误");
				return;
			}
				// set the thread's download size
				this.blockSize = (fileSize / this.threadNum);
				// Example with three threads and 1000 bytes: blockSize is 333 and the remainder is
				// 1, so the last block ends at 3*333-1+1 = 999.
				this.downloadSizeMore = (fileSize % this.threadNum);
				File file = new File(fileName);
				// create download thread
				for (int i = 0; i < this.threadNum; i++) {
					FileDownloadThread fdt = null;
					if (i != this.threadNum - 1) {
						long beginPos = i * this.blockSize
								+ this.alreadyDownloadSize;
						long endPos = (i + 1) * this.blockSize - 1;
						fdt = new FileDownloadThread(url, file, beginPos,
								endPos, this.taskState, this.downloadListener,mContext);

					} else {
						long beginPos = i * this.blockSize
								+ this.alreadyDownloadSize;
						long endPos = (i + 1) * this.blockSize - 1
								+ this.downloadSizeMore;
						fdt = new FileDownloadThread(url, file, beginPos,
								endPos, taskState, downloadListener,mContext);
					}
					// A block reporting finished right after construction is taken as the whole
					// download being done, so progress 100 is reported and run ends.
					if (!fdt.isFinished()) {
						fdt.setName("Thread" + i);
						fdt.start();
						fds[i] = fdt;
					} else {
						downloadListener.onDownloadProgressChanged(100);
						return;
					}
				}
				this.finished = false;
				// examine whether download finished or not
				while (!this.finished && !this.taskState.isStop) {
					this.downloadedSize = this.downloadSizeMore;
					this.finished = true;
					for (int i = 0; i < fds.length; i++) {
						this.downloadedSize += fds[i].getDownloadSize();
						if (!fds[i].isFinished()) {
							this.finished = false;
						}
					}
					if ((downloadListener != null)
							&& (!this.taskState.isStop)) {
						// Percent is (downloadedSize + alreadyDownloadSize) / fileSize * 100,
						// truncated. For example, 100 polled bytes plus 400 earlier bytes of 1000
						// gives 50.
						downloadListener.onDownloadProgressChanged(
								Double.valueOf(
										((this.downloadedSize * 1.0)+this.alreadyDownloadSize)
												/ this.fileSize * 100.0)
										.intValue());
					}
					sleep(1000L);
				}
		} catch (Exception e) {
			// This also catches an interrupt during sleep, so interrupting this thread reports a
			// failure.
			downloadListener.onDownloadFailed("下载过程中出现错误");
		}
	}

	protected boolean isFinished() {
		return this.finished;
	}

	protected void stopDownload() {
		this.taskState.isStop = true;
	}

	protected boolean isStop() {
		return this.taskState.isStop;
	}
}
