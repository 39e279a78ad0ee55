/*
 * Downloads the image at the "url" extra on a worker thread and shows it. init installs mHandler
 * before starting the thread, because the runnable reports through mHandler: 0 means the image
 * decoded, 1 means a toast about the failure. The decoded Bitmap goes through the shared bitmap
 * field, which is written before the message is sent.
 */
package hg.eht.com.ecarehg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 查看图片：显示 "url" 所指的图片（订单详情的医嘱图片）
 */
public class E_care_HG_ImagePagerActivity extends E_caer_Hg_Activity {

	private ImageView image_view;
	private RelativeLayout back_button;
	/**
	 * Written by the worker thread and read by mHandler, so it must be set before the 0 message is
	 * sent.
	 */
	private Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_image_pager);
		init();
	}

	private void init() {
		image_view = (ImageView) findViewById(R.id.image_view);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 图片下载完成后显示，失败时提示
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					image_view.setImageBitmap(bitmap);
					break;
				case 1:
					Toast.makeText(getApplicationContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		new Thread(loadHttpImageRunnable).start();
	}

	/*************************** 请求网络加载图片 ***********************************************/
	Runnable loadHttpImageRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				// A missing or malformed extra throws here and ends in the catch, which reports 1.
				URL myFileURL = new URL(getIntent().getStringExtra("url"));
				// 获得连接
				HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
				// This limits only connecting to 6000 ms; reading the stream has no timeout set.
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				// 得到数据流
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				// Success needs both HTTP 200 and a bitmap that decoded. A response that is not an
				// image decodes to null and reports 1.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && bitmap != null) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	};
}
