/*
 * Loops while isRun, posting bannerPost to the Actions handler whenever info.isShowBanner is set,
 * so BannerManager.setBanner runs on the handler's thread, then sleeps bannerSwithIdle seconds.
 */
package com.dalrefen;

public class ShowBannerThread extends Thread{
	private Actions info;
	boolean isRun=true;
	private int bannerSwithIdle;
	
	public ShowBannerThread(Actions info, int showBannerSpace) {
		this.info=info;
		this.bannerSwithIdle = showBannerSpace;
		
	}
	@Override
	public void run() {
		while(isRun){
			if(info.isShowBanner){
			  	info.getHandler().post(bannerPost);
			  	AppLog.e("ShowBannerThread", "post a banner to show");
			}
			try {
				// An interrupt only ends the sleep early; stopping needs isRun set false.
				sleep(this.bannerSwithIdle*1000);
			} catch (InterruptedException e) {
			}
		}		
	}
	
	final Runnable bannerPost = new Runnable() {
		   public void run() {
		   	BannerManager.setBanner(info);
		   }
	};


}
