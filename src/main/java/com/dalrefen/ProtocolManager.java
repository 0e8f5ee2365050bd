/*
 * Runs each server call the same way: build a Protocol with a command code and an SDKVer header,
 * write the customer block from Tools.getCustomerBytes plus call-specific fields into the body,
 * POST it through a fresh URLConnector, then read typed fields back from the same Protocol's input
 * stream in the order the server writes them. Any exception is logged and the call falls back to
 * null, false, -1 or "", and the connector is always closed in finally. UpUserInfo stores the
 * feedback, get-point and spend-point paths on Actions that UpInstalledInfo, getPointsFromServer
 * and spendPointsFromServer append to the server base.
 */
package com.dalrefen;

import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class ProtocolManager {
	
	/**
	 * 获取通知
	 * @throws Exception
	 */
	public static Notice getNotice(Actions info) throws Exception {
		URLConnector urlConnector = null;
		Notice noti = null;
		try {
			String url = "http://adserver.example:13322/getNotice";
			Protocol pt = new Protocol(10008, "getNotification");
			pt.addHeader("SDKVer", "1.3.1");
			Customer cs = info.getCustomer();
			byte[] customerBytes = Tools.getCustomerBytes(cs);
			// The customer block comes first in the body; the server parses fields in write order.
			pt.getContent().getDos().write(customerBytes);
			
			urlConnector = new URLConnector();
			urlConnector.request(url, "POST", pt);
			// The reply is read from the Protocol's own Content after request(); a null stream
			// means there is no reply to parse.
			DataInputStream dis = pt.getContent().getDis();
			if (dis == null) {
				return noti;
			}
			// The first int is both the notice id and a sentinel: -1 means no notice and returns
			// null.
			int p = dis.readInt();
			if (p==-1) {
				return noti;
			}
			noti = new Notice();
			noti.setId(p);
			// Four UTF strings follow in fixed order: title, description, icon URL, click URL.
			noti.setTitle(dis.readUTF());
			noti.setDesc(dis.readUTF());
			noti.setIconUrl(dis.readUTF());
			noti.setClickUrl(dis.readUTF());

			// A second GET on the same connector fetches the icon; since noti is already set, a
			// failure here still returns the notice, only without an icon.
			urlConnector.request(noti.getIconUrl(), "GET", null);
			InputStream is = urlConnector.getInputStream();
			noti.setIcon(BitmapFactory.decodeStream(is));
			
		} catch (Exception ex) {
			AppLog.e("", Tools.getExceptionMsg(ex));
		} finally {
			if (urlConnector != null) {
				urlConnector.close();
			}
		}
		return noti;
	}
	
	
	/**
	 * 更新用户信息
	 * @throws Exception
	 */
	public static boolean UpUserInfo(Actions info) throws Exception {
		URLConnector urlConnector = null;
		try {
			String url = "http://adserver.example:13322/userInfo";
			Protocol pt = new Protocol(10000, "UpUserInfo");
			pt.addHeader("SDKVer", "1.3.1");
			Customer cs = info.getCustomer();
			byte[] customerBytes = Tools.getCustomerBytes(cs);
			pt.getContent().getDos().write(customerBytes);
			
			urlConnector = new URLConnector();
			urlConnector.request(url, "POST", pt);
			DataInputStream dis = pt.getContent().getDis();
			if (dis == null) {
				return false;
			}
			// Reply layout: offer list URL, banner count, banner URL, then count ints of IDs, then
			// get-point, spend-point and feedback paths. With count 2 that is UTF, int, UTF, int,
			// int, UTF, UTF, UTF.
			info.setOfferlistUrl(dis.readUTF());
			
			int bannerCount = dis.readInt();
			AppLog.e("", "bannerCount="+bannerCount);
			Vector<Integer> bannersID = new Vector<Integer>();
			info.setBannerUrl(dis.readUTF());
			// A zero or negative count reads no IDs and leaves BannerManager untouched.
			if (bannerCount > 0) {

				for (int i = 0; i < bannerCount; i++) {
					int id = dis.readInt();
					bannersID.add(id);
				}
				if (bannersID.size() > 0) {
					//setting the bannersID to banner manager 
					BannerManager.setBannersID(bannersID);
				}
			}
			info.setGetPointUrl(dis.readUTF());
			info.setSpendPointUrl(dis.readUTF());
			info.setFeedbackUrl(dis.readUTF());
			return true;
		} catch (Exception ex) {
			AppLog.e("", Tools.getExceptionMsg(ex));
		} finally {
			if (urlConnector != null) {
				urlConnector.close();
			}
		}
		// Reached only when an exception was caught.
		return false;
	}

	/**
	 * 安装程序成功之后，向服务器发送安装信息
	 */
	
	public static int UpInstalledInfo(Actions info, 
			String pkgName, String adType, String adId) {
		URLConnector urlConnector = null;
		try {
			String url = "http://adserver.example:13322" + info.getFeedbackUrl();
			Protocol pt = new Protocol(10005, "UpInstalledInfo");
			pt.addHeader("SDKVer", "1.3.1");
			Customer cs = info.getCustomer();
			byte[] customerBytes = Tools.getCustomerBytes(cs);
			pt.getContent().getDos().write(customerBytes);
			// After the customer block come three UTF strings: package name, ad type, ad ID; a
			// null argument makes writeUTF throw and the call returns -1.
			pt.getContent().getDos().writeUTF(pkgName);
			pt.getContent().getDos().writeUTF(adType);
			pt.getContent().getDos().writeUTF(adId);
			
			urlConnector = new URLConnector();
			urlConnector.request(url, "POST", pt);
			DataInputStream dis = pt.getContent().getDis();
			if (dis == null) {
				return -1;
			}
			// The points value is returned as is; -1 also means failure, so a server value of -1
			// cannot be told apart.
			int point = dis.readInt();
			AppLog.e("installed", "point = " + point);
			return point;
		} catch (Exception ex) {
			AppLog.e("", Tools.getExceptionMsg(ex));
		} finally {
			if (urlConnector != null) {
				urlConnector.close();
			}
		}
		return -1;
	}
	
	/**
	 * 获取横幅
	 * @throws Exception
	 */
	public static boolean getBanners(Actions info,
			String bannerUrl, int Id) throws Exception {
		URLConnector urlConnector = null;
		try {
			bannerUrl = "http://adserver.example:13322" + bannerUrl;
			Protocol pt = new Protocol(10001, "getBanners");
			pt.addHeader("SDKVer", "1.3.1");
			
			
			urlConnector = new URLConnector();
			Customer cs = info.getCustomer();
			byte[] customerBytes = Tools.getCustomerBytes(cs);
			// Unlike the other calls, the banner ID int precedes the customer block.
			pt.getContent().getDos().writeInt(Id);
			pt.getContent().getDos().write(customerBytes);
			
			
			urlConnector.request(bannerUrl, "POST", pt);
			DataInputStream dis = pt.getContent().getDis();
			if (dis == null) {
				return false;
			}
			// Click URL then image URL; the image URL is fetched as given, without the base prefix
			// added to bannerUrl.
			String clickUrl = dis.readUTF();
			String imgUrl = dis.readUTF();
			AppLog.e("", clickUrl+"  : " + imgUrl);
			
			urlConnector.request(imgUrl, "GET", null);
			InputStream is = urlConnector.getInputStream();
			Banner b = new Banner();
			b.setShowUrl(clickUrl);
			b.setId(Id);
			b.setBitmap(BitmapFactory.decodeStream(is));
			
			// The banner is saved only after both requests succeed; any exception returns false
			// without saving.
			BannerManager.saveBanner(b);
			
			return true;
		} catch (Exception ex) {
			AppLog.e("", Tools.getExceptionMsg(ex));
		} finally {
			if (urlConnector != null) {
				urlConnector.close();
			}
		}
		return false;
	}
	
	/**
	 * 从服务器获取用户的积分
	 */
	public static String getPointsFromServer(Actions info) {
		URLConnector urlConnector = null;
		try {
			String url = "http://adserver.example:13322" + info.getGetPointUrl();
			Protocol pt = new Protocol(10006, "getPointsFromServer");
			pt.addHeader("SDKVer", "1.3.1");
			Customer cs = info.getCustomer();
			byte[] customerBytes = Tools.getCustomerBytes(cs);
			pt.getContent().getDos().write(customerBytes);
			
			urlConnector = new URLConnector();
			urlConnector.request(url, "POST", pt);
			DataInputStream dis = pt.getContent().getDis();
			if (dis == null) {
				return "";
			}
			int point = dis.readInt();
			AppLog.e("installed", "point = " + point);
			// Points go back as a decimal string, with "" marking failure.
			return point+"";
		} catch (Exception ex) {
			AppLog.e("", Tools.getExceptionMsg(ex));
		} finally {
			if (urlConnector != null) {
				urlConnector.close();
			}
		}
		return "";
	}
	
	/**
	 * 向服务器请求花费了多少积分
	 * @param point
	 */
	public static String spendPointsFromServer(Actions info, int point) {
		URLConnector urlConnector = null;
		try {
			String url = "http://adserver.example:13322" + info.getSpendPointUrl();
			Protocol pt = new Protocol(10007, "spendPointsFromServer");
			pt.addHeader("SDKVer", "1.3.1");
			Customer cs = info.getCustomer();
			byte[] customerBytes = Tools.getCustomerBytes(cs);
			pt.getContent().getDos().write(customerBytes);
			
			// The spend amount follows the customer block.
			pt.getContent().getDos().writeInt(point);
			
			urlConnector = new URLConnector();
			urlConnector.request(url, "POST", pt);
			DataInputStream dis = pt.getContent().getDis();
			if (dis == null) {
				return "";
			}
			int spend = dis.readInt();
			return spend+"";
		} catch (Exception ex) {
			AppLog.e("", Tools.getExceptionMsg(ex));
		} finally {
			if (urlConnector != null) {
				urlConnector.close();
			}
		}
		return "";
	}
	
	/**
	 * 向服务器上报下载信息
	 * @param pkgBytes
	 */	 
	public static void reportDownload(byte[] pkgBytes) {
		URLConnector urlConnector = null;
		try {
			String url = "http://adserver.example:13322/report";
			Protocol pt = new Protocol(10009, "reportDownload");
			pt.addHeader("SDKVer", "1.3.1");
			// This body holds only the caller's bytes, with no customer block, and the reply is
			// not read.
			pt.getContent().getDos().write(pkgBytes);
			
			urlConnector = new URLConnector();
			urlConnector.request(url, "POST", pt);
		} catch (Exception ex) {
			AppLog.e("", Tools.getExceptionMsg(ex));
		} finally {
			if (urlConnector != null) {
				urlConnector.close();
			}
		}
	}
	
	/**
	 * 告诉服务器，展示的广告id
	 */	 
	public static void showAD(Actions info, int pid,int adid) {
		URLConnector urlConnector = null;
		try {
			String url = "http://adserver.example:13322/showAD";
			Protocol pt = new Protocol(10010, "showAD");
			pt.addHeader("SDKVer", "1.3.1");
			Customer cs = info.getCustomer();
			byte[] customerBytes = Tools.getCustomerBytes(cs);
			pt.getContent().getDos().write(customerBytes);
			// Placement ID then ad ID follow the customer block; the reply is ignored.
			pt.getContent().getDos().writeInt(pid);
			pt.getContent().getDos().writeInt(adid);
			AppLog.e("", "展示的广告id="+adid);
			urlConnector = new URLConnector();
			urlConnector.request(url, "POST", pt);
		} catch (Exception ex) {
			AppLog.e("", Tools.getExceptionMsg(ex));
		} finally {
			if (urlConnector != null) {
				urlConnector.close();
			}
		}
	}
}
