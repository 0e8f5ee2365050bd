/*
 * Buffers a request body written through a DataOutputStream and wraps the server's reply for
 * reading. An empty reply leaves getDis returning null, so readers must check for it.
 */
package com.dalrefen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 协议的内容：请求体写入getDos()，服务器的应答由getDis()读出。
 */
public class Content {
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private DataOutputStream dos = new DataOutputStream(baos);
	private DataInputStream dis = null;

	public DataOutputStream getDos() {
		return dos;
	}

	public byte[] getBytes() {
		return baos.toByteArray();
	}

	/**
	 * @return 服务器应答的输入流，没有应答时为null
	 */
	public DataInputStream getDis() {
		return dis;
	}

	public void setResponse(byte[] response) {
		dis = response.length > 0 ? new DataInputStream(
				new ByteArrayInputStream(response)) : null;
	}
}
