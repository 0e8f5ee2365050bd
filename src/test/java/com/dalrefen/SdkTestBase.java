/*
 * Gives each Robolectric test a fresh SDK state, a running local ad server and a host Activity
 * with a fixed device id and registered storage stats, and stops the server after the test. The
 * helpers build on this setup. up() gets Actions and waits until it reports it is finished, and
 * openOfferPage() then catches the Activity that showOfferList starts and builds it as AppWebView.
 * await drives the main looper while it polls, so work posted to main-thread Handlers runs during
 * waits.
 */
package com.dalrefen;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.dalrefen.download.ActionReceiver;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** A host Activity and the ad server's stand-in, started anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected static final String IMEI = "860000000000001";
	protected AdServer server = new AdServer();
	protected Activity host;
	private NetworkInfo network;

	@Before
	public void startHost() throws Exception {
		// Sets the static Actions field instance to null and empties ActionReceiver's static
		// regPkgNames list, so static state left by one test does not carry into the next.
		Field instance = Actions.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ActionReceiver.setRegReceiver(false);
		Field waiting = ActionReceiver.class.getDeclaredField("regPkgNames");
		waiting.setAccessible(true);
		((java.util.List<?>) waiting.get(null)).clear();
		server.start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// A known device id lets tests match the imei that requests carry and look up
		// server.points by it.
		shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// Registers 100000 total, free and available blocks for both directories, so StatFs
		// queries on them report these counts.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The SDK started by the host, once /userInfo is answered. */
	protected Actions up() throws Exception {
		final Actions actions = Actions.getInstance(host, "app-1", new Handler());
		// Fails with AssertionError after about 10 s if isUpFinished never becomes true.
		await(() -> actions.isUpFinished);
		return actions;
	}

	/** The offer list as the host opens it: AppWebView on the offer page. */
	protected AppWebView openOfferPage() throws Exception {
		up().showOfferList();
		// Peeking leaves the Intent queued, so the next line can still take it off the queue.
		await(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent started = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(AppWebView.class, started).setup().get();
	}

	protected static WebView webViewOf(Activity page) {
		// Assumes the page's WebView is the first child of the content view, or the cast throws.
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first call remembers the network Robolectric reports as active, even when that call
		// turns the network off, so a later true can restore it after false set it to null.
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	/** The first link of the page at url, as the page's browser would follow it. */
	protected static String firstLink(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		// Only the first double-quoted href counts, and if none is found group(1) throws
		// IllegalStateException.
		link.find();
		// The link is resolved against the page's URL, so a relative
		// "/ad?adid=7&adpackage=com.example.game" becomes absolute on the same host and port.
		return new URL(new URL(url), link.group(1)).toString();
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of a 50 ms sleep plus one looper idle each, about 10 s in all, and the
		// condition is checked once more after the loop, so it can still pass if it became true
		// during the last round.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.call()) {
			throw new AssertionError("timed out");
		}
	}
}
