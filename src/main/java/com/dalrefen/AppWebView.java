/*
 * Shows an ad page in a WebView. The page URL, app id and device id come from the
 * SharedPreferences file named by the intent's adtype extra, and the language and country codes
 * are appended as query parameters. Each page start that carries adid records that ad for the
 * download listener, and returning after an install reloads the page.
 */
package com.dalrefen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 广告页面（offer、banner、notify），页面中的应用下载交给AppDownloadListener。
 */
public class AppWebView extends Activity {
	/**
	 * Points at the most recently created page and is overwritten by each onCreate.
	 */
	public static AppWebView appWebView;

	public String currentAdtype;
	/**
	 * 用户将要下载的广告id和应用包名，取自广告页面地址的adid、adpackage参数。
	 */
	public String currentAdid = "";
	public String adpackage = "";
	public String udid;
	public String appid;
	/**
	 * 应用安装完成后置为true，回到页面时重新加载。
	 */
	public boolean isInstalled = false;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appWebView = this;
		currentAdtype = getIntent().getStringExtra("adtype");
		SharedPreferences sp = getSharedPreferences(currentAdtype,
				Context.MODE_PRIVATE);
		appid = sp.getString("appid", "");
		udid = sp.getString("udid", "");
		String url = sp.getString("weburl", "");
		// Joins with & when the stored URL already has a query, so a?x=1 becomes
		// a?x=1&languagecode=…&contrycode=…; otherwise the codes start with ?.
		url += (url.contains("?") ? "&" : "?") + "languagecode="
				+ sp.getString("languagecode", "") + "&contrycode="
				+ sp.getString("contrycode", "");

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Uri uri = Uri.parse(url);
				// Only URLs with an adid replace the current ad, so later pages without one keep
				// the last recorded ad and package.
				if (uri.getQueryParameter("adid") != null) {
					currentAdid = uri.getQueryParameter("adid");
					adpackage = uri.getQueryParameter("adpackage");
				}
			}
		});
		webView.setDownloadListener(new AppDownloadListener(this));
		setContentView(webView);
		webView.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isInstalled) {
			isInstalled = false;
			webView.reload();
		}
	}
}
