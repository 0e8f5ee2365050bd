/*
 * Dialog activity opened from a download notification, which finishes at once unless the intent's
 * action type is the cancel type. Otherwise it asks the user. On the positive button it looks up
 * the running AppDownloader by the intent's app id, stops it and tells its listener the download
 * was canceled. Either button closes the activity.
 */
package com.dalrefen.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 点击下载通知时询问是否停止该下载。
 */
public class DownloadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppDownloader.Type_Cancel.equals(getIntent().getStringExtra(
				AppDownloader.Act_Type))) {
			finish();
			return;
		}
		final String appId = getIntent().getStringExtra(AppDownloader.App_Id);
		String appName = getIntent().getStringExtra(AppDownloader.App_Name);
		new AlertDialog.Builder(this).setTitle("取消下载")
				.setMessage("是否停止下载" + appName + "?")
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppDownloader downloader = AppDownloader.Download_Map
								.get(appId);
						if (downloader != null) {
							downloader.stopDownload();
							downloader.getDownloadListener().onDownloadCanceled();
						}
						finish();
					}
				}).show();
	}
}
