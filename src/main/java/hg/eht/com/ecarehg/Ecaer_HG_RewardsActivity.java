/*
 * Shows the logged-in user's referral QR code and lets the user share an invitation link. onCreate
 * loads the stored user and derives a cache file path from the user id. init then either decodes
 * that file or starts a worker thread that downloads the image into the bitmap field and posts to
 * mHandler, which sets it on the UI thread. setShareContent and the two add...Platform methods
 * configure the shared UMSocialService before the Share button opens its panel.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import factory.JSONExchange;
import factory.LoadingProgress;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class Ecaer_HG_RewardsActivity extends Activity {

	private ImageView imageView;
	private JSONExchange jsonExchange;
	private HashMap<String, String> map;
	private TextView recommendPeople_C;
	private TextView recommendPrice_C;
	private TextView rewardPrice_C;
	private TextView people_num;
	private TextView rewardPrice_text;
	private TextView recommendPrice_text;
	private RelativeLayout recommendPrice;
	private RelativeLayout rewardPrice;
	private Button rule_bnt;
	private ImageView back;
	private UserClass userClass;
	private LoadingProgress datadialog;
	private TextView Share;
	/**
	 * The share contents from setShareContent and the platform list set on click both go to this
	 * one service instance.
	 */
	private final UMSocialService mController = UMServiceFactory
			.getUMSocialService("hg.eht.com.ecarehg");
	/**
	 * Static, so it is shared by every instance of the activity and rewritten on each onCreate.
	 */
	private static String ERIMAGE_FILE_NAME;
	private String ERurlpath;
	/**
	 * Written by the download thread and read by mHandler on the UI thread; it stays null until a
	 * download succeeds.
	 */
	private Bitmap bitmap = null;
	/**
	 * Suffix that ends up in the cached file name, as in 42_yh.jpg.
	 */
	private String ERtype = "yh";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置没有上边框
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecaer__hg__rewards);
		imageView = (ImageView) findViewById(R.id.image);
		// 将登录的用户取出来
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
				getApplicationContext());
		// 获取登录的用户
		userClass = sqliteCRUD.query();
		// For user id 42 this gives 42_yh.jpg, and ERurlpath becomes the external storage root
		// followed by /E_head/42_yh.jpg.
		ERIMAGE_FILE_NAME = userClass.getUserId() + "_" + ERtype + ".jpg";
		ERurlpath = Environment.getExternalStorageDirectory() + "/E_head/"
				+ ERIMAGE_FILE_NAME;
		// init must run after ERurlpath is set, since it tests that path to choose between the
		// local file and the download.
		init();
		// 设置分享内容
		setShareContent();
		// 添加微信平台
		addWXPlatform();
		addQQQZonePlatform();
	}

	private void setShareContent() {
		// One image resource serves all four share targets.
		UMImage urlImage = new UMImage(this, R.drawable.erweima_yh);
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent
				.setShareContent("E护通是您家的护理帮手,也是您为他人提供护理服务的平台。");
		weixinContent.setTitle("诚邀您加入E护通大家庭");
		// The target URL is the share_url resource plus the select_role page, with the user's
		// invitation code as recommendCode; for code ABC12 it ends in
		// mobile/select_role.html?recommendCode=ABC12. The same URL, text and title are repeated
		// for each target below.
		weixinContent
				.setTargetUrl(getResources().getString(R.string.share_url)
						+ "mobile/select_role.html?recommendCode="
						+ userClass.getInvitationCode());
		weixinContent.setShareImage(urlImage);
		mController.setShareMedia(weixinContent);
		// 设置朋友圈分享的内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia
				.setShareContent("E护通是您家的护理帮手,也是您为他人提供护理服务的平台。");
		circleMedia.setTitle("诚邀您加入E护通大家庭");
		circleMedia.setShareMedia(urlImage);
		circleMedia
				.setTargetUrl(getResources().getString(R.string.share_url)
						+ "mobile/select_role.html?recommendCode="
						+ userClass.getInvitationCode());
		mController.setShareMedia(circleMedia);
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent("E护通是您家的护理帮手,也是您为他人提供护理服务的平台。");
		qzone
				.setTargetUrl(getResources().getString(R.string.share_url)
						+ "mobile/select_role.html?recommendCode="
						+ userClass.getInvitationCode());
		qzone.setTitle("诚邀您加入E护通大家庭");
		qzone.setShareMedia(urlImage);
		mController.setShareMedia(qzone);
		// 设置QQ好友分享内容
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent
				.setShareContent("E护通是您家的护理帮手,也是您为他人提供护理服务的平台。");
		qqShareContent.setTitle("诚邀您加入E护通大家庭");
		qqShareContent.setShareMedia(urlImage);
		qqShareContent
				.setTargetUrl(getResources().getString(R.string.share_url)
						+ "mobile/select_role.html?recommendCode="
						+ userClass.getInvitationCode());
		mController.setShareMedia(qqShareContent);

	}

	// 添加qqzone平台
	private void addQQQZonePlatform() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// The same app id and key are passed to both the QQ and QZone handlers, and each is
		// registered with the social SDK through addToSocialSDK.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId, appKey);
		qqSsoHandler.addToSocialSDK();
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId,
				appKey);
		qZoneSsoHandler.addToSocialSDK();
	}

	// 微信平台设置
	private void addWXPlatform() {
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.addToSocialSDK();
		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	public void init() {
		File file = new File(ERurlpath);
		// A cached file skips the network; decodeFile runs on the UI thread here.
		if (file.exists()) {
			Bitmap bt = BitmapFactory.decodeFile(ERurlpath);
			imageView.setImageBitmap(bt);
		} else {
			// Otherwise the image is fetched off the main thread, since Android does not allow
			// network I/O on the UI thread.
			Thread thread = new Thread(loadHttpImageRunnable);
			thread.start();
		}
		// 设置返回键
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 设置分享
		Share = (TextView) findViewById(R.id.Share);
		Share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click limits the panel to these four targets, matching the handlers added
				// in onCreate.
				mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN,
						SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
						SHARE_MEDIA.QZONE);

				mController.openShare(Ecaer_HG_RewardsActivity.this, false);
			}
		});
	}

	/*************************** 请求网络加载图片 ***********************************************/
	Runnable loadHttpImageRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL myFileURL = new URL(getResources().getString(
						R.string.erweima_url)
						+ "upload_images/qrCode/c_"
						+ userClass.getUserId() + ".jpg");
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				// 设置超时间为6秒
				conn.setConnectTimeout(6 * 1000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				// 判断请求Url是否成功
				InputStream is = conn.getInputStream();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// decodeStream returns null for data it cannot decode, and that null is still
					// passed on to the image view.
					bitmap = BitmapFactory.decodeStream(is);
					Message msg = new Message();
					// mHandler does not read obj; any message triggers the update.
					msg.obj = 0;
					mHandler.sendMessage(msg);
				} else
					Toast.makeText(getApplication(), "网络异常,稍后再试", Toast.LENGTH_SHORT)
							.show();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread, where views may be touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			imageView.setImageBitmap(bitmap);
		}
	};

	/**
	 * Inflates the share layout into a focusable 250x400 popup and dims the activity window to
	 * alpha 0.7 while it shows. The back key restores alpha 1 and dismisses it.
	 */
	private void showPopupWindow(View view) {
		// 获取自定义布局文件的视图
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.share, null);
		// 创建PopupWindow实例,250,400分别是宽度和高度
		final PopupWindow popupWindow = new PopupWindow(contentView, 250, 400,
				true);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.7f;
		getWindow().setAttributes(params);
		// 自定义view添加触摸事件
		popupWindow.setTouchable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setFocusable(true);
		// The popup is placed at the top with offsets 200 and 140 here, and is also passed to
		// showAsDropDown below the given view at the end.
		popupWindow.showAtLocation(view, Gravity.TOP, 200, 140);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Full opacity is restored before dismissing; returning false still lets the key
				// event continue.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					WindowManager.LayoutParams params = getWindow()
							.getAttributes();
					params.alpha = 1f;
					getWindow().setAttributes(params);
					popupWindow.dismiss();
				}
				return false;
			}
		});
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false means the popup does not intercept touches, so they reach its
				// content normally.
				return false;
			}
		});

		popupWindow.setFocusable(true);// 设置允许获取焦点
		// A zero-alpha color gives the popup a fully transparent background.
		ColorDrawable dw = new ColorDrawable(0x00);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.showAsDropDown(view);
	}
}
