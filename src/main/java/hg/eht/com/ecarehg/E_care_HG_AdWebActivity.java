/*
 * Shows a web page given by the url extra, titled by the title extra, with an optional share
 * button backed by the Umeng social SDK. onCreate copies any non-null share extras over the empty
 * defaults and configures the WebView. It then loads the page, builds the share content from those
 * fields and registers the WeChat and QQ handlers that openShare offers, in that order. Leaving by
 * the back button or the back key goes through sqlSel. sqlSel opens the home page when a stored
 * user has an id and the login screen otherwise, each as a fresh task.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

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
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

public class E_care_HG_AdWebActivity extends E_caer_Hg_Activity {

	private Intent intent;
	private TextView title_text;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup is in one try, so an exception stops the remaining steps and is only printed.
		try {
			// requestWindowFeature must come before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_ecarehg_hg_ad_home_web);
			intent = getIntent();
			if(getIntent().getStringExtra("isShare") != null)
				isShare = getIntent().getStringExtra("isShare");
			if(getIntent().getStringExtra("shareIcon") != null)
				shareIcon = getIntent().getStringExtra("shareIcon");
			if(getIntent().getStringExtra("shareContent") != null)
				shareContent = getIntent().getStringExtra("shareContent");
			if(getIntent().getStringExtra("shareTitle") != null)
				shareTitle = getIntent().getStringExtra("shareTitle");
			if(getIntent().getStringExtra("shareUrl") != null)
				shareUrl = getIntent().getStringExtra("shareUrl");
			url = getIntent().getStringExtra("url");
			// An isShare extra of "1" hides the share button; when the extra is absent, isShare
			// stays "" and the button stays visible.
			if(isShare.equals("1")){
				findViewById(R.id.btn_right_bar).setVisibility(View.INVISIBLE);
			}
			
			findViewById(R.id.btn_right_bar).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Limits the share panel to the four platforms whose content setShareContent
					// prepared.
					mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.QQ,
							SHARE_MEDIA.QZONE);
					mController.openShare(E_care_HG_AdWebActivity.this, false);
				}
			});
			findViewById(R.id.back_button).setOnClickListener(
					new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							sqlSel();
						}
						
					});
			title_text=(TextView)findViewById(R.id.title_text);
			title_text.setText(getIntent().getStringExtra("title"));
			
			webView = (WebView) findViewById(R.id.yinlian_web);
			// Clearing the cache and history first makes each visit fetch the page fresh and
			// leaves no back stack inside the WebView.
			webView.clearCache(true);
			webView.clearHistory();

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setLightTouchEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setDatabaseEnabled(true);
			
			webView.setWebViewClient(new WebViewClient(){
				// Links load in this same WebView rather than an outside browser; returning true
				// marks the URL as handled.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,String url) {
					view.loadUrl(url);
					
					return true;
				}
				@Override
				public void onReceivedSslError(WebView view,SslErrorHandler handler,
						SslError error) {
					// Any certificate error cancels the load, so such a page shows nothing.
					handler.cancel();
				}
			});
			init();
			// Must follow the extras being read, since it copies the share fields at this moment.
			setShareContent();
			addWXPlatform();
			addQQQZonePlatform();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	private String url;

	/**
	 * Loads the url read in onCreate, so it must run after the WebView is looked up and
	 * configured.
	 */
	public void init() {


		webView.loadUrl(url);
	}
	/* 监听返回键 */

	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Only the back key runs sqlSel; other keys keep their usual handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				sqlSel();
				// Returning true consumes the key, so the default back behaviour never runs;
				// sqlSel finishes the activity itself.
				return true;
			}
		return super.onKeyDown(keyCode, event);
	}
	private JSONExchange jsonExchange = new JSONExchange();

	/**
	 * When the user table does not exist, or the stored user has no id, the login screen opens.
	 */
	private void sqlSel() {
		serveSqliteCRUD bss = new serveSqliteCRUD(this);
		if (bss.tabbleIsExist()) {
			UserClass user = bss.query();
			// The extra key "yes" is passed to the home page only on this logged-in path.
			if (user.getUserId() != null) {
				Intent intent = new Intent(E_care_HG_AdWebActivity.this,
						Ecare_HG_HomePage.class);
				intent.putExtra("key", "yes");
				 
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				Intent intent = new Intent(E_care_HG_AdWebActivity.this,
						Ecare_HG_Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		} else {
			Intent mainIntent = new Intent(E_care_HG_AdWebActivity.this,
					Ecare_HG_Login.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			E_care_HG_AdWebActivity.this.startActivity(mainIntent);
		}
		
		// Reached on every path, after the next screen has been started.
		finish();
	}
	private final UMSocialService mController = UMServiceFactory
			.getUMSocialService("hg.eht.com.serve");
	/**
	 * Field initializers run at construction, before onCreate, so these empty defaults are in
	 * place when the share extras are checked.
	 */
	private String shareIcon = "";
	private String isShare = "";
	private String shareContent = "";
	private String shareTitle = "";
	private String shareUrl = "";
	// 设置分享内容
	private void setShareContent() {
		// The same image, text, title and target URL go to WeChat, Moments, QZone and QQ.
		UMImage urlImage = new UMImage(this, shareIcon);

		WeiXinShareContent weixinContent = new WeiXinShareContent();
		 weixinContent
				.setShareContent(shareContent);
		weixinContent.setTitle(shareTitle);
		weixinContent.setTargetUrl(shareUrl);
		weixinContent.setShareImage(urlImage);
		mController.setShareMedia(weixinContent);
		
		// 设置朋友圈分享的内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia
				.setShareContent(shareContent);
		circleMedia.setTitle(shareTitle);
		circleMedia.setShareMedia(urlImage);
		circleMedia.setTargetUrl(shareUrl);
		mController.setShareMedia(circleMedia);
		// 设置QQ空间分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(shareContent);
		qzone.setTargetUrl(shareUrl);
		qzone.setTitle(shareTitle);

		qzone.setShareMedia(urlImage);
		mController.setShareMedia(qzone);
		// 设置QQ分享内容
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent
				.setShareContent(shareContent);
		qqShareContent.setTitle(shareTitle);
		qqShareContent.setShareMedia(urlImage);

		qqShareContent.setTargetUrl(shareUrl);
		mController.setShareMedia(qqShareContent);
		
	}
	/**
	 * Registers QQ and QZone single sign-on handlers with the SDK, using one shared app id and
	 * key.
	 */
	private void addQQQZonePlatform() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,appId,appKey);
		qqSsoHandler.addToSocialSDK();
		
		// 添加QQ空间的SSO授权支持
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,appId,
				appKey);
		qZoneSsoHandler.addToSocialSDK();
	}
	/**
	 * @功能描述 : 添加微信平台分享
	 */
	private void addWXPlatform() {
		// Two WeChat handlers share one id and secret; setToCircle(true) makes the second one
		// serve Moments.
		String appId = "YOUR_WECHAT_APP_ID";
		String appSecret = "YOUR_WECHAT_APP_SECRET";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
}
