/*
 * Keeps the banner ids from the server and the downloaded banners in static lists. Each setBanner
 * call puts the next banner in the Actions image view, records its click URL and sizes the view
 * from the screen width.
 */
package com.dalrefen;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * 横幅广告的管理：保存服务器发来的横幅，轮换显示。
 */
public class BannerManager {
	private static Vector<Integer> bannersID = new Vector<Integer>();
	private static Vector<Banner> banners = new Vector<Banner>();
	private static int current = -1;
	/**
	 * 横幅宽度占屏幕宽度的百分比。
	 */
	private static int layoutRatio = 0;
	/**
	 * 横屏时是否保持竖屏时的宽度。
	 */
	private static boolean sameasPortrait = false;

	public static void setBannersID(Vector<Integer> ids) {
		bannersID = ids;
	}

	public static Vector<Integer> getBannersID() {
		return bannersID;
	}

	public static void saveBanner(Banner b) {
		banners.add(b);
	}

	public static void setLayoutRatio(int ratio) {
		layoutRatio = ratio;
	}

	public static void setSameasPortrait(boolean flag) {
		sameasPortrait = flag;
	}

	/**
	 * 把下一条横幅放进actions的ImageView。
	 */
	public static void setBanner(Actions actions) {
		if (banners.isEmpty()) {
			return;
		}
		// Cycles through the list: with 2 banners, current goes -1, 0, 1, 0, so starting at -1
		// makes the first call show index 0.
		current = (current + 1) % banners.size();
		Banner b = banners.get(current);
		Bitmap bitmap = b.getBitmap();
		actions.imageView.setImageBitmap(bitmap);
		actions.bannerweburl = b.getShowUrl();

		ViewGroup.LayoutParams lp = actions.imageView.getLayoutParams();
		if (lp == null || layoutRatio <= 0) {
			return;
		}
		DisplayMetrics dm = actions.imageView.getResources()
				.getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		// In landscape with sameasPortrait set, the shorter side, which is the height, is used as
		// the width basis.
		if (sameasPortrait && dm.widthPixels > dm.heightPixels) {
			screenWidth = dm.heightPixels;
		}
		// For example, a 720 px screen at ratio 50 gives 360 px, and a 320x50 bitmap then gets
		// height 360*50/320 = 56 after integer division.
		lp.width = screenWidth * layoutRatio / 100;
		lp.height = lp.width * bitmap.getHeight() / bitmap.getWidth();
		actions.imageView.setLayoutParams(lp);
	}
}
