/*
 * Runs the sample host activity end to end under Robolectric with a local AdServer. It starts the
 * server and builds the activity, then uses waitFor to poll until each asynchronous SDK step has
 * happened: the device report, the banner image, the notice notification and the offer page start.
 * After each step it prints the result. Points are then read and spent through the host's shop,
 * and the server's logged requests are printed before it stops.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs ExampleHostActivity under Robolectric against the ad server's stand-in and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer();
		server.start();
		final ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
		waitFor(() -> host.actions.isUpFinished);
		System.out.println("getInstance: isUpFinished = " + host.actions.isUpFinished);

		ViewGroup content = host.findViewById(android.R.id.content);
		// The banner view is expected at index 1 of the content view, after the FrameLayout the
		// host set at index 0.
		final ImageView banner = (ImageView) content.getChildAt(1);
		waitFor(() -> banner.getDrawable() != null);
		banner.performClick();
		Intent bannerPage = shadowOf(host).getNextStartedActivity();
		System.out.println("banner: shown " + banner.getLayoutParams().width + "x" + banner.getLayoutParams().height
				+ ", click opens " + bannerPage.getComponent().getShortClassName() + " adtype="
				+ bannerPage.getStringExtra("adtype") + " on "
				+ host.getSharedPreferences("banner", Context.MODE_PRIVATE).getString("weburl", null));

		final NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification notice = shadowOf(nm).getAllNotifications().get(0);
		System.out.println("notice: posted \"" + notice.tickerText + "\", click opens "
				+ host.getSharedPreferences("notify", Context.MODE_PRIVATE).getString("weburl", null));

		host.onPointsWall();
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent offers = shadowOf(host).getNextStartedActivity();
		System.out.println("showOfferList: started " + offers.getComponent().getShortClassName() + " adtype="
				+ offers.getStringExtra("adtype") + " on "
				+ host.getSharedPreferences("offer", Context.MODE_PRIVATE).getString("weburl", null));
		System.out.println("points: " + host.onShop());

		// Leaves half a second for background requests still in flight, such as the spend, to
		// reach the server before its log is read.
		Thread.sleep(500);
		System.out.println("requests the stand-in answered:");
		List<String> requests = server.requests;
		// The list's monitor is held during iteration while server threads may still be recording
		// requests.
		synchronized (requests) {
			for (String request : requests) {
				System.out.println("  " + request);
			}
		}
		server.stop();
	}

	/**
	 * Polls up to 200 times, 50 ms apart, which is about 10 seconds, and idles the main looper
	 * after each sleep so that posted UI work runs. On timeout it returns without error, so the
	 * prints or assertions that follow must show the failure.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
