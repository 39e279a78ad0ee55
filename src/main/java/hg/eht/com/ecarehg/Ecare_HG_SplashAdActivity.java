/*
 * Shows one splash ad picked at random from the stored ad list, counts down about five seconds on
 * the skip button, then sends the user to the home page or the login page depending on the locally
 * stored user. Before picking, the active ad list is swapped for the cached list when
 * JsonObjectFactory.isAdUpdate says so, and both image caches are cleared. timeRunnable and
 * mHandler form a one-second loop driven by count. Every exit (skip button, back key, end of
 * countdown) removes the pending tick first, then calls sqlSel, which finishes this activity.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 欢迎广告页
 */
public class Ecare_HG_SplashAdActivity extends Activity {

	ImageView img_main;
	Button next_button;

	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	private Handler handler = new Handler();

	String url = "" ;
	String isClick ;
	String isShare;
	String shareTitle;
	String shareContent;
	String shareIcon;
	String shareUrl;
	String imgUrl = "";
	/**
	 * Seconds left on the countdown; each tick lowers it by one until it reaches 1.
	 */
	int count = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_ad_splash);

		initImageLoader();
		mImageLoader = ImageLoader.getInstance();

		// All three placeholder states use the same user drawable, and RGB_565 stores 2 bytes per
		// pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user)
				.showImageForEmptyUri(R.drawable.user)
				.showImageOnFail(R.drawable.user).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		try {
			AppConfigPG app = AppConfigPG.sharedInstance();
			JSONArray advertList = new JSONArray(app.advertList);
			JSONArray advertCacheList = new JSONArray(app.advertCacheList);
			// When the ad list has changed, the caches are cleared so old ad images are not shown
			// again, and the cached list becomes the active list and is saved.
			if(JsonObjectFactory.isAdUpdate(advertList, advertCacheList)){
				mImageLoader.clearMemoryCache();
				mImageLoader.clearDiskCache();
				app.advertList = app.advertCacheList;
				advertList = new JSONArray(app.advertList);
				app.savePhotoListPreference();
			}
			
			int m = 0 ;
			if(advertList.length() >0){
				int n = advertList.length();
				// Math.random() is in [0,1), so the index is 0 to n-1; for example with n = 3 and
				// 0.7, 2.1 truncates to 2.
				m = (int) (Math.random() * n);
				JSONObject imgo = new JSONObject(advertList.get(m).toString());
				imgUrl = imgo.getString("imageUrl");
				url = imgo.getString("httpUrl");
				isClick = imgo.getString("isClick");
				isShare= imgo.getString("isShare");
				shareTitle=imgo.getString("shareTitle");
				shareContent= imgo.getString("shareContent");
				shareIcon= imgo.getString("shareIcon");
				shareUrl= imgo.getString("shareUrl");
			}
		} catch (Exception e) {
		}
		
		
		
		// If no ad was read, imgUrl keeps its initial empty value and the loader shows the
		// empty-URI drawable set above.
		ImageView imageView = (ImageView) this.findViewById(R.id.img_main);
		mImageLoader.displayImage(imgUrl, imageView, options);

		next_button = (Button) findViewById(R.id.next_button);
		next_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the pending tick first keeps the countdown from calling sqlSel a second
				// time after this one.
				handler.removeCallbacks(timeRunnable);
				sqlSel();
			}
		});
		// An ad whose isClick is "1" cannot be opened; otherwise tapping it stops the countdown
		// and opens the ad page with its share fields.
		if("1".equals(isClick)){
			findViewById(R.id.next_detail).setEnabled(false);
		}
		findViewById(R.id.next_detail).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						handler.removeCallbacks(timeRunnable);
						Intent intent = new Intent(
								Ecare_HG_SplashAdActivity.this,
								E_care_HG_AdWebActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("title", "e护通");
						intent.putExtra("url", url);
						intent.putExtra("isShare", isShare);
						intent.putExtra("shareTitle", shareTitle);
						intent.putExtra("shareContent", shareContent);
						intent.putExtra("shareIcon", shareIcon);
						intent.putExtra("shareUrl", shareUrl);
						startActivity(intent);
					}
				});

		// The first tick runs one second after creation.
		handler.postDelayed(timeRunnable, 1000);
	}

	/**
	 * Only posts message 0 to mHandler; both run on the main thread, so count is changed from a
	 * single thread.
	 */
	Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {

			try {
				mHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// With count at 5, ticks show 4, 3, 2, 1 at one to four seconds, and the fifth tick
			// finds count at 1 and routes.
			if (count > 1) {
				count--;
				next_button.setText("跳过 "+count);
				handler.postDelayed(timeRunnable, 1000);
			} else {
				sqlSel();
			}
		}

	};

	private String IMAGE_CACHE_PATH = "imageloader/AdImguser/Cache";

	/**
	 * Sets up the shared ImageLoader singleton, which must happen before getInstance is used in
	 * onCreate. It uses a 12 MB LRU memory cache, a disk cache under the app's own cache
	 * directory, lowered thread priority, and LIFO order so the newest request loads first.
	 */
	private void initImageLoader() {
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), IMAGE_CACHE_PATH);
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				Ecare_HG_SplashAdActivity.this).defaultDisplayImageOptions(
				defaultOptions)
				.memoryCache(new LruMemoryCache(12 * 1024 * 1024))
				.memoryCacheSize(12 * 1024 * 1024)
				.discCacheSize(32 * 1024 * 1024).discCacheFileCount(100)
				// 缓存的文件数量
				.discCache(new UnlimitedDiscCache(cacheDir))
				// 自定义缓存路径
				.threadPriority(Thread.NORM_PRIORITY - 2)
				// 线程
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	// 离开本页（按主页键、旋转重建）时倒计时停下，回到本页时接着走
	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(timeRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// count is kept while stopped, so returning at 3 makes the next tick show 2 rather than
		// starting again at 5.
		handler.postDelayed(timeRunnable, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key skips the countdown and routes immediately; other keys keep their usual
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.removeCallbacks(timeRunnable);
			sqlSel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Chooses where to go after the splash: home only when the user table exists and its stored
	 * user has a non-null id, otherwise login.
	 */
	private void sqlSel() {
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
		Boolean sB = sqliteCRUD.tabbleIsExist();
		if (sqliteCRUD.tabbleIsExist()) {
			UserClass userClass = sqliteCRUD.query();
			if (userClass.getUserId() != null) {
				Intent intent = new Intent(Ecare_HG_SplashAdActivity.this,
						Ecare_HG_HomePage.class);
				intent.putExtra("key", "yes");
				// NEW_TASK with CLEAR_TASK empties the back stack, so Back from the next screen
				// does not return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				Intent intent = new Intent(Ecare_HG_SplashAdActivity.this,
						Ecare_HG_Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(Ecare_HG_SplashAdActivity.this,
					Ecare_HG_Login.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		// Runs on every branch, so the splash screen is closed whichever screen is opened.
		finish();
	}
	

}
