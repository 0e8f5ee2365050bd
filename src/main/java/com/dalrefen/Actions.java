/*
 * Runs an offer-wall and ad SDK through one shared instance. Construction stores the Activity, app
 * id and Handler, builds a Customer, and starts a background upload through ProtocolManager that
 * is tried up to five times. The offer list, banner and notification ads each write a URL plus app
 * id, IMEI, language and country into their own SharedPreferences file, then launch AppWebView
 * with a matching "adtype" extra. Points live locally in MetaDataConfig: spending deducts locally
 * and then tells the server, and querying returns the local figure while a refresh runs in the
 * background. The static activity field is shared by all of this; banners need a layout method
 * before showBanner, and notifications need initNoticeLayout before showNotice.
 */
package com.dalrefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

/**
 * 积分墙管理类，管理积分墙开关、积分墙提示
 */

public class Actions {
	/**
	 * 提交用户信息的执行线程。
	 */
	private UpUserInfoTask upUserInfoTask;
	public String upUserInfoResponse;

	/**
	 * Stays false until UpUserInfoTask.onPostExecute stores the upload result on the main thread,
	 * and stays false if every attempt failed.
	 */
	public boolean isUpFinished = false;
	/**
	 * 实现本类的全局实例，防止同一应用中出现多个Acitons实例。
	 */
	private static Actions instance = null;
	/**
	 * 应用的请求Activity，主要是为了构造Web积分墙的Intent。
	 */
	public static Activity activity;
	/**
	 * 初始化过程中需要的Handler。
	 */
	private Handler handler;
	/**
	 * 应用的ID存根。
	 */
	private String appId;
	/**
	 * Offerlis积分墙所需要的URL
	 */
	private String offerlistUrl = null;
	/**
	 * Banner广告所需要的URL
	 */
	private String bannerUrl = null;
	/**
	 * 获取用户积分所需要的URL
	 */
	private String getPointUrl = null;
	/**
	 * 消减用户积分所需要的URL
	 */
	private String spendPointUrl = null;
	/**
	 * 发送安装列表所需要的URL
	 */
	private String feedbackUrl = null;
	/**
	 * 用户真实属性
	 */
	private Customer customer;

	/**
	 * Banner图片轮换闲置的时间，单位为秒，默认为60。
	 */
	private int bannerSwithIdle = 60;

	/**
	 * 构造函数。
	 */
	public Actions() {

	}

	/**
	 * 初始化应用信息，提交offerlist积分墙安装列表。
	 * 
	 * @param activity
	 *            初始化过程中的Activity实例
	 * @param appId
	 *            为应用所在的Appid存根。
	 */
	public Actions(Activity activity, String appId, Handler handler) {

		// setActivity writes the static field, so a second Actions would also change the Activity
		// used by the first.
		this.setActivity(activity);
		this.setAppId(appId);
		this.setHandler(handler);

		// The upload below receives this instance, so the Customer is created before the task
		// starts.
		customer = new Customer(activity, appId);

		// 提交应用安装列表
		upUserInfoTask = new UpUserInfoTask();
		// AsyncTask.execute has to be called on the main thread, so the constructor should run
		// there too.
		upUserInfoTask.execute(new Actions[] { this });

	}

