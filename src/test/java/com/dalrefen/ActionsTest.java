/*
 * Tests the SDK's Actions entry point against the local AdServer, using the SdkTestBase helpers.
 * The tests cover the start-up device report, the offer page and its offline dialog, and banner
 * placement, rotation and click. They also cover point spending, and posting, cancelling or
 * failing to fetch the notice.
 */
package com.dalrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActionsTest extends SdkTestBase {

	@Test
	public void startReportsTheDeviceAndKeepsTheServersAnswer() throws Exception {
		up();
		// The first /userInfo request must carry the IMEI after the command field and end with the
		// app id given to getInstance.
		String request = server.requests("/userInfo").get(0);
		assertTrue(request, request.contains("cmdMain=10000 imei=" + IMEI) && request.endsWith("app=app-1"));
		assertEquals(Arrays.asList(1, 2), BannerManager.getBannersID());
	}

	@Test
	public void startWithTheServerDownLeavesTheSdkNotUp() throws Exception {
		// With the server down, start-up fails, so after 1.5 s isUpFinished must still be false;
		// the server is restarted for later tests.
		server.stop();
		Actions actions = Actions.getInstance(host, "app-1", new Handler());
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(actions.isUpFinished);
		server.start();
	}

	@Test
	public void offerListOpensTheOfferPage() throws Exception {
		AppWebView page = openOfferPage();
		assertEquals("offer", page.currentAdtype);
		assertEquals(IMEI, page.udid);
		String url = shadowOf(webViewOf(page)).getLastLoadedUrl();
		// The page loads the stored offer URL with languagecode and contrycode appended by
		// AppWebView.
		assertTrue(url, url.startsWith(AdServer.BASE
				+ "/showOfferList?cmdmain=10002&appid=app-1&imei=" + IMEI + "&SDKVer=1.3.1&languagecode="));
	}

	@Test
	public void offerListOfflineShowsTheNetworkDialog() throws Exception {
		Actions actions = Actions.getInstance(host, "app-1", new Handler());
		setOnline(false);
		actions.showOfferList();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络异常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void bannersShowRotateHideAndOpenTheirPage() throws Exception {
		final Actions actions = up();
		actions.setBannerSwithIdle(1);
		// Ratio 50 should give half the screen width; the test then waits for banner 2 to follow
		// banner 1.
		actions.initBannerLayout(8, 8, true, 50);
		actions.downLoadBanner();
		actions.showBanner(true);
		ImageView banner = actions.imageView;
		await(() -> (AdServer.BASE + "/bannerPage?id=1").equals(actions.bannerweburl));
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, place.gravity);
		assertEquals(host.getResources().getDisplayMetrics().widthPixels / 2, place.width);
		assertEquals(View.VISIBLE, banner.getVisibility());
		await(() -> (AdServer.BASE + "/bannerPage?id=2").equals(actions.bannerweburl));

		// A click while banner 2 shows opens AppWebView with adtype banner and stores banner 2's
		// page as the banner weburl.
		banner.performClick();
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(AppWebView.class.getName(), started.getComponent().getClassName());
		assertEquals("banner", started.getStringExtra("adtype"));
		assertEquals(AdServer.BASE + "/bannerPage?id=2",
				host.getSharedPreferences("banner", Context.MODE_PRIVATE).getString("weburl", null));
		actions.showBanner(false);
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}

	@Test
	public void pointsStayBehindTheExpiryCheck() throws Exception {
		Actions actions = up();
		MetaDataConfig.savePoint("300");
		// Although 300 was just saved locally, getPoints must answer 200. A past expiry date is
		// inactive and a far future one active.
		assertEquals(200, actions.getPoints());
		assertFalse(MetaDataConfig.checkActive("2012/10/23 12:00:00"));
		assertTrue(MetaDataConfig.checkActive("2099/01/01 00:00:00"));
	}

	@Test
	public void spendingTakesLocalPointsAndSavesTheServersBalance() throws Exception {
		Actions actions = up();
		// The server holds 500; spending 120 of the local 300 drops the local balance to 180 at
		// once, then the balance 500 - 120 = 380 is saved.
		server.points.put(IMEI, 500);
		MetaDataConfig.savePoint("300");
		assertTrue(actions.spendPoints(120));
		assertEquals(180, MetaDataConfig.getPointFromLocal());
		await(() -> MetaDataConfig.getPointFromLocal() == 380);
	}

	@Test
	public void spendingIsRefusedWhenShortOrOffline() throws Exception {
		Actions actions = up();
		MetaDataConfig.savePoint("300");
		// Spending more than the local 300 is refused, and so is any spend while offline; neither
		// changes the balance or reaches /spendPoint.
		assertFalse(actions.spendPoints(1000));
		setOnline(false);
		assertFalse(actions.spendPoints(10));
		assertEquals(300, MetaDataConfig.getPointFromLocal());
		assertTrue(server.requests("/spendPoint").isEmpty());
	}

	@Test
	public void noticeIsPostedToldAndCancelled() throws Exception {
		Actions actions = up();
		actions.initNoticeLayout(android.R.layout.activity_list_item, android.R.id.text1, android.R.id.icon);
		actions.showNotice(true);
		final NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification notice = shadowOf(nm).getAllNotifications().get(0);
		// Inflates the notice's RemoteViews to read the title set on the text id given to
		// initNoticeLayout.
		View shown = notice.contentView.apply(host, new FrameLayout(host));
		assertEquals("安装游戏即得50积分", ((TextView) shown.findViewById(android.R.id.text1)).getText().toString());
		Intent click = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(AppWebView.class.getName(), click.getComponent().getClassName());
		assertEquals("notify", click.getStringExtra("adtype"));
		assertEquals(AdServer.BASE + "/ad?adid=7&adpackage=com.example.game",
				host.getSharedPreferences("notify", Context.MODE_PRIVATE).getString("weburl", null));
		// Showing the notice also sends one /showAD request ending with the notice's id.
		await(() -> server.requests("/showAD").size() == 1);
		assertTrue(server.requests("/showAD").get(0).endsWith("pid=2 adid=" + AdServer.NOTICE_ID));

		actions.showNotice(false);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void aNoticeThatCannotBeFetchedEndsItsWait() throws Exception {
		Actions actions = up();
		actions.initNoticeLayout(android.R.layout.activity_list_item, android.R.id.text1, android.R.id.icon);
		server.stop();
		actions.showNotice(true);
		// First waits for a notice thread to exist, then for it to end, so a failed fetch must not
		// leave it waiting.
		await(() -> noticeWaits() > 0);
		await(() -> noticeWaits() == 0);
		server.start();
		NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/** Threads that showNotice started and that still wait for the notice. */
	private static int noticeWaits() {
		// Counts frames in run methods of classes nested in Actions across all live threads, so a
		// thread holding several such frames counts more than once.
		int waits = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(Actions.class.getName() + "$") && frame.getMethodName().equals("run")) {
					waits++;
				}
			}
		}
		return waits;
	}
}
