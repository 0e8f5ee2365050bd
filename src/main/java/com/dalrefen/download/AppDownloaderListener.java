package com.dalrefen.download;

public interface AppDownloaderListener {

	/**
	 * 开始下载
	 */
	public void onStartDownload();

	/**
	 * 下载完成
	 * @param filePath APK文件路径
	 */
	public void onDownloadSuccess(String filePath);
	/**
	 * 下载失败
	 * @param errorType 下载错误的类型
	 * @param errorMsg 错误的提示信息
	 */
	public void onDownloadFailed(int errorType, String errorMsg);
	/**
	 * 下载被取消
	 */
	public void onDownloadCanceled();
	
	public void onMd5AuthorizedFailed(String msg);
}
