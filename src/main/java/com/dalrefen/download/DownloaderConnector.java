/*
 * Builds an HTTP proxy from the device's default proxy host and port. A null or empty host, or a
 * port of 0 or less, gives null, and callers then connect without a proxy.
 */
package com.dalrefen.download;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * 下载连接所用的代理。
 */
class DownloaderConnector {

	/**
	 * @return 设备网络设置的默认代理，没有时为null
	 */
	@SuppressWarnings("deprecation")
	static Proxy getProxy(Context context) {
		String host = android.net.Proxy.getHost(context);
		int port = android.net.Proxy.getPort(context);
		if (host == null || host.length() == 0 || port <= 0) {
			return null;
		}
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}
}
