package com.dalrefen;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A host Activity and the ad server's stand-in, started anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected AdServer server = new AdServer();
	protected Activity host;

	@Before
	public void startHost() throws Exception {
		Field instance = Actions.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server.start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? cm.getAllNetworkInfo()[0] : null);
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.call()) {
			throw new AssertionError("timed out");
		}
	}
}
