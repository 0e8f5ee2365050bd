/*
 * Passes web-view download requests to AppDownloader, together with the ad type, ad id, udid, app
 * id and package held by the linked AppWebView.
 */
package com.dalrefen;

import android.webkit.DownloadListener;

import com.dalrefen.download.AppDownloader;
import com.dalrefen.download.DownloadInfo;

/**
 * 广告页面的下载监听器。
 */
public class AppDownloadListener implements DownloadListener{

    AppWebView appWebView;
    /**
     * AppDownloadListener的默认构造函数。
     * @param appWebView 与监听器关联的视图。
     */
    public AppDownloadListener(AppWebView appWebView){
        this.appWebView = appWebView;
    }

    /**
     * 强制启动应用下载。
     * @param url 要下载文件的地址。
     * @param userAgent 执行用户的Agent。
     * @param contentDisposition 内容配置参数。
     * @param mimetype 必须遵守的媒体类型。
     * @param contentLength 文件长度。
     */
    public void onDownloadStart(final String url, String userAgent, final String contentDisposition,
            final String mimetype, final long contentLength) {
        String appName = "";
        // The name is set only for URLs containing ".apk"; it is the text after the last slash,
        // e.g. "…/x/game.apk?v=2" gives "game.apk?v=2". Otherwise, or when the only slash is at
        // index 0, it stays "".
        if(url.contains(".apk")){
            int index = url.lastIndexOf("/");
            if(index>0){
                appName = url.substring(index+1);
            }
        }

        DownloadInfo di = new DownloadInfo(appWebView.currentAdtype, appWebView.currentAdid, appWebView.udid, appWebView.appid);

        AppDownloader.downloadEvent(url, appWebView, appName, appWebView.adpackage, di);
        // Reconnect is enabled after the download event has been started.
        AppDownloader.setReconnect(true);
    }
}
