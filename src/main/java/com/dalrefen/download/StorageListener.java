package com.dalrefen.download;

/**
 * 下载环境回调
 */
interface StorageListener {

	/**
	 * 判断储存空间
	 * 
	 * @param softSize
	 *            下载软件的大小
	 * @param sdCanUse
	 *            sdCard剩余大小
	 * @param romCanUse
	 *            内存卡剩余大小
	 */
	void onStorageNotEnough(long softSize, long sdCanUse, long romCanUse);

	/**
	 * 执行创建存储位置成功
	 * 
	 * @param downloadDir
	 */
	void onNotDownload(String downloadDir);

	/**
	 * 下载尚未完成
	 * 
	 * @param downloadDir
	 */
	void onDownloadNotFinished(String downloadDir);

	/**
	 * 已经存在下载成功完成
	 * 
	 * @param downloadDir
	 */
	void onAlreadyDownload(String downloadDir);

	/**
	 * 下载到本地内存中没有访问权限，不能申请权限
	 */
	void onStorageCannotChmod();

	/**
	 * 下载地址连接出错
	 * 
	 * @param connectMSG
	 *            提示信息
	 */
	void onDownloadPathConnectError(String connectMSG);

}