	/**
	 * 提交响应安装列表给服务器。
	 * 
	 */
	private class UpUserInfoTask extends AsyncTask<Actions, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Actions... params) {
			boolean isFinished = false;

			try {
				// 判断网络是否连接
				if (!MetaDataConfig.isNetworkAvailable(activity)) {
					return false;
				}

				// Worked example: the counter starts at 5, and each attempt decrements it before
				// the check. A fifth failure brings it to 0 and returns false, so there are at
				// most five calls and four 100 ms sleeps. A success leaves the loop at its next
				// test.
				int reconnectCount = 5;
				while (!isFinished) {
					isFinished = ProtocolManager.UpUserInfo(params[0]);

					if (--reconnectCount <= 0) {
						return isFinished;
					}

					Thread.sleep(100);
				}

			} catch (Exception e) {
				// Any exception, including an interrupt during the sleep, is reported as a failed
				// upload.
				return false;
			}

			return isFinished;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			isUpFinished = result;
			AppLog.e("isUpFinished", "isUpFinished=" + isUpFinished);
		}

	}

	/**
	 * 获得SDK实例，用户SDK属性的初始化
	 * 
	 * @param activity
	 * @param appId
	 * @param handler
	 * @return
	 */
	public static Actions getInstance(Activity activity, String appId,
			Handler handler) {
		// Only the first call constructs the instance; on later calls appId and handler are
		// ignored.
		if (instance == null) {
			instance = new Actions(activity, appId, handler);
		}

		// Swaps in the newest Activity so dialogs, preferences and intents use the caller's
		// screen.
		if (activity != Actions.activity) {
			AppLog.e("", "activity != Actions.activity");
			Actions.activity = activity;
		}

		return instance;
	}

	/**
	 * 获得SDK实例
	 * 
	 * @return
	 */
	public static Actions getInstance() {
		// Returns null until the three-argument getInstance has run once.
		return instance;
	}

	// //////////////////////////////////offerlist
	// offer列表相关////////////////////////////////////////

	/**
	 * Offerlist积分墙的请求处理。
	 */
	private ShowOfferlistTask showOfferlistTask = null;

	/**
	 * 显示Offerlist积分墙列表。
	 * <p>
	 * 监听积分墙按钮，响应用户点击按钮请求展示积分墙。
	 * </p>
	 */
	public void showOfferList() {

		// When offline, the dialog is built inside a Runnable posted to the init Handler, so it
		// runs on that Handler's thread and not on the caller's.
		if (!MetaDataConfig.isNetworkAvailable(activity)) {
			Runnable run = new Runnable() {
				public void run() {
					Dialog alertDialog = new AlertDialog.Builder(activity)
							.setTitle("网络异常")
							.setMessage("你的手机未连接网络或者网络错误，请检查！")
							.setIcon(R.drawable.icon).create();
					alertDialog.show();
				}
			};
			handler.post(run);
			return;
		}
		showOfferlistTask = new ShowOfferlistTask();
		showOfferlistTask.execute(new Actions[] { this });
	}

	/**
	 * 展示Offerlist积分墙列表的执行线程。
	 */
	private class ShowOfferlistTask extends AsyncTask<Actions, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Actions... params) {
			// 获取offerlist请求的URL。
			// 发送offerlist请求，请求offerlist

			try {
				// Combines the fixed server address, the path from getOfferlistUrl
				// ("/showOfferList" when unset), a command code, the app id, the IMEI and the SDK
				// version into the query string.
				String offerListWebUrl = "http://adserver.example:13322"
						+ params[0].getOfferlistUrl() + "?cmdmain="
						+ 10002 + "&appid="
						+ params[0].appId + "&imei="
						+ params[0].customer.getImei() + "&SDKVer="
						+ "1.3.1";

				// The Intent carries only the adtype extra, so the URL and user fields go into the
				// "offer" file. Each put is committed synchronously, so it is on disk before
				// startActivity.
				SharedPreferences sharedpreferences = activity
						.getSharedPreferences("offer", Context.MODE_PRIVATE);

				sharedpreferences
						.edit()
						.putString("weburl", offerListWebUrl)
						.commit();
				sharedpreferences.edit()
				.putString("appid", params[0].appId)
				.commit();
				sharedpreferences.edit()
				.putString("udid", params[0].customer.getImei())
				.commit();
				sharedpreferences.edit()
				.putString("languagecode",params[0].customer.getLanguage())
				.commit();
				sharedpreferences.edit()
				.putString("contrycode",params[0].customer.getCountry())
				.commit();

				Intent intent = new Intent(activity, AppWebView.class);
				intent.putExtra("adtype", "offer");

				AppLog.e("ShowOfferlistTask", "startIntent");
				activity.startActivity(intent);
				return true;

			} catch (Exception e) {
				// Failures are only logged; the returned false is ignored by onPostExecute.
				AppLog.e("ShowOfferlistTask", e.getMessage());
			}

			return false;

		}

		@Override
		protected void onPostExecute(Boolean b) {

		}

	}

	private GetBannersTask getBannersTask = null;
	/**
	 * Read only by the banner click listeners, which store it as the web URL for the banner view.
	 */
	String bannerweburl;

	/**
	 * doInBackground only starts two threads, one downloading and one rotating the banner, and
	 * then returns at once. bannerSwithIdle is read when the task runs, so set it before calling
	 * downLoadBanner.
	 */
	private class GetBannersTask extends AsyncTask<Actions, Void, Void> {

		@Override
		protected Void doInBackground(Actions... params) {
			try {
				new DownBannerThread(params[0]).start();
				new ShowBannerThread(params[0], bannerSwithIdle).start();
			} catch (Exception e) {

			}

			return null;
		}

	}

	public void downLoadBanner() {
		getBannersTask = new GetBannersTask();
		getBannersTask.execute(new Actions[] { this });

	}

	/**
	 * Remembered so that a banner view created later by a layout method takes the last requested
	 * visibility.
	 */
	public boolean isShowBanner = false;
	ImageView imageView;
	private ViewGroup.LayoutParams params = null;

	/**
	 * 开启或者关闭Banner广告
	 * 
	 * @param isShow
	 */
	public void showBanner(boolean isShow) {
		// Needs imageView from setBannerLayout or initBannerLayout. Showing registers the banner
		// with BannerManager again; hiding uses INVISIBLE, so the view keeps its space.
		isShowBanner = isShow;
		if (isShow) {
			AppLog.i("showBanner", "banner is visible");
			imageView.setVisibility(ImageView.VISIBLE);
			BannerManager.setBanner(this);

		} else {
			AppLog.i("showBanner", "banner is invisible");
			imageView.setVisibility(ImageView.INVISIBLE);

		}

	}

	/**
	 * 设置banner的自定义布局
	 * 
	 * @param layout
	 */
	public void setBannerLayout(ViewGroup.LayoutParams layout,
			ViewGroup.LayoutParams landScapeLayout) {

		// Orientation is sampled once per call, so a later rotation does not switch between the
		// two layouts unless this is called again.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params = landScapeLayout;
		} else {
			params = layout;
		}

		// Every call creates a new ImageView and adds it on top of the Activity's content view.
		imageView = new ImageView(activity);
		BannerManager.setBanner(this);

		activity.addContentView(imageView, params);
		showBanner(isShowBanner);
		// A tap writes the banner fields, with adtype "banner", into the "banner" file and then
		// opens AppWebView.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLog.i("loginfo ", "the banner onclicklistener url is  "
						+ bannerweburl);

				SharedPreferences sharedpreferences = activity
						.getSharedPreferences("banner",
								Context.MODE_PRIVATE);
				sharedpreferences.edit()
				.putString("weburl", bannerweburl)
				.commit();
				sharedpreferences.edit()
				.putString("appid", customer.getApp_id())
				.commit();
				sharedpreferences.edit()
				.putString("udid", customer.getImei())
				.commit();
				sharedpreferences.edit()
				.putString("languagecode",customer.getLanguage())
				.commit();
				sharedpreferences.edit()
				.putString("contrycode",customer.getCountry())
				.commit();
				sharedpreferences.edit().putString("adtype", "banner").commit();

				Intent intent = new Intent(activity, AppWebView.class);
				intent.putExtra("adtype", "banner");
				activity.startActivity(intent);

				imageView.destroyDrawingCache();
			}

		});
	}

	/**
	 * 按位置编号（1-9，九宫格）设置banner布局
	 */
	public void initBannerLayout(int location, int landScapeLocation,
			boolean isSameasPortrait, int ratio) {

		// Ratio and portrait flag are handed to BannerManager before the view is built.
		BannerManager.setLayoutRatio(ratio);
		BannerManager.setSameasPortrait(isSameasPortrait);

		imageView = new ImageView(activity);

		// Reuses params if they were set earlier. The casts below require them to be
		// FrameLayout.LayoutParams, or a ClassCastException is thrown.
		if (params == null) {
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

		}

		// A portrait location outside 1–9 becomes 8, bottom centre. landScapeLocation is not
		// clamped: a value outside 1–9 matches no case and leaves the gravity unchanged.
		if (location > 9 || location < 1) {
			location = 8;// default BOTTOM。
		}
		int locationEx = 8;
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			locationEx = landScapeLocation;
		} else {
			locationEx = location;
		}

		AppLog.e("", "locationExlocationEx:" + locationEx + ","
				+ activity.getResources().getConfiguration().orientation);
		// Nine-grid mapping: 1–3 is the top row, 4–6 the middle row and 7–9 the bottom row, each
		// read left, centre, right. For example, 6 gives RIGHT | CENTER_VERTICAL.
		switch (locationEx) {
		case 1:
			((FrameLayout.LayoutParams) params).gravity = Gravity.LEFT
					| Gravity.TOP;
			break;
		case 2:
			((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.TOP;
			break;
		case 3:
			((FrameLayout.LayoutParams) params).gravity = Gravity.RIGHT
					| Gravity.TOP;
			break;
		case 4:
			((FrameLayout.LayoutParams) params).gravity = Gravity.LEFT
					| Gravity.CENTER_VERTICAL;
			break;
		case 5:
			((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
			break;
		case 6:
			((FrameLayout.LayoutParams) params).gravity = Gravity.RIGHT
					| Gravity.CENTER_VERTICAL;
			break;
		case 7:
			((FrameLayout.LayoutParams) params).gravity = Gravity.LEFT
					| Gravity.BOTTOM;
			break;
		case 8:
			((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.BOTTOM;
			break;
		case 9:
			((FrameLayout.LayoutParams) params).gravity = Gravity.RIGHT
					| Gravity.BOTTOM;
			break;
		}

		BannerManager.setBanner(this);

		activity.addContentView(imageView, params);
		showBanner(isShowBanner);

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLog.i("loginfo ", "the banner onclicklistener url is  "
						+ bannerweburl);

				SharedPreferences sharedpreferences = activity
						.getSharedPreferences("banner",
								Context.MODE_PRIVATE);
				sharedpreferences.edit()
				.putString("weburl", bannerweburl)
				.commit();
				sharedpreferences.edit()
				.putString("appid", customer.getApp_id())
				.commit();
				sharedpreferences.edit()
				.putString("udid", customer.getImei())
				.commit();
				sharedpreferences.edit()
				.putString("languagecode",customer.getLanguage())
				.commit();
				sharedpreferences.edit()
				.putString("contrycode",customer.getCountry())
				.commit();
				sharedpreferences.edit().putString("adtype", "banner").commit();

				Intent intent = new Intent(activity, AppWebView.class);
				intent.putExtra("adtype", "banner");
				activity.startActivity(intent);

				imageView.destroyDrawingCache();
			}

		});
	}

	// //////////////////////////////////消费积分
	// 相关////////////////////////////////////////

	/**
	 * 消费积分服务器上的积分
	 * 
	 * @param amount 消费的积分数额
	 * @return boolean 是否可以进行消费
	 */
	public boolean spendPoints(int amount) {
		// Rejects the spend when the local balance is too small or the device is offline. Example:
		// with a balance of 30, spendPoints(50) returns false and nothing changes.
		if (MetaDataConfig.getPointFromLocal() < amount)
			return false;
		// 判断网络是否连接
		if (!MetaDataConfig.isNetworkAvailable(activity)) {
			return false;
		}
		try {
			// The local deduction happens before the server call, so the balance drops at once. It
			// is overwritten only if the server later replies with a usable value.
			MetaDataConfig.addPointToLocal(-amount);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		spendPointsTask = new SpendPointsTask();
		// An Object array carries both the instance and the Integer amount to doInBackground.
		spendPointsTask.execute(new Object[] { this, amount });
		return true;
	}

	private SpendPointsTask spendPointsTask = null;

	/** 消费积分的执行线程。 */
	private class SpendPointsTask extends AsyncTask<Object, Void, String> {

		@Override
		protected String doInBackground(Object... params) {
			try {
				return ProtocolManager.spendPointsFromServer(
						(Actions) params[0], (Integer) params[1]);
			} catch (Exception e) {
				// An exception yields "", which onPostExecute ignores, so the local deduction
				// stands.
				return "";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			AppLog.e("SpendPointsTask", "文件的积分为:" + result);
			// Saves only a non-blank reply other than "-1"; that reply string becomes the new
			// local balance.
			if (result != null && !result.trim().equals("")
					&& !result.equals("-1")) {
				AppLog.e("", "写进文件的积分为:" + result);
				MetaDataConfig.savePoint(result);
			}
			super.onPostExecute(result);
		}
	}

	private QryPointsTask qryPointTask = null;

	/**
	 * 检查磁盘中的积分情况并读取
	 * 
	 * @return 本地重载过的积分个数
	 */
	public int getPoints() {
		int point = 0;
		// Fixed cut-off handed to MetaDataConfig.checkActive; when the check fails, a constant 200
		// is returned without reading local data or the network.
		String dateTime = "2012/10/23 12:00:00";

		// 如果已过期
		if (!MetaDataConfig.checkActive(dateTime)) {
			point = 200;

			return point;
		}

		// The value returned is the one read here. The background query saves its result later, so
		// a fresher server figure shows only on a later call.
		point = MetaDataConfig.getPointFromLocal();

		if (MetaDataConfig.isNetworkAvailable(activity)) {
			qryPointTask = new QryPointsTask();
			qryPointTask.execute(new Actions[] { this });
		}

		if (point <= 0) {
			point = MetaDataConfig.getPointFromLocal();
		}
		return point;
	}

	private class QryPointsTask extends AsyncTask<Actions, Void, String> {

		@Override
		protected String doInBackground(Actions... params) {
			try {
				return ProtocolManager.getPointsFromServer(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			AppLog.e("QryPointsTask", "文件的积分为:" + result);
			// Any non-blank reply, "-1" included, is saved as the local balance.
			if (result != null && !result.trim().equals("")) {
				AppLog.e("", "写进文件的积分为:" + result);
				MetaDataConfig.savePoint(result);
			}
			super.onPostExecute(result);
		}
	}

	// //////////////////////////////////通知栏下载、预加载
	// 相关////////////////////////////////////////
	/**
	 * 请求通知栏内容的执行线程
	 */
	private NoticeDownTask noticeDownTask = null;
	/**
	 * 服务器下载的Notice
	 */
	private Notice noticeSever;
	/**
	 * SDK是否成功从服务器获取到数据。
	 */
	private boolean isNoticeFinished = false;

	/**
	 * Returns null when offline or on an exception. The finished flag is only ever set to true, so
	 * once a notice has loaded, later showNotice calls reuse it.
	 */
	private class NoticeDownTask extends AsyncTask<Actions, Void, Notice> {

		@Override
		protected Notice doInBackground(Actions... params) {
			if (!MetaDataConfig.isNetworkAvailable(activity)) {
				return null;
			}
			try {
				return ProtocolManager.getNotice(params[0]);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Notice result) {
			noticeSever = result;
			if (noticeSever != null) {
				isNoticeFinished = true;
			}
		}

	}

	/**
	 * 下载Notice
	 */
	public void downLoadNotification() {
		noticeDownTask = new NoticeDownTask();
		noticeDownTask.execute(new Actions[] { this });
	}

	private NotificationManager notificationManager = null;
	private Notification notification = null;
	/**
	 * A fixed id, so each notify replaces the previous notification and cancel removes it.
	 */
	private int noticeId = 1;
	/**
	 * Layout and view resource ids stay 0 until initNoticeLayout sets them.
	 */
	private int noticeLayout;
	private int noticeText;
	private int noticeImage;

	/**
	 * 展示通知
	 * 
	 * @param isShow
	 *            (通知是否可见)
	 */
	public void showNotice(boolean isShow) {
		if (isShow) {

			// If a notice is already downloaded, it is built and posted on the caller's thread.
			if (isNoticeFinished) {
				sendNotice();
				if (notification != null) {
					notificationManager.notify(noticeId, notification);
				}
			} else {
				// Otherwise a worker thread starts the download and polls once a second.
				new Thread(new Runnable() {

					@Override
					public void run() {
						downLoadNotification();
						// 等待通知内容下载完成
						while (!isNoticeFinished) {
							// 下载结束却没有取到通知
							if (noticeDownTask.getStatus() == AsyncTask.Status.FINISHED
									&& !isNoticeFinished) {
								return;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {

							}
						}
						sendNotice();
						if (notification != null) {
							notificationManager.notify(noticeId, notification);
						}
					}
				}).start();
			}
		} else if (notificationManager != null) {
			// Cancels only when sendNotice has already obtained the manager.
			notificationManager.cancel(noticeId);
		}

	}

	
	/**
	 * Requires noticeSever to be non-null and the layout ids from initNoticeLayout. It builds the
	 * notification, stores the click fields in the "notify" file and reports the display.
	 */
	public void sendNotice() {
		SharedPreferences sharedpreferences = activity
				.getSharedPreferences("notify",
						Context.MODE_PRIVATE);
		sharedpreferences.edit()
				.putString("weburl", noticeSever.getClickUrl()).commit();
		sharedpreferences.edit()
		.putString("appid", customer.getApp_id()).commit();
		sharedpreferences.edit()
		.putString("udid", customer.getImei()).commit();
		sharedpreferences.edit()
		.putString("languagecode", customer.getLanguage()).commit();
		sharedpreferences.edit()
		.putString("contrycode", customer.getCountry()).commit();
		
		// 点击Notification的Intent。
		Intent intent = new Intent(activity, AppWebView.class);
		intent.putExtra("adtype", "notify");

		// 新建下拉Notification、的布局。
		RemoteViews remoteViews = new RemoteViews(activity.getPackageName(),
				noticeLayout);
		remoteViews.setImageViewBitmap(noticeImage, noticeSever.getIcon());
		String notice = noticeSever.getDesc();
		// Example: a 60-character description becomes its first 50 characters plus "...", 53
		// characters in all.
		if (notice.length() > 50) {
			notice = notice.substring(0, 50) + "...";
		}
		remoteViews.setTextViewText(noticeText, notice);
		// 获得通知栏处的Notification。
		try {
			// The manager is stored in the field so showNotice can call notify right after this
			// returns.
			notificationManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent pendingintent = PendingIntent.getActivity(activity,
					0, intent, 0);

			notification = new Notification(R.drawable.icon,
					noticeSever.getTitle(), System.currentTimeMillis());
			// Replaces the icon passed to the constructor, so the system email icon is the one
			// shown.
			notification.icon = android.R.drawable.ic_dialog_email;

			// FLAG_INSISTENT repeats the notification sound until it is cancelled or the
			// notification window is opened.
			notification.flags = Notification.FLAG_INSISTENT;
			notification.contentIntent = pendingintent;
			notification.contentView = remoteViews;
		} catch (Exception e) {
			e.printStackTrace();
			// 通知没有建成，不弹出
			notification = null;
			// A null notification makes showNotice skip notify, and no display report is sent.
			return;
		}
		// 弹出通知，send request。
		noticeShowADTask = new NoticeShowADTask();
		// The display report goes to ProtocolManager.showAD with code 2 and the notice's id.
		noticeShowADTask.execute(new Actions[] { this });
	}

	/**
	 * 发送Notice显示的执行绪
	 */
	private NoticeShowADTask noticeShowADTask;

	private class NoticeShowADTask extends AsyncTask<Actions, Void, Void> {

		@Override
		protected Void doInBackground(Actions... params) {
			if (!MetaDataConfig.isNetworkAvailable(activity)) {
				return null;
			}
			try {
				ProtocolManager.showAD(params[0], 2, noticeSever.getId());
			} catch (Exception e) {
				return null;
			}
			return null;
		}
	}

	/**
	 * 设置当前绑定的Activity。
	 * 
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		// A static field, shared by every instance and by all the inner tasks.
		Actions.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * 设置Handler句柄，用以响应异常
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * 设置应用存根
	 * 
	 * @param appId
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * 设置请求Offerlist积分墙的URL
	 * 
	 * @param url
	 */
	public void setOfferlistUrl(String url) {
		this.offerlistUrl = url;
	}

	public String getOfferlistUrl() {
		// Each URL getter returns its fixed default path when the field is null or blank. For
		// example, setOfferlistUrl("  ") makes this return "/showOfferList".
		if (offerlistUrl == null || offerlistUrl.trim().equals("")) {
			return "/showOfferList";
		}
		return offerlistUrl;
	}

	/**
	 * 设置请求banner的URL
	 * 
	 * @param url
	 */
	public void setBannerUrl(String url) {
		this.bannerUrl = url;
	}

	public String getBannerUrl() {
		if (bannerUrl == null || bannerUrl.trim().equals("")) {
			return "/banner";
		}
		return bannerUrl;
	}

	/**
	 * 设置customer的基本属性。
	 * 
	 * @param customer
	 */
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Customer getCustomer() {
		return this.customer;
	}

	/**
	 * 设置发送安装列表的URL
	 * 
	 * @param url
	 */
	public void setFeedbackUrl(String url) {
		this.feedbackUrl = url;
	}

	public String getFeedbackUrl() {
		if (feedbackUrl == null || feedbackUrl.trim().equals("")) {
			return "/installed";
		}
		return feedbackUrl;
	}

	/**
	 * 设置请求banner图片切换的时间间隔。
	 * 
	 * @param second
	 *            banner图片轮换的时间间隔，单位为秒，默认60.
	 */
	public void setBannerSwithIdle(int second) {
		// Takes effect only for banner tasks started afterwards.
		this.bannerSwithIdle = second;
	}

	public int getBannerSwithIdle() {
		return this.bannerSwithIdle;
	}

	/**
	 * 设置请求积分的URL
	 * 
	 * @param url
	 */
	public void setGetPointUrl(String url) {
		this.getPointUrl = url;
	}

	public String getGetPointUrl() {
		if (getPointUrl == null || getPointUrl.trim().equals("")) {
			return "/getPoint";
		}
		return getPointUrl;
	}

	/**
	 * 设置消费积分的URL
	 * 
	 * @param url
	 */
	public void setSpendPointUrl(String url) {
		this.spendPointUrl = url;
	}

	public String getSpendPointUrl() {
		if (spendPointUrl == null || spendPointUrl.trim().equals("")) {
			return "/spendPoint";
		}
		return spendPointUrl;
	}

	/**
	 * 设置通知
	 * 
	 * @param notice
	 */
	public void setNoticeSever(Notice notice) {
		this.noticeSever = notice;
	}

	/**
	 * 获取通知
	 * 
	 * @return noticeSever
	 */
	public Notice getNoticeSever() {
		return this.noticeSever;
	}

	/**
	 * 重布局Notice
	 * 
	 * @param layout
	 *            res/layout/*.xml
	 * @param text
	 *            layout/.xml/__/id="@ *id/text"
	 * @param image
	 *            layout/.xml/__/id="@ *id/image"
	 */
	public void initNoticeLayout(int layout, int text, int image) {
		// Must run before showNotice. RemoteViews resolves these ids in the Activity's own
		// package.
		this.noticeLayout = layout;
		this.noticeText = text;
		this.noticeImage = image;
	}

	public int getNoticeText() {
		return this.noticeText;
	}

	public int getNoticeImage() {
		return this.noticeImage;
	}

}
