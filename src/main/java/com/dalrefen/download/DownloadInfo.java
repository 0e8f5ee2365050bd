/*
 * Holds the fields of one ad download event report. DownloadReport reads these package-visible
 * fields directly to encode them.
 */
package com.dalrefen.download;

import java.io.Serializable;

public class DownloadInfo implements Serializable {
	
	private static final long serialVersionUID = 7446356317803264119L;
	
	/**
	 * Holds one of the ReportType codes. If it is never set, the int default 0 equals
	 * DOWNLOAD_BEGIN.
	 */
	int reportType;
	String adType;
	String adId;
	String imei;
	String appid;
	int errorCode;
	/**
	 * Defaults to an empty string, as sdkVer has a non-null default, because every String field is
	 * passed to writeUTF when encoded, and writeUTF rejects null.
	 */
	String reportMsg = "";
	String sdkVer = "1.3.1";
	
	
	class ReportType{
		public static final int DOWNLOAD_BEGIN = 0;
		public static final int DOWNLOAD_SUCCESS = 1;
		public static final int DOWNLOAD_FAILED = 2;
		public static final int DOWNLOAD_CANCEL = 3;
	}
	
	/**
	 * Leaves adType, adId, imei and appid null, so they must all be set before the report is
	 * encoded.
	 */
	public DownloadInfo(){
		
	}
	
	public DownloadInfo(String adType,String adId,String imei,String appid){
		this.adType = adType;
		this.adId = adId;
		this.imei = imei;
		this.appid = appid;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}
	public String getReportMsg() {
		return reportMsg;
	}

	public void setReportMsg(String reportMsg) {
		this.reportMsg = reportMsg;
	}

	public String getAdType() {
		return adType;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
