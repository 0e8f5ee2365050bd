package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.dalrefen.Actions;

/**
 * A host app's Activity that embeds the SDK: banner, notice, points wall and points.
 */
public class ExampleHostActivity extends Activity {
	Actions actions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
		actions = Actions.getInstance(this, "app-1", new Handler());
		actions.setBannerSwithIdle(2);
		actions.initBannerLayout(8, 8, true, 100);
		actions.downLoadBanner();
		actions.showBanner(true);
		actions.initNoticeLayout(android.R.layout.activity_list_item,
				android.R.id.text1, android.R.id.icon);
		actions.showNotice(true);
	}

	/** The host's points-wall button. */
	void onPointsWall() {
		actions.showOfferList();
	}

	/** The host's shop: shows the points, then spends 10 of them. */
	String onShop() {
		return "getPoints() = " + actions.getPoints() + ", spendPoints(10) = "
				+ actions.spendPoints(10);
	}
}
