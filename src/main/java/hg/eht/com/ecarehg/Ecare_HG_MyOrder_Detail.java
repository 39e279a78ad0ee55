/*
 * Shows one care order's details and lets the user act on it according to its status. When the
 * window first gains focus, a worker thread posts the order id from the launching intent to the
 * order-detail service, and errorHandler then parses the reply into jsonObject, fills the views
 * and chooses which action buttons appear. Button clicks start further worker threads (cancel,
 * confirm, apply for or cancel a refund, look up refund info, fetch the refund amount) whose
 * replies reach mHandler, which shows result popups or reloads the detail. Workers and handlers
 * share jsonObject, jsonExchange and the progress dialog: a request shows the dialog, and every
 * message either handler receives dismisses it.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SystemDateUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;
import ui.ScrollListView;
import ui.findRefundPopupwindow;

public class Ecare_HG_MyOrder_Detail extends Ecare_HG_EditView implements
		View.OnClickListener {
	/**
	 * Result object of the order from the last successful detail load, read by click handlers and
	 * worker threads. Until that load it is empty, so getString calls on it throw JSONException,
	 * which the surrounding catch blocks absorb.
	 */
	private JSONObject jsonObject = new JSONObject();
	ScrollListView mListView;
	/**
	 * Reply of the most recent HttpPostData call from any worker. Handlers read ErrorCode, Message
	 * and ErrorMessage from it after a worker posts, so whichever request finished last decides
	 * what they see.
	 */
	JSONExchange jsonExchange;
	UserClass userClass;
	/**
	 * Rows shown by MyListAdapter; each map must hold feeName, totalCount and feeCount.
	 */
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	/**
	 * Progress popup, created once in onWindowFocusChanged and shown before requests; both
	 * handlers dismiss it first thing.
	 */
	private MainDiaLogPopupwindow dialog = null;
	Button btn_operation, btn_operations;
	String yizhuUrl = null;
	LinearLayout tab_view;
	LinearLayout mainLayout;
	/**
	 * Set once an order operation succeeds or a refund amount is fetched; the back button then
	 * returns RESULT_OK so the caller can react.
	 */
	boolean loadUp = false;
	/**
	 * Confirm-finish popup from showDialogPopupWindow; null when closed.
	 */
	PopupWindow DialogPopupWindow; // 提示框
	/**
	 * Refund application popup from applyRefundPopupWindow.
	 */
	PopupWindow ARPopupWindow; // 提示框
	findRefundPopupwindow mFindRefundPopupwindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_my_order_detail);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, results from request threads still running reach errorHandler and mHandler
		// as plain Handlers. Their default handleMessage ignores them, so they no longer update
		// this activity's views or open popups on its closed window.
		errorHandler = new Handler();
		mHandler = new Handler();
	}

	@Override
	public void onClick(View v) {
		try {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.back_button:
				// RESULT_OK is sent only after some operation succeeded, signalling that the order
				// changed.
				if (loadUp) {
					setResult(RESULT_OK);
				}
				finish();
				break;
			// The five reason buttons behave as a radio group: every one is reset to the
			// unselected look, then the clicked one is highlighted.
			case R.id.btn_reason_1:
			case R.id.btn_reason_2:
			case R.id.btn_reason_3:
			case R.id.btn_reason_4:
			case R.id.btn_reason_5:

				btn_reason_1
						.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
				btn_reason_2
						.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
				btn_reason_3
						.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
				btn_reason_4
						.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
				btn_reason_5
						.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
				btn_reason_1.setTextColor(getResources().getColor(
						R.color.myorange));
				btn_reason_2.setTextColor(getResources().getColor(
						R.color.myorange));
				btn_reason_3.setTextColor(getResources().getColor(
						R.color.myorange));
				btn_reason_4.setTextColor(getResources().getColor(
						R.color.myorange));
				btn_reason_5.setTextColor(getResources().getColor(
						R.color.myorange));
				v.setBackgroundResource(R.drawable.radiobutton_orange_style);
				((Button) v).setTextColor(getResources().getColor(R.color.white));
				// Choosing a reason is enough to enable OK; the description text may stay empty.
				btn_ok.setEnabled(true);
				btn_ok.setTextColor(getResources().getColor(R.color.mygreen));
				// Reason codes run "0" to "4" for buttons 1 to 5; mHandler's refund-info branch
				// maps the same codes back to texts.
				switch (v.getId()) {
				case R.id.btn_reason_1:
					refundReason = "0";
					break;
				case R.id.btn_reason_2:
					refundReason = "1";
					break;
				case R.id.btn_reason_3:
					refundReason = "2";
					break;
				case R.id.btn_reason_4:
					refundReason = "3";
					break;
				case R.id.btn_reason_5:
					refundReason = "4";
					break;
				default:
					break;
				}
				break;
			case R.id.btn_cancel:
				// 关闭申请提示框
				if (ARPopupWindow != null) {
					ARPopupWindow.dismiss();
					ARPopupWindow = null;
					WindowManager.LayoutParams params = getWindow()
							.getAttributes();
					params.alpha = 1f;
					getWindow().setAttributes(params);
				}
				// The confirm popup never dims the window, so resetting alpha here only covers the
				// case where both popups were opened.
				if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
					DialogPopupWindow.dismiss();
					DialogPopupWindow = null;
					WindowManager.LayoutParams params = getWindow()
							.getAttributes();
					params.alpha = 1f;
					getWindow().setAttributes(params);
				}
				break;
			case R.id.btn_ok:
				// This OK belongs to the refund popup, since the confirm popup's OK has its own
				// listener; with status 2 or 3, ordersThread sends the application using the
				// chosen reason, the amount and the description.
				dialog.showAsDropDown(findViewById(R.id.title_list));

				new Thread(new ordersThread()).start();
				break;
			case R.id.btn_doctor:
				if (JsonObjectFactory.isHttpConnected(this,
						findViewById(R.id.title_list))) {
					// The doctorAdvice value is passed to the image pager as its url extra; the
					// connectivity check keeps offline taps from opening it.
					intent = new Intent(this, E_care_HG_ImagePagerActivity.class);
					intent.putExtra("url", jsonObject.getString("doctorAdvice")
							.toString());
					startActivity(intent);
				}
				break;
			case R.id.btn_operations:
				// Status -3, 1, -5 and -9 go straight to ordersThread, which picks the endpoint
				// from the same status. Status 2 and 3 first fetch the refund amount:
				// refundReasonMoneyThread, then mHandler case 3 opens the refund popup, whose OK
				// then runs ordersThread.
				switch (Integer.parseInt(jsonObject.getString("orderStatus")
						.toString())) {
				case -3:// 取消申请退款
					dialog.showAsDropDown(findViewById(R.id.title_list));
					new Thread(new ordersThread()).start();
					break;
				case 1:// 取消订单
					dialog.showAsDropDown(findViewById(R.id.title_list));
					new Thread(new ordersThread()).start();
					break;

				case 2:// 申请退款
					dialog.showAsDropDown(findViewById(R.id.title_list));
					new Thread(new refundReasonMoneyThread()).start();
					break;
				case 3:// 申请退款
					dialog.showAsDropDown(findViewById(R.id.title_list));
					new Thread(new refundReasonMoneyThread()).start();
					break;
				case -5:
				case -9:
					dialog.showAsDropDown(findViewById(R.id.title_list));
					new Thread(new ordersThread()).start();
					break;
				}
				break;
			case R.id.btn_operation:
				// Any failure here (missing key, non-numeric status, no call permission) is
				// swallowed, and the tap has no effect.
				try {
					switch (Integer.parseInt(jsonObject.getString("orderStatus")
							.toString())) {
					case 1:// 去支付
						// Status 1 is awaiting payment, so the order id is handed to the payment
						// screen.
						intent = new Intent(this, PayDemoActivity.class);
						intent.putExtra("orderId", jsonObject.getString(
								"orderId").toString());
						startActivity(intent);
						break;
					case 2: // 确认完成
					case 3: // 确认完成
						showDialogPopupWindow(v);
						break;
					case 4:// 去评价
						// Status 4 opens the evaluation screen with request code 0, passing
						// paramedicId, orderId and headImage; optString yields an empty string
						// when headImage is absent.
						intent = new Intent(this, Ecare_HG_Evaluation.class);
						intent.putExtra("paramedicId", jsonObject.getString(
								"paramedicId").toString());
						intent.putExtra("orderId", jsonObject.getString(
								"orderId").toString());
						intent.putExtra("headImage", jsonObject.optString("headImage"));
						startActivityForResult(intent, 0);
						break;
					case -7:// 联系客服
					case -4:
						// ACTION_CALL dials directly and needs the CALL_PHONE permission; without
						// it startActivity throws and the inner catch ignores the tap.
						intent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:" + "4000000000"));
						startActivity(intent);
						break;
					}
				} catch (Exception e) {

				}
				break;
			case R.id.btn_paramedic_phone:
				// 跳转到电话
				intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ jsonObject.getString("paramedicPhone").toString()));
				startActivity(intent);
				break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The null check makes this run only once: after it, dialog is non-null and later focus
		// changes skip the load. When offline, dialog stays null, so the next time focus returns
		// the load is tried again.
		if (hasFocus && dialog == null
				&& JsonObjectFactory.isHttpConnected(this,findViewById(R.id.title_list))) {
			dialog = new MainDiaLogPopupwindow(this);
			dialog.showAsDropDown(findViewById(R.id.title_list));
			new Thread(new OrderThreadDetail()).start();
		}
	}

	/**
	 * Loads the user record from the local database and wires the back button; the other listeners
	 * are attached only after the detail loads.
	 */
	protected void init() {
		try {
			serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
					getApplicationContext());
			userClass = sqliteCRUD.query();
			mListView = (ScrollListView) findViewById(R.id.list_view);

			findViewById(R.id.back_button).setOnClickListener(this);
			mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders fee rows from mListMap using the layout id given to the constructor.
	 */
	public class MyListAdapter extends ArrayAdapter<Object> {
		int mTextViewResourceID = 0;
		private Context mContext; // Save the context, need it for getting the
									// inflater

		public int getCount() {
			// The row count comes from mListMap, not from the ArrayAdapter's own list, which stays
			// empty.
			return mListMap.size();
		}

		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself, boxed, rather than a row map.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field is rewritten below, so no stale text from
			// an earlier row remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						mTextViewResourceID, null);
			}

			// Passes 30 to ImageFactory.dip2px and uses the result as the minimum row height.
			convertView.setMinimumHeight(ImageFactory.dip2px(
					getApplicationContext(), 30.0F));
			TextView tv_1 = (TextView) convertView.findViewById(R.id.tv_1); // 获得抬头1
			tv_1.setText(mListMap.get(position).get("feeName").toString());
			TextView tv_2 = (TextView) convertView.findViewById(R.id.tv_2); // 获得抬头2
			tv_2.setText(mListMap.get(position).get("totalCount").toString());
			TextView tv_3 = (TextView) convertView.findViewById(R.id.tv_3); // 获得抬头3
			tv_3.setText(mListMap.get(position).get("feeCount").toString());

			return convertView;
		}
	}

	/**
	 * Fetches the order detail. Success sends what 0 and failure sends what -1, always to
	 * errorHandler.
	 */
	public class OrderThreadDetail implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject json = new JSONObject();
				// A missing orderId extra throws here and ends as what -1, which hides the page
				// content.
				json.put("orderId", getIntent().getStringExtra("orderId")
						.toString());
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/order/queryUserOrderDetail", json);
				if (jsonExchange.State) {
					msg.what = 0;
				} else {
					if (!jsonExchange.State) {
						msg.what = -1;
					}
				}
			} catch (Exception e) {
				msg.what = -1;
			}
			errorHandler.sendMessage(msg);
		}
	}

	/**
	 * Confirms that the service is finished; it is started only from the confirm popup's OK.
	 */
	public class orderThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject json = new JSONObject();
				// Only status 2 or 3 builds a request; for other statuses jsonExchange keeps its
				// previous reply.
				switch (Integer.parseInt(jsonObject.getString("orderStatus")
						.toString())) {
				case 2:// 确认完成
				case 3:// 确认完成
					json.put("orderId", jsonObject.getString("orderId")
							.toString());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/userConfirmFinish", json);
					break;
				}
				// Message.what defaults to 0, so a failure reaches errorHandler's case 0, which
				// checks jsonExchange.ErrorCode and either rebinds the page or toasts
				// ErrorMessage.
				if (jsonExchange.State) {
					msg.what = 2;
					mHandler.sendMessage(msg);
				} else {
					errorHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				errorHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * Sends the status-dependent order request. Success always reaches mHandler with what 2, where
	 * status -5 or -9 shows refund info and any other status reloads the page.
	 */
	public class ordersThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject json = new JSONObject();
				// The status read here is the one from the last detail load, the same value the
				// click handler used to choose this thread.
				switch (Integer.parseInt(jsonObject.getString("orderStatus")
						.toString())) {
				case 1:// 取消订单
					json.put("orderId", jsonObject.getString("orderId")
							.toString());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/userCancelOrder", json);
					break;
				case -3:// 取消申请退款
					json.put("orderId", jsonObject.getString("orderId")
							.toString());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/cancelApplyRefund", json);
					break;
				case -5:
				case -9:
					//  查看退款信息
					json.put("orderId", jsonObject.getString("orderId")
							.toString());
					jsonExchange = JsonObjectFactory
							.HttpPostData(getResources().getString(
									R.string.ehutong_url)
									+ "service/order/findRefundInfo", json);
					break;
				case 2: // 申请退款

				case 3: // 申请退款

					json.put("orderId", jsonObject.getString("orderId")
							.toString());
					// refundReasonMoney comes from the earlier amount fetch, and refundReason and
					// refund_base_text come from the refund popup, so this branch relies on that
					// popup having been opened.
					json.put("refundMoney", refundReasonMoney);
					json.put("refundReason", refundReason);
					json.put("refundDesc", refund_base_text.getText()
							.toString());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/applyRefund", json);
					break;
				}
				if (jsonExchange.State) {
					msg.what = 2;
					mHandler.sendMessage(msg);
				} else {
					errorHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				errorHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Handles the detail load (0 or -1) and the avatar (2), and also receives failures from the
	 * operation threads as what 0.
	 */
	Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			switch (msg.what) {
			case -1:
				// On a failed load the whole content layout is hidden rather than left showing
				// empty fields.
				mainLayout.setVisibility(View.GONE);
				break;
			case 2:
				ImageView user_head = (ImageView) findViewById(R.id.user_head);
				// bitmap was set on the image thread before that thread sent what 2.
				user_head.setImageBitmap(bitmap); // 显示图片
				break;
			case 0:
				// ErrorCode 0 is the service's success code; any other code toasts the service's
				// ErrorMessage.
				if (jsonExchange.ErrorCode == 0) {
					try {
						mainLayout.setVisibility(View.VISIBLE);
						JSONObject object = new JSONObject(
								jsonExchange.Message);
						// The reply's result field holds the order as a JSON string, which is
						// parsed again into jsonObject.
						jsonObject = new JSONObject(object.getString("result"));
						findViewById(R.id.btn_doctor).setOnClickListener(
								Ecare_HG_MyOrder_Detail.this);
						btn_operation = (Button) findViewById(R.id.btn_operation);
						tab_view = (LinearLayout) findViewById(R.id.btn_view);
						btn_operation
								.setOnClickListener(Ecare_HG_MyOrder_Detail.this);
						btn_operations = (Button) findViewById(R.id.btn_operations);
						btn_operations
								.setOnClickListener(Ecare_HG_MyOrder_Detail.this);
						findViewById(R.id.btn_paramedic_phone)
								.setOnClickListener(
										Ecare_HG_MyOrder_Detail.this);

						new MyListAdapter(getApplicationContext(),
								R.layout.activity_ecare_hg_fee_item);
						TextView tv_order_id = (TextView) findViewById(R.id.tv_order_id);
						TextView tv_order_item = (TextView) findViewById(R.id.tv_order_item);
						TextView order_staus_value = (TextView) findViewById(R.id.tv_order_staus);
						TextView tv_time = (TextView) findViewById(R.id.tv_time);
						TextView tv_start_time = (TextView) findViewById(R.id.tv_start_time);
						TextView tv_address = (TextView) findViewById(R.id.tv_address);
						TextView tv_object_info = (TextView) findViewById(R.id.tv_object_info);
						TextView tv_phone = (TextView) findViewById(R.id.tv_phone);
						TextView tv_other = (TextView) findViewById(R.id.tv_status_info);
						TextView money_value = (TextView) findViewById(R.id.money_value);
						TextView coupon_money_value = (TextView) findViewById(R.id.coupon_money_value);
						TextView real_money_value = (TextView) findViewById(R.id.real_money_value);
						TextView paramedic_name_text = (TextView) findViewById(R.id.paramedic_name_text);
						TextView sex_label = (TextView) findViewById(R.id.sex_label);
						TextView jobtitle_text = (TextView) findViewById(R.id.jobtitle_text);
						TextView paramedic_phone_text = (TextView) findViewById(R.id.paramedic_phone_text);
						// 根据医嘱是否存在，判断是否显示
						LinearLayout ll_doctor_advice = (LinearLayout) findViewById(R.id.ll_doctor_advice);
						// The doctor-advice row disappears when the key is absent, so the
						// btn_doctor handler never sees a missing doctorAdvice.
						if (!jsonObject.has("doctorAdvice")) {
							ll_doctor_advice.setVisibility(View.GONE);
						}
						tv_order_id
								.setText(jsonObject.getString("orderId"));
						tv_order_item.setText(jsonObject
								.getString("itemName"));
						// 根据订单类型显示医院名称或地址
						if (jsonObject.getString("orderType").equals("0")) {
							tv_address.setText(jsonObject
									.getString("hospitalName"));
						} else {
							tv_address.setText(jsonObject
									.getString("address"));
						}
						tv_phone.setText(jsonObject.getString("phoneNumber"));
						// Every "~" becomes "至" and the count is appended, so serviceDate "A~B"
						// with totalCount 5 reads "A至B(共5次)".
						tv_time.setText(jsonObject.getString("serviceDate")
								.replaceAll("~", "至")
								+ "(共"
								+ jsonObject.getString("totalCount") + "次)");
						tv_start_time.setText(jsonObject
								.getString("beginTime"));

						// Sex "1" is shown as male; any other value, including an unexpected one,
						// is shown as female.
						if (jsonObject.getString("sex").equals("1")) {
							tv_object_info.setText(jsonObject
									.getString("fullName")
									+ "　男　"
									+ jsonObject.getString("age") + "岁");
						} else {
							tv_object_info.setText(jsonObject
									.getString("fullName")
									+ "　女　"
									+ jsonObject.getString("age") + "岁");
						}
						// Money values go through FileUtil.formatPrice before the currency sign is
						// added.
						money_value.setText("￥"
								+ FileUtil.formatPrice(jsonObject
										.getString("orderMoney")));
						if (jsonObject.has("patientSituation")) {
							tv_other.setText(jsonObject
									.getString("patientSituation"));
						}
						if (jsonObject.getString("paramedicSex").equals("1")) {
							sex_label.setText("男");
						} else {
							sex_label.setText("女");
						}
						paramedic_name_text.setText(jsonObject
								.getString("realName"));
						paramedic_phone_text.setText(jsonObject
								.getString("paramedicPhone"));
						// The patient's age above is taken as sent, while the paramedic's age is
						// computed here from birthdate.
						Date birthday = SystemDateUtils
								.stringToDate(jsonObject
										.get("birthdate").toString());
						int age = SystemDateUtils.getAgeByBirthday(birthday);
						jobtitle_text.setText(FileUtil.ToJobtiele(Integer
								.parseInt(jsonObject.getString("jobtitle")))
								+ "　" + age + "岁");
						// A discount of exactly "0" leaves the coupon line blank; any other value,
						// even "0.00", is shown negated.
						if (jsonObject.getString("discountMoney").toString()
								.equals("0")) {
							coupon_money_value.setText("");
						} else {
							coupon_money_value
									.setText("-￥"
											+ FileUtil.formatPrice(jsonObject
													.getString("discountMoney").toString()));
						}
						real_money_value.setText("￥"
								+ FileUtil.formatPrice(jsonObject
										.getString("actuallyPayMoney").toString()));
						// Status sets the label and the buttons: btn_operation is the primary
						// action (pay, confirm, evaluate, call support) and btn_operations the
						// secondary (cancel, refund, view refund, cancel refund). tab_view is
						// hidden for statuses with no action, and unknown statuses leave the
						// buttons as they were.
						switch (Integer.parseInt(jsonObject
								.getString("orderStatus").toString())) {
						case 1:// 待支付
							order_staus_value.setText("待支付");
							btn_operation.setText("去支付");
							btn_operations.setText("取消订单");
							tab_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.VISIBLE);
							btn_operations.setVisibility(View.VISIBLE);
							break;
						case 2:// 待服务
							order_staus_value.setText("待服务");
							btn_operation.setText("确认完成");
							btn_operations.setText("申请退款");
							tab_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.VISIBLE);
							btn_operations.setVisibility(View.VISIBLE);
							break;
						case 3:// 服务中
							order_staus_value.setText("服务中");
							btn_operation.setText("确认完成");
							btn_operations.setText("申请退款");
							tab_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.VISIBLE);
							btn_operations.setVisibility(View.VISIBLE);
							break;
						case 4:// 已完成
							order_staus_value.setText("已完成");
							btn_operation.setText("去评价");
							tab_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.VISIBLE);
							btn_operations.setVisibility(View.GONE);
							break;
						case 5:// 已评价
							order_staus_value.setText("已完成");
							tab_view.setVisibility(View.GONE);
							break;
						case -1:// 已取消
						case -6:// 已取消
						case -10:// 已取消
						case -11:// 已取消
							order_staus_value.setText("已取消");
							tab_view.setVisibility(View.GONE);
							break;
						case -8:// 退款失败
							order_staus_value.setText("退款失败");
							tab_view.setVisibility(View.GONE);
							// 隐藏操作
							break;
						case -5:// 退款成功
						case -9:
							order_staus_value.setText("退款成功");
							btn_operations.setText("查看退款");
							tab_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.GONE);
							btn_operations.setVisibility(View.VISIBLE);
							break;
						case -2:// 医护人员取消订单
							order_staus_value.setText("服务人员取消订单");
							tab_view.setVisibility(View.GONE);
							// 隐藏操作
							break;
						case -3:// 退款中
							order_staus_value.setText("退款中");
							btn_operations.setText("取消申请退款");
							tab_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.GONE);
							btn_operations.setVisibility(View.VISIBLE);
							break;
						case -4:// 医护拒绝退款
							order_staus_value.setText("服务人员拒绝退款");
							btn_operation.setText("联系客服");
							tab_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.VISIBLE);
							btn_operations.setVisibility(View.GONE);
							break;
						case -7:// 客服处理中
							order_staus_value.setText("客服处理中");
							btn_operation.setText("联系客服");
							tab_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.VISIBLE);
							btn_operations.setVisibility(View.GONE);
							break;
						default:
							break;
						}
						// 有头像时从网络加载
						if (!jsonObject.isNull("headImage"))
							new Thread(loadHttpImageRunnable).start();

					} catch (Exception e) {
						// If a parse fails partway, fields already set stay on screen and only a
						// toast reports the error.
						ImageFactory.myToastErrorHTTP(
								getApplicationContext(), "加载数据异常");
					}
				} else {
					ImageFactory.myToastErrorHTTP(getApplicationContext(),
							jsonExchange.ErrorMessage);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	Bitmap bitmap;
	/**
	 * Receives results of order operations (2) and of the refund-amount fetch (3).
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();

			switch (msg.what) {
			// Shows the generic network-error string from resources.
			case 1:
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.ehutong_http_error),
						Toast.LENGTH_SHORT).show();
				break;
			case 2:// 订单操作结果
				if (jsonExchange.ErrorCode == 0) {
					try {
						// For refunded orders (-5 or -9) the what 2 reply is refund info rather
						// than an operation result, so it is displayed and the page is not
						// reloaded.
						if(Integer.parseInt(jsonObject.getString("orderStatus")) == -5 || Integer.parseInt(jsonObject.getString("orderStatus")) == -9){
							// 显示退款信息
							JSONObject jsonObjects = new JSONObject(jsonExchange.Message);
							JSONObject json = new JSONObject(jsonObjects.getString("result"));
							String refundReasons = "";
							// The codes match the refundReason values set by the reason buttons;
							// an unknown code leaves the text empty.
							switch (Integer.parseInt(json.getString("refundReason"))) {
							case 0:
								refundReasons = "没有准时服务";
								break;
							case 1:
								refundReasons = "服务态度差";
								break;
							case 2:
								refundReasons = "与服务人员协商退款";
								break;
							case 3:
								refundReasons = "暂不需要服务";
								break;
							case 4:
								refundReasons = "其他";
								break;
							}
							// The popup gets the amount with a currency sign, the refund date, the
							// reason text and the application date.
							mFindRefundPopupwindow = new findRefundPopupwindow(Ecare_HG_MyOrder_Detail.this, "￥" + json.getString("refundMoney"), json.getString("refundDate"), refundReasons, json.getString("applyDate"));
							mFindRefundPopupwindow.showAtLocation(getWindow().getDecorView(),Gravity.CENTER, 0, 0);
							break;
						}						
						// A successful change makes the back button return RESULT_OK.
						loadUp = true;
						Toast.makeText(getApplicationContext(), "操作成功",
								Toast.LENGTH_SHORT).show();
						// ARPopupWindow is dismissed here but not set to null.
						if (ARPopupWindow != null) {
							ARPopupWindow.dismiss();
							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							params.alpha = 1f;
							getWindow().setAttributes(params);
						}
						if (DialogPopupWindow != null
								&& DialogPopupWindow.isShowing()) {
							DialogPopupWindow.dismiss();
							DialogPopupWindow = null;
							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							params.alpha = 1f;
							getWindow().setAttributes(params);
						}
						// Reloads the detail so the status, buttons and amounts reflect the
						// change.
						dialog.showAsDropDown(findViewById(R.id.title_list));
						new Thread(new OrderThreadDetail()).start();
					} catch (Exception e) {

					}
				} else {
					Toast.makeText(getApplicationContext(),
							jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
							.show();
				}

				break;
			case 3:// 跳转到申请退款页面
				// A successful amount fetch counts as a change for loadUp even if the user then
				// cancels the popup.
				if (jsonExchange.ErrorCode == 0) {
					loadUp = true;
					try {
						JSONObject jsonObject = new JSONObject(
								jsonExchange.Message);
						// The result string is used directly as the refundable amount, both for
						// display and for the later applyRefund request.
						refundReasonMoney = jsonObject.getString("result");
						applyRefundPopupWindow(getWindow().getDecorView());
					} catch (Exception e) {

					}

				} else {
					Toast.makeText(getApplicationContext(),
							jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}

		}
	};
	/**
	 * Downloads the avatar on a background thread, rounds it and hands it to errorHandler as what
	 * 2; any failure is only logged.
	 */
	Runnable loadHttpImageRunnable = new Runnable() {
		public void run() {
			try {
				URL myFileURL = new URL(jsonObject.getString("headImage"));
				// 获得连接
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				// Only the connect phase has a 6000 ms limit; reading has no timeout set.
				conn.setConnectTimeout(6000);
				// 连接设置获得数据流
				conn.setDoInput(true);
				// 不使用缓存
				conn.setUseCaches(false);
				// 得到数据流
				InputStream is = conn.getInputStream();
				// 解析得到图片
				bitmap = BitmapFactory.decodeStream(is);
				// 关闭数据流
				is.close();

				// The status code is checked after decoding, so a body from a non-200 reply is
				// decoded but never shown.
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// The bitmap height is passed as the corner radius to
					// ImageFactory.toRoundCorner.
					bitmap = ImageFactory.toRoundCorner(bitmap,
							bitmap.getHeight());
					errorHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

		}
	};
	// 退款的理由
	String refundReason = null;
	/**
	 * Refundable amount as returned by findRefundMoney.
	 */
	String refundReasonMoney = null;
	Button btn_ok, btn_reason_1, btn_reason_2, btn_reason_3, btn_reason_4,
			btn_reason_5, btn_reason_6;
	EditText refund_base_text;
	/**
	 * Builds the full-screen refund popup, dims the activity to 0.7 alpha and wires its buttons
	 * back to onClick.
	 */
	private void applyRefundPopupWindow(View v) {
		// Resetting here means a reason must be chosen again each time the popup opens.
		refundReason = null;
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.activity_ecare_hg_apply_refund, null, false);
		// The focusable flag lets the EditText get the keyboard and lets taps outside close the
		// popup.
		ARPopupWindow = new PopupWindow(popupWindow_view,
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, true);
		ARPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);
		ARPopupWindow.setFocusable(true);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.7f;
		getWindow().setAttributes(params);
		TextView apply_refund_money = (TextView) popupWindow_view
				.findViewById(R.id.apply_refund_money);
		apply_refund_money.setText("￥"
				+ FileUtil.formatPrice(refundReasonMoney));
		refund_base_text = (EditText) popupWindow_view
				.findViewById(R.id.refund_base_text);
		 btn_ok = (Button) popupWindow_view
				.findViewById(R.id.btn_ok);
		// Typing only re-checks whether a reason is set; the text itself never enables OK.
		refund_base_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (refundReason != null) {
					btn_ok.setEnabled(true);
					btn_ok.setTextColor(getResources().getColor(R.color.mygreen));
				} else {
					btn_ok.setEnabled(false);
					btn_ok.setTextColor(getResources().getColor(R.color.myhint));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// OK and cancel route to the activity's onClick, which handles btn_ok and btn_cancel by
		// id.
		btn_ok.setOnClickListener(this);
		popupWindow_view.findViewById(R.id.btn_cancel).setOnClickListener(
				this);
		btn_reason_1 = (Button) popupWindow_view
				.findViewById(R.id.btn_reason_1);
		btn_reason_1.setOnClickListener(this);
		btn_reason_2 = (Button) popupWindow_view
				.findViewById(R.id.btn_reason_2);
		btn_reason_2.setOnClickListener(this);
		btn_reason_3 = (Button) popupWindow_view
				.findViewById(R.id.btn_reason_3);
		btn_reason_3.setOnClickListener(this);
		btn_reason_4 = (Button) popupWindow_view
				.findViewById(R.id.btn_reason_4);
		btn_reason_4.setOnClickListener(this);
		btn_reason_5 = (Button) popupWindow_view
				.findViewById(R.id.btn_reason_5);
		btn_reason_5.setOnClickListener(this);
	}

	// 确认完成的提示框
	private void showDialogPopupWindow(View v){	
		// Opens the confirm-finish popup at the bottom without dimming the window.
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.content_dialog_center, null,
				false);
		DialogPopupWindow = new PopupWindow(popupWindow_view,
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, true);
		DialogPopupWindow.showAtLocation(v
				, Gravity.BOTTOM, 0, 0);
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);
		DialogPopupWindow.setFocusable(true);	
		// Confirming runs orderThread, which posts userConfirmFinish for status 2 or 3; on success
		// mHandler closes this popup and reloads.
		popupWindow_view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.showAsDropDown(findViewById(R.id.title_list));

				new Thread(new orderThread()).start();				
			}
		});
		popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only dismissing is needed here, because this popup never changed the window
				// alpha.
				DialogPopupWindow.dismiss();
				DialogPopupWindow = null;		
				
			}
		});
	}

	// 获取退款金额
	public class refundReasonMoneyThread implements Runnable {

		@Override
		public void run() {
			// Fetches the refundable amount: success sends what 3 to mHandler, which opens the
			// refund popup; failure goes to errorHandler as what 0.
			Message msg = new Message();
			try {
				JSONObject json = new JSONObject();
				// The order id comes from the loaded detail, not from the launching intent.
				json.put("orderId", jsonObject.getString("orderId").toString());
				jsonExchange = JsonObjectFactory
						.HttpPostData(getResources().getString(
								R.string.ehutong_url)
								+ "service/order/findRefundMoney", json);
				if (jsonExchange.State) {
					msg.what = 3;
					mHandler.sendMessage(msg);
				} else {
					errorHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				errorHandler.sendMessage(msg);
			}
		}
	}
}
