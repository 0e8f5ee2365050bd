/*
 * Stand-in for the ad server. The ad service is not part of this SDK and is not rebuilt: this is
 * a small HTTP server on 127.0.0.1:13322 (the JDK's com.sun.net.httpserver) that reads each request
 * in the order ProtocolManager writes it and answers in the order ProtocolManager reads it. It
 * serves the ad pages, banner and notice images and the apps to download (with Range), keeps each
 * device's points and logs every request it answers. Tests and the example start it themselves;
 * the JVM setting jdk.net.hosts.file=stubs/hosts points adserver.example at it.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class AdServer implements HttpHandler {
	public static final String BASE = "http://adserver.example:13322";
	public static final int APK_SIZE = 64 * 1024;
	public static final int NOTICE_ID = 31;
	/** The ads on the offer list: id, package, points an install earns. */
	public static final String[][] ADS = { { "7", "com.example.game", "50" },
			{ "8", "com.example.reader", "30" } };
	public static final int[] BANNERS = { 1, 2 };

	/** Every request answered, one line each. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Points per device (imei). */
	public final Map<String, Integer> points = new ConcurrentHashMap<String, Integer>();
	/** Pause between two 4 KB pieces of an app download, in ms. */
	public volatile int apkPause = 0;
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 13322), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The lines of requests to a path, e.g. "/report". */
	public List<String> requests(String path) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String line : requests) {
				if (line.startsWith(path + " ")) {
					found.add(line);
				}
			}
		}
		return found;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		DataInputStream in = new DataInputStream(ex.getRequestBody());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		String type = "application/octet-stream";
		String log = path + " cmdMain=" + ex.getRequestHeaders().getFirst("cmdMain");
		try {
			if (path.equals("/userInfo")) {
				String[] c = customer(in);
				log += " imei=" + c[0] + " model=" + c[2] + " screen=" + c[5] + "x" + c[6]
						+ " lang=" + c[8] + " app=" + c[12];
				out.writeUTF("/showOfferList");
				out.writeInt(BANNERS.length);
				out.writeUTF("/banner");
				for (int id : BANNERS) {
					out.writeInt(id);
				}
				out.writeUTF("/getPoint");
				out.writeUTF("/spendPoint");
				out.writeUTF("/installed");
			} else if (path.equals("/banner")) {
				int id = in.readInt();
				log += " id=" + id + " imei=" + customer(in)[0];
				out.writeUTF(BASE + "/bannerPage?id=" + id);
				out.writeUTF(BASE + "/img/banner" + id + ".png");
			} else if (path.equals("/getNotice")) {
				log += " imei=" + customer(in)[0];
				out.writeInt(NOTICE_ID);
				out.writeUTF("新游戏上线");
				out.writeUTF("安装游戏即得" + ADS[0][2] + "积分");
				out.writeUTF(BASE + "/img/notice.png");
				out.writeUTF(BASE + "/ad?adid=" + ADS[0][0] + "&adpackage=" + ADS[0][1]);
			} else if (path.equals("/installed")) {
				String imei = customer(in)[0];
				String pkg = in.readUTF(), adType = in.readUTF(), adId = in.readUTF();
				int earned = 0;
				for (String[] ad : ADS) {
					if (ad[0].equals(adId) && ad[1].equals(pkg)) {
						earned = Integer.parseInt(ad[2]);
					}
				}
				int balance = add(imei, earned);
				log += " imei=" + imei + " pkg=" + pkg + " adtype=" + adType + " adid=" + adId
						+ " points=" + balance;
				out.writeInt(balance);
			} else if (path.equals("/getPoint")) {
				String imei = customer(in)[0];
				log += " imei=" + imei;
				out.writeInt(add(imei, 0));
			} else if (path.equals("/spendPoint")) {
				String imei = customer(in)[0];
				int amount = in.readInt();
				int balance = add(imei, 0) < amount ? -1 : add(imei, -amount);
				log += " imei=" + imei + " amount=" + amount + " points=" + balance;
				out.writeInt(balance);
			} else if (path.equals("/report")) {
				log += " adtype=" + in.readUTF() + " adid=" + in.readUTF() + " imei=" + in.readUTF()
						+ " appid=" + in.readUTF() + " type=" + in.readInt() + " error="
						+ in.readInt() + " msg=" + in.readUTF() + " sdk=" + in.readUTF();
			} else if (path.equals("/showAD")) {
				log += " imei=" + customer(in)[0] + " pid=" + in.readInt() + " adid=" + in.readInt();
			} else if (path.equals("/showOfferList") || path.equals("/bannerPage")
					|| path.equals("/ad")) {
				type = "text/html; charset=utf-8";
				log += " " + query;
				body.write(page(path, query).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/img/")) {
				type = "image/png";
				int rgb = path.contains("banner1") ? 0xC62828 : path.contains("banner2") ? 0x1565C0 : 0x2E7D32;
				BufferedImage img = path.contains("banner")
						? new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB)
						: new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < img.getWidth(); x++) {
					for (int y = 0; y < img.getHeight(); y++) {
						img.setRGB(x, y, rgb);
					}
				}
				ImageIO.write(img, "png", body);
			} else if (path.startsWith("/apk/")) {
				requests.add(log + " range=" + ex.getRequestHeaders().getFirst("Range"));
				apk(ex);
				return;
			} else {
				requests.add(log + " not found");
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
		} catch (IOException e) {
			log += " unreadable: " + e;
		}
		requests.add(log);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
		OutputStream os = ex.getResponseBody();
		body.writeTo(os);
		os.close();
	}

	/** The device's values as Tools.getCustomerBytes writes them, imei first, appId last. */
	private static String[] customer(DataInputStream in) throws IOException {
		String[] values = new String[13];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readUTF();
		}
		return values;
	}

	private synchronized int add(String imei, int amount) {
		Integer now = points.get(imei);
		int balance = (now == null ? 0 : now) + amount;
		points.put(imei, balance);
		return balance;
	}

	private static String page(String path, String query) {
		StringBuilder html = new StringBuilder("<html><body>");
		for (int i = 0; i < ADS.length; i++) {
			String adLink = "/ad?adid=" + ADS[i][0] + "&adpackage=" + ADS[i][1];
			if (path.equals("/showOfferList")) {
				html.append("<a href=\"" + adLink + "\">安装得" + ADS[i][2] + "积分</a><br>");
			} else if (path.equals("/bannerPage") && has(query, "id=" + BANNERS[i])) {
				html.append("<a href=\"" + adLink + "\">详情</a>");
			} else if (path.equals("/ad") && has(query, "adid=" + ADS[i][0])) {
				html.append("<a href=\"/apk/" + apkName(ADS[i][1]) + "\">下载</a>");
			}
		}
		return html.append("</body></html>").toString();
	}

	private static boolean has(String query, String parameter) {
		return ("&" + query + "&").contains("&" + parameter + "&");
	}

	/** The app file of a package: com.example.game is game.apk. */
	public static String apkName(String pkg) {
		return pkg.substring(pkg.lastIndexOf('.') + 1) + ".apk";
	}

	/** The app's bytes, whole or the asked Range, in 4 KB pieces. */
	private void apk(HttpExchange ex) throws IOException {
		long from = 0, to = APK_SIZE - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			String[] fromTo = range.substring("bytes=".length()).split("-");
			from = Long.parseLong(fromTo[0]);
			if (fromTo.length > 1) {
				to = Math.min(to, Long.parseLong(fromTo[1]));
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + APK_SIZE);
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
		OutputStream os = ex.getResponseBody();
		try {
			byte[] piece = new byte[4096];
			for (long pos = from; pos <= to; pos += piece.length) {
				int len = (int) Math.min(piece.length, to - pos + 1);
				for (int i = 0; i < len; i++) {
					piece[i] = apkByte(pos + i);
				}
				os.write(piece, 0, len);
				os.flush();
				if (apkPause > 0) {
					Thread.sleep(apkPause);
				}
			}
			os.close();
		} catch (Exception e) {
			ex.close();
		}
	}

	/** Byte n of every app file. */
	public static byte apkByte(long n) {
		return (byte) (n * 31 + 7);
	}
}
