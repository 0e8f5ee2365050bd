/*
 * Data holder for one notification ad: id, title, description, the icon's URL and downloaded
 * bitmap, and the URL opened on click. Each field is null or 0 until its setter runs.
 */
package com.dalrefen;

import android.graphics.Bitmap;

/**
 * 服务器下发的通知栏广告。
 */
public class Notice {
	private int id;
	private String title;
	private String desc;
	private String iconUrl;
	private String clickUrl;
	private Bitmap icon;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
}
