/*
 * Shows one care worker's profile, parsed from JSON in the launching intent, and lets the user
 * confirm an order for that worker. Setup fills the views and then starts a background download of
 * the head image, and the confirm button starts a background POST. Both jobs report back on the
 * main thread: orderHandler takes the order reply (what 0) and the image (what 1), and handler
 * takes failed requests. The bitmap and the latest reply sit in fields that worker threads write
 * and that are read once their message arrives.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SystemDateUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

import ui.FlowLayout;
import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;

public class Ecare_HG_ServicePersonnel_Detail extends Activity {

	private String jsonObjectStr;
	JSONObject jsonObject1;
	private TextView sex_label;
	private String sex;
	private String locationX;
	private String locationY;
	private TextView user_name_text, jobtitle, order_count, god_count_value,
			object_age_value, object_jobyeah_value;
	private ImageView head;
	LinearLayout button_view;
	private FlowLayout flowLayout;
	private String headImage;
	private String paramedicId;
	private String tradingPrice = "";
	String orderId;
	String totalCount;
	RatingBar ratingBar;
	MainDiaLogPopupwindow mDialog;

	Bitmap bitmap = null;
	/**
	 * Receives each failed or thrown order request, then closes the progress popup and shows the
	 * HTTP error text.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			mDialog.dismiss();
			ImageFactory.myToastErrorHTTP(getApplicationContext(),
					Ecare_HG_ServicePersonnel_Detail.this.getResources()
							.getString(R.string.ehutong_http_error));
			super.handleMessage(msg);
		};
	};
	/**
	 * The order reply keeps the default what of 0, so it lands in case 0 and reads the shared
	 * jsonExchange. The image job sends 1. The popup is dismissed in both cases.
	 */
	Handler orderHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mDialog.dismiss();
			switch (msg.what) {

			case 0:
				// ErrorCode 0 opens payment for the same orderId, and any other code toasts the
				// server's message.
				if (jsonExchange.ErrorCode == 0) {
					Intent intent = new Intent(
							Ecare_HG_ServicePersonnel_Detail.this,
							PayDemoActivity.class);
					intent.putExtra("orderId", orderId);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				head.setImageBitmap(bitmap);
				break;
			}
		}

	};
	/**
	 * Downloads headImage into bitmap for case 1 of orderHandler. The response code is checked
	 * only after decoding, and the view changes only on HTTP OK. Any failure, including a connect
	 * that takes over 6 seconds, is printed and the layout's head image stays.
	 */
	Runnable loadHttpImageRunnable = new Runnable() {

		public void run() {
			try {
				URL myFileURL = new URL(headImage);
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bitmap = ImageFactory.toRoundCorner(bitmap,
							bitmap.getHeight());
					orderHandler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_service_personnel_detail);
		mDialog = new MainDiaLogPopupwindow(this);
		init();
	}

	private void init() {
		// Any exception here ends setup silently. This includes a missing extra, bad JSON or a
		// missing field. Views filled before the failure keep their values, and later ones,
		// including both button listeners, are never set.
		try {
			Intent intent = getIntent();
			orderId = intent.getStringExtra("orderId");
			totalCount = intent.getStringExtra("totalCount");
			ratingBar = (RatingBar) findViewById(R.id.room_ratingbar);
			head = (ImageView) findViewById(R.id.user_head);
			sex_label = (TextView) findViewById(R.id.sex_label);
			jsonObjectStr = intent.getStringExtra("jsonContent");
			button_view = (LinearLayout) findViewById(R.id.button_view);
			// The profile is the "result" object inside the jsonContent extra, re-parsed from its
			// string form.
			JSONObject jsonObj = new JSONObject(jsonObjectStr);
			jsonObject1 = new JSONObject(jsonObj.get("result").toString());
			paramedicId = jsonObject1.get("paramedicId").toString();
			// A "sex" of 1 gives 男 and any other value, or none, gives 女.
			if (jsonObject1.optInt("sex") == 1) {
				sex = "男";
			} else {
				sex = "女";
			}
			sex_label.setText(sex);
			locationX = intent.getStringExtra("locationX");
			locationY = intent.getStringExtra("locationY");
			paramedicId = jsonObject1.get("paramedicId").toString();
			headImage = jsonObject1.get("headImage").toString();
			tradingPrice = jsonObject1.get("quote").toString();
			order_count = (TextView) findViewById(R.id.order_count);
			order_count.setText(jsonObject1.get("orderNumber").toString());
			god_count_value = (TextView) findViewById(R.id.god_count_value);
			god_count_value.setText(jsonObject1.get("praise").toString());
			user_name_text = (TextView) findViewById(R.id.user_name_text);
			user_name_text.setText(jsonObject1.getString("realName"));
			jobtitle = (TextView) findViewById(R.id.jobtitle);
			// An ifShow of 0, or none, hides the button row.
			if (intent.getIntExtra("ifShow", 0) == 0) {
				button_view.setVisibility(View.GONE);
			}
			// Codes 0 to 5 each map to a job title. Any other code, or none, leaves the view's
			// layout text as it is.
			switch (jsonObject1.optInt("jobtitle", -1)) {
			case 0:
				jobtitle.setText("实习护士");
				break;
			case 1:
				jobtitle.setText("护士");
				break;
			case 2:
				jobtitle.setText("护师");
				break;
			case 3:
				jobtitle.setText("主管护师");
				break;
			case 4:
				jobtitle.setText("副主任护师");
				break;
			case 5:
				jobtitle.setText("主任护师");
				break;
			}
			object_age_value = (TextView) findViewById(R.id.object_age_value);
			// isNull is true for a missing key as well as for a JSON null, so both show "--".
			if (!(jsonObject1.isNull("birthdate"))) {
				Date birthDate = SystemDateUtils.stringToDate(jsonObject1.get(
						"birthdate").toString());
				int age = SystemDateUtils.getAgeByBirthday(birthDate);
				object_age_value.setText(age + "岁");
			}else{
				object_age_value.setText("--");
			}
			object_jobyeah_value = (TextView) findViewById(R.id.object_jobyeah_value);
			if (!(jsonObject1.isNull("workYear"))) {
				object_jobyeah_value.setText(jsonObject1
						.getString("workYear") + "年");
			}else{
				object_jobyeah_value.setText("--");
			}
			// A worker not rated yet (satisfaction null or missing) shows 0 stars.
			ratingBar.setRating((float) jsonObject1.optDouble("satisfaction", 0));
			findViewById(R.id.back_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
			findViewById(R.id.confirm_order_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each tap shows the popup at the top of the title bar and starts a
							// new order request.
							try {
								mDialog.showAtLocation(
										(View) findViewById(R.id.titlebar),
										Gravity.TOP, 0, 0);
								new Thread(new orderThread()).start();
							} catch (Exception ex) {

							}
						}
					});
			flowLayout = (FlowLayout) findViewById(R.id.tag_view);
			// serviceItems is split on commas, and each name goes into the view at the next id
			// counting up from textIndex, so "a,b" fills two views. An empty string still gives
			// one blank item. An id with no view makes findViewById return null, which ends init.
			String[] serviceItemNames = jsonObject1.get("serviceItems")
					.toString().split(",");
			Integer textIndex = 2131493236;
			for (int i = 0; i < serviceItemNames.length; i++) {
				TextView tv = (TextView) findViewById(textIndex++);
				tv.setPadding(4, 4, 4, 4);
				tv.setText(serviceItemNames[i]);
			}
			// The download starts last, so it is skipped whenever an earlier step throws.
			new Thread(loadHttpImageRunnable).start();
		} catch (Exception e) {

		}

	}

	/**
	 * Set by orderThread on its worker thread and read by orderHandler after the reply is posted.
	 */
	JSONExchange jsonExchange;

	/**
	 * Posts the confirm-order body: the order id and count from the intent, the worker's id and
	 * quote, and cityCode read from the intent at send time. A reply with State true goes to
	 * orderHandler, and otherwise handler shows the error.
	 */
	public class orderThread implements Runnable {
		public void run() {
			try {
				// This local shadows the field of the same name and only holds the request body.
				JSONObject jsonObject1 = new JSONObject();
				jsonObject1.put("orderId", orderId);
				jsonObject1.put("totalCount", totalCount);
				jsonObject1.put("paramedicId", paramedicId);
				jsonObject1.put("quote", tradingPrice);
				jsonObject1.put("cityCode",
						getIntent().getStringExtra("cityCode"));
				jsonExchange = JsonObjectFactory
						.HttpPostData(Ecare_HG_ServicePersonnel_Detail.this
								.getResources()
								.getString(R.string.ehutong_url)
								+ "service/order/userConfirmOrder", jsonObject1);
				if (jsonExchange.State) {
					Message msg = new Message();
					msg.arg1 = jsonExchange.ErrorCode;
					msg.arg2 = 1;
					orderHandler.sendMessage(msg);
				} else if (!jsonExchange.State) {
					Message msg = new Message();
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		}
	}

}
