/*
 * Encodes a download event into a fixed binary layout and hands the bytes to
 * ProtocolManager.reportDownload.
 */
package com.dalrefen.download;

import com.dalrefen.ProtocolManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DownloadReport {

	public static void reportAction(DownloadInfo reportInfo) {
		byte[] bytes = null;
		try {
			bytes = getReportInfoBytes(reportInfo);
		} catch (IOException e) {
			// If encoding fails, the report is dropped and nothing is sent.
			return;
		}
		ProtocolManager.reportDownload(bytes);
	}
	
	public static byte[] getReportInfoBytes(DownloadInfo reportInfo) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// The write order is the wire format, and a reader must match it. Each string is a 2-byte
		// length plus modified UTF-8, and each int is 4 bytes big-endian.
		dos.writeUTF(reportInfo.adType);
		dos.writeUTF(reportInfo.adId);
		dos.writeUTF(reportInfo.imei);
		dos.writeUTF(reportInfo.appid);
		dos.writeInt(reportInfo.reportType);
		dos.writeInt(reportInfo.errorCode);
		dos.writeUTF(reportInfo.reportMsg);
		dos.writeUTF(reportInfo.sdkVer);

		return baos.toByteArray();
	}
}
