/*
 * Polls once a second until the Actions instance reports its upload finished, then fetches each
 * listed banner id in order. Any exception stops the remaining fetches and is logged.
 */
package com.dalrefen;

/**
 * 用户信息提交完成后，逐个下载服务器给出的横幅。
 */
public class DownBannerThread extends Thread {
	private Actions info;

	public DownBannerThread(Actions info) {
		this.info = info;
	}

	@Override
	public void run() {
		try {
			while (!info.isUpFinished) {
				sleep(1000);
			}
			for (int id : BannerManager.getBannersID()) {
				ProtocolManager.getBanners(info, info.getBannerUrl(), id);
			}
		} catch (Exception e) {
			AppLog.e("DownBannerThread", Tools.getExceptionMsg(e));
		}
	}
}
