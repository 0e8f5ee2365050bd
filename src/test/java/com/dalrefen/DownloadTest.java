/*
 * Tests the app download path from the offer page. The download helper opens the page, records the
 * first ad by starting its link, and passes an .apk link to the page's download listener. The
 * tests check the /report requests, the finished file's bytes against apkBytes, the install prompt
 * and notifications, and points earned by installs. They also cover cancelling from the
 * notification, resuming after a network cut or from a partial temp file, and refusing a repeated
 * or fourth download.
 */
package com.dalrefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import com.dalrefen.download.AppDownloader;
import com.dalrefen.download.DownloadActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadTest extends SdkTestBase {

	/** Follows the offer page's first ad, then that ad's link to url (its .apk link when null). */
	private AppWebView download(String url) throws Exception {
		AppWebView page = openOfferPage();
		WebView web = webViewOf(page);
		String ad = firstLink(shadowOf(web).getLastLoadedUrl());
		// Firing onPageStarted on the ad link makes the page record its adid and adpackage, which
		// the reports and installed requests then carry.
		shadowOf(web).getWebViewClient().onPageStarted(web, ad, null);
		shadowOf(web).getDownloadListener().onDownloadStart(url == null ? firstLink(ad) : url,
				"", "", "application/vnd.android.package-archive", AdServer.APK_SIZE);
		return page;
	}

	private List<String> reports() {
		return server.requests("/report");
	}

	private static File apk(String name) {
		File sd = new File(Environment.getExternalStorageDirectory(), "xbAppDownload/" + name);
		// Expected location: xbAppDownload on external storage when it is mounted, otherwise under
		// the app's files directory.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? sd
				: new File(RuntimeEnvironment.getApplication().getFilesDir(), "xbAppDownload/" + name);
	}

	private static byte[] apkBytes(int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// Each byte comes from AdServer.apkByte, so the file can be compared byte for byte at
			// every offset.
			bytes[i] = AdServer.apkByte(i);
		}
		return bytes;
	}

	@Test
	public void adPageDownloadsTheAppAndAsksToInstall() throws Exception {
		AppWebView page = download(null);
		// One download makes two reports, type=0 then type=1, each naming the recorded ad.
		await(() -> reports().size() == 2);
		String ad = " adtype=offer adid=7 imei=" + IMEI + " appid=app-1 ";
		assertTrue(reports().get(0), reports().get(0).contains(ad + "type=0"));
		assertTrue(reports().get(1), reports().get(1).contains(ad + "type=1"));
		assertArrayEquals(apkBytes(AdServer.APK_SIZE), Files.readAllBytes(apk("game.apk").toPath()));
		// No .temp file may remain once game.apk is complete.
		assertFalse(apk("game.apk.temp").exists());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk("game.apk")), install.getData());
		NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("下载完毕,点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Starting the finished link again shows a dialog whose positive button opens the
		// installer for the existing file.
		shadowOf(webViewOf(page)).getDownloadListener().onDownloadStart(AdServer.BASE + "/apk/game.apk",
				"", "", "", AdServer.APK_SIZE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(install.getData(), shadowOf(page).getNextStartedActivity().getData());
	}

	@Test
	public void installOfTheAdsAppTellsTheServerAndSavesItsPoints() throws Exception {
		WebView web = webViewOf(download(null));
		String reader = AdServer.BASE + "/ad?adid=8&adpackage=com.example.reader";
		shadowOf(web).getWebViewClient().onPageStarted(web, reader, null);
		// A second ad with its own package is downloaded, so each install can be matched to its
		// ad.
		shadowOf(web).getDownloadListener().onDownloadStart(firstLink(reader), "", "", "", 0);
		await(() -> reports().size() == 4);
		// An unrelated package earns nothing. Installing game and then reader raises the local
		// balance to 50 and then 80, each with one /installed request.
		install("com.example.other");
		install("com.example.game");
		await(() -> MetaDataConfig.getPointFromLocal() == 50);
		install("com.example.reader");
		await(() -> MetaDataConfig.getPointFromLocal() == 80);
		List<String> installed = server.requests("/installed");
		assertTrue(installed.toString(), installed.size() == 2
				&& installed.get(0).endsWith(" pkg=com.example.game adtype=offer adid=7 points=50")
				&& installed.get(1).endsWith(" pkg=com.example.reader adtype=offer adid=8 points=80"));
		// After the installs no notification remains.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	/**
	 * Registers the package with the shadow package manager, broadcasts ACTION_PACKAGE_ADDED, then
	 * idles the main looper so receivers run.
	 */
	private static void install(String pkg) {
		PackageInfo app = new PackageInfo();
		app.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void tappingTheDownloadNotificationCancelsTheDownload() throws Exception {
		server.apkPause = 100;
		download(null);
		await(() -> AppDownloader.Download_Map.containsKey("game"));
		Notification running = shadowOf(notifications()).getAllNotifications().get(0);
		// The notification's saved intent opens DownloadActivity, whose positive button must
		// remove the entry from Download_Map, clear the notification and lead to a type=3 report.
		Robolectric.buildActivity(DownloadActivity.class, shadowOf(running.contentIntent).getSavedIntent()).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppDownloader.Download_Map.containsKey("game"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertTrue(reports().get(1), reports().get(1).contains(" type=3 "));
	}

	@Test
	public void aDownloadCutByTheNetworkStartsAgainWhenItIsBack() throws Exception {
		server.apkPause = 100;
		AppDownloader.setReconnect(true);
		AppDownloader.setReconnect(false);
		download(null);
		// Once part of the temp file is written, both network and server go down for a second and
		// come back. The file must then finish with the right bytes, and the last request must not
		// ask again for the whole range 0-65535.
		await(() -> apk("game.apk.temp").length() > 0);
		setOnline(false);
		server.stop();
		Thread.sleep(1000);
		server.start();
		setOnline(true);
		await(() -> apk("game.apk").exists());
		assertArrayEquals(apkBytes(AdServer.APK_SIZE), Files.readAllBytes(apk("game.apk").toPath()));
		List<String> gets = server.requests("/apk/game.apk");
		assertFalse(gets.get(gets.size() - 1), gets.get(gets.size() - 1).endsWith("range=bytes=0-65535"));
	}

	@Test
	public void aPartialTempResumesFromItsLength() throws Exception {
		// A 10000-byte temp file from an earlier attempt must make the download ask only for
		// bytes=10000-65535.
		File temp = apk("game.apk.temp");
		temp.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(temp);
		out.write(apkBytes(10000));
		out.close();
		download(null);
		await(() -> apk("game.apk").exists());
		assertArrayEquals(apkBytes(AdServer.APK_SIZE), Files.readAllBytes(apk("game.apk").toPath()));
		assertTrue(server.requests("/apk/game.apk").toString().contains("range=bytes=10000-65535"));
	}

	@Test
	public void anAppLinkAfterAnAlreadyDownloadedFirstOneStillDownloads() throws Exception {
		// Sets AppDownloader's static mContext to null and installs a new instance of its private
		// check thread as downloadTaskCheck, both by reflection.
		Field context = AppDownloader.class.getDeclaredField("mContext");
		context.setAccessible(true);
		context.set(null, null);
		Constructor<?> check = Class.forName(AppDownloader.class.getName() + "$DownloadTaskCheckThread")
				.getDeclaredConstructor();
		check.setAccessible(true);
		AppDownloader.class.getField("downloadTaskCheck").set(null, check.newInstance());
		// game.apk already exists complete before its link is followed. After 3.5 s a reader.apk
		// link must still download with its type=0 and type=1 reports, while the check thread
		// stays alive.
		apk("game.apk").getParentFile().mkdirs();
		Files.write(apk("game.apk").toPath(), apkBytes(AdServer.APK_SIZE));
		WebView web = webViewOf(download(null));
		Thread.sleep(3500);
		shadowOf(web).getDownloadListener().onDownloadStart(AdServer.BASE + "/apk/reader.apk", "", "", "", 0);
		await(() -> apk("reader.apk").exists() && reports().size() == 2);
		assertTrue(reports().toString(), reports().get(0).contains(" type=0 ") && reports().get(1).contains(" type=1 "));
		assertTrue(((Thread) AppDownloader.downloadTaskCheck).isAlive());
	}

	@Test
	public void aRepeatedOrFourthDownloadIsRefused() throws Exception {
		server.apkPause = 200;
		WebView web = webViewOf(download(AdServer.BASE + "/apk/a.apk"));
		// After a.apk starts, a second a.apk is refused while b and v1.0/c start, filling three
		// slots.
		for (String path : new String[] { "a.apk", "b", "v1.0/c" }) {
			shadowOf(web).getDownloadListener().onDownloadStart(AdServer.BASE + "/apk/" + path, "", "", "", 0);
		}
		await(() -> AppDownloader.Download_Map.size() == 3);
		// With three running, a.apk is refused again as a repeat and d.apk as a fourth. Split
		// lengths 3 and 4 therefore mean two error=512 matches and three type=0 begin reports.
		for (String name : new String[] { "a", "d" }) {
			shadowOf(web).getDownloadListener().onDownloadStart(AdServer.BASE + "/apk/" + name + ".apk", "", "", "", 0);
		}
		String refusals = reports().toString();
		assertTrue(refusals, refusals.split("error=512").length == 3 && refusals.split(" type=0 ").length == 4);
		assertTrue(refusals, refusals.contains("type=2 error=512 msg=当前应用已在下载")
				&& refusals.contains("type=2 error=513 msg=最大下载数为3个"));
		// Iterates a copy of the map's values, so the map can change while each download stops.
		for (AppDownloader running : new java.util.ArrayList<AppDownloader>(AppDownloader.Download_Map.values())) {
			running.stopDownload();
		}
	}

	@Test
	public void anUnreachableAppReportsAFailure() throws Exception {
		// Its connection is cut only after the begin report: both reports share one DownloadInfo.
		ServerSocket unanswered = new ServerSocket(0);
		// A listening socket that never answers holds the download after its begin report. Closing
		// it ends the connection, and the second report must carry type=2 error=5.
		download("http://localhost:" + unanswered.getLocalPort() + "/apk/lost.apk");
		await(() -> reports().size() == 1);
		unanswered.close();
		await(() -> reports().size() == 2);
		assertTrue(reports().toString(), reports().get(1).contains(" type=2 error=5 "));
	}
}
