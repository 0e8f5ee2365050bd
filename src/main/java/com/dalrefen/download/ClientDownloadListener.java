/*
 * Callbacks from a DownloadTask: progress percentages and failure messages.
 */
package com.dalrefen.download;

interface ClientDownloadListener{

	public void onDownloadProgressChanged(int currentProgress);
	
	public void onDownloadFailed(String msg);
}
