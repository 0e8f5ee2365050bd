/*
 * Holds one HttpURLConnection at a time. A request with a protocol message posts the message's
 * headers and body and buffers the whole reply into that message's Content. Without a protocol,
 * the caller reads the reply through getInputStream.
 */
package com.dalrefen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 与广告服务器的HTTP连接。
 */
public class URLConnector {
	private HttpURLConnection conn = null;

	/**
	 * 发送请求。protocol不为null时，其头部作为HTTP头、内容作为请求体发送，应答写回其内容。
	 */
	public void request(String url, String method, Protocol protocol)
			throws IOException {
		// Disconnects the previous connection first, so only the newest one is kept.
		close();
		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if (protocol == null) {
			return;
		}
		for (Map.Entry<String, String> h : protocol.getHeader().entrySet()) {
			conn.setRequestProperty(h.getKey(), h.getValue());
		}
		conn.setDoOutput(true);
		OutputStream os = conn.getOutputStream();
		os.write(protocol.getContent().getBytes());
		os.close();

		InputStream is = conn.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			answer.write(buffer, 0, len);
		}
		is.close();
		protocol.getContent().setResponse(answer.toByteArray());
	}

	/**
	 * Needs an earlier request call, since conn is null before it.
	 */
	public InputStream getInputStream() throws IOException {
		return conn.getInputStream();
	}

	public void close() {
		if (conn != null) {
			conn.disconnect();
			conn = null;
		}
	}
}
