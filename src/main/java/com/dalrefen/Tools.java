/*
 * Helpers for the protocol calls: one flattens an exception and its stack trace into a single log
 * string, the other serializes Customer fields into the block that request bodies begin with.
 */
package com.dalrefen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Tools {

	public static String getExceptionMsg(Exception ex) {
		StackTraceElement[] elements = ex.getStackTrace();
		String msg = null;
		// Each stack frame goes on its own tab-indented line ending in CRLF.
		msg = "exception:" + ex.toString() + "\r\n";
		for (int i = 0; i < elements.length; i++) {
			msg += "\t\t" + elements[i].toString() + "\r\n";
		}
		return msg;
	}

	/**
	 * 获得用户的信息
	 * 
	 * @throws IOException
	 */
	public static byte[] getCustomerBytes(Customer customer) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		// Thirteen UTF strings in fixed order, which the server must read in the same order; a
		// null field makes writeUTF throw NullPointerException, and one over 65535 encoded bytes
		// throws UTFDataFormatException.
		dos.writeUTF(customer.getImei());
		dos.writeUTF(customer.getImsi());
		dos.writeUTF(customer.getDevice_name());
		dos.writeUTF(customer.getDevice_type());
		dos.writeUTF(customer.getOS_version());
		dos.writeUTF(customer.getWidth());
		dos.writeUTF(customer.getHeight());
		dos.writeUTF(customer.getCountry());
		dos.writeUTF(customer.getLanguage());
		dos.writeUTF(customer.getNet());
		dos.writeUTF(customer.getApp_version());
		dos.writeUTF(customer.getAppact());
		dos.writeUTF(customer.getApp_id());
		return baos.toByteArray();
	}
}
