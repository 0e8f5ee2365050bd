/*
 * Plain holder for one banner: its id, the page opened on click and its image, which BannerManager
 * rotates.
 */
package com.dalrefen;

import android.graphics.Bitmap;

/**
 * 一条横幅广告：id、点击地址和图片。
 */
public class Banner {
	private int id;
	private String showUrl;
	private Bitmap bitmap;

	public void setId(int id) {
		this.id = id;
	}

	public String getShowUrl() {
		return showUrl;
	}

	public void setShowUrl(String showUrl) {
		this.showUrl = showUrl;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
