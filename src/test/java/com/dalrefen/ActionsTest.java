package com.dalrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import java.util.Arrays;
import org.junit.Test;

public class ActionsTest extends SdkTestBase {

	@Test
	public void startReportsTheDeviceAndKeepsTheServersAnswer() throws Exception {
		final Actions actions = Actions.getInstance(host, "app-1", new Handler());
		await(() -> actions.isUpFinished);
		String request = server.requests("/userInfo").get(0);
		assertTrue(request, request.contains("cmdMain=10000") && request.endsWith("app=app-1"));
		assertEquals(Arrays.asList(1, 2), BannerManager.getBannersID());
		assertEquals("/showOfferList", actions.getOfferlistUrl());
	}

	@Test
	public void startWithTheServerDownLeavesTheSdkNotUp() throws Exception {
		server.stop();
		Actions actions = Actions.getInstance(host, "app-1", new Handler());
		Thread.sleep(1500);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(actions.isUpFinished);
		server.start();
	}
}
