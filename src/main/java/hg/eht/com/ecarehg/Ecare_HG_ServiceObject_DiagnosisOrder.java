/*
 * Collects an escort-to-hospital order from a form, checks it, shows a summary, then posts it to
 * the server. Pressing confirm validates the fields and fills the shared jsonObject payload. It
 * then starts selectThread, whose reply reaches mHandler as message 3 and opens Conpopupwindow
 * with the summary. That popup's confirm starts OrderThread, whose reply arrives as message 2. Two
 * bottom popups supply the service date and start time, and results from other screens fill in the
 * patient and the hospital. Back, from the key or the title button, shows a confirmation alert
 * whose action returns to the home page.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ui.AlertPopupwindow;
import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;
import ui.PickerView.OnWheelChangedListener;
import ui.PickerView.WheelView;
import ui.PickerView.adapters.ArrayWheelAdapter;
import ui.TimeDiagnosisdapter;

public class Ecare_HG_ServiceObject_DiagnosisOrder extends
		Ecare_HG_BaseDiagnosisActivity implements OnClickListener,
		OnWheelChangedListener {
	/**
	 * Wheel inside the time popup; it stays null until that popup is first opened, and setUpData
	 * and updateCities only run after it is assigned.
	 */
	private WheelView mViewTimeDate;

	private EditText user_age_text, user_name_text, user_phone_text;
	RadioGroup group1;
	Button btn_confirm;
	UserClass userClass;
	TextView time_text, time_start_text, tv_hospitalName;
	LinearLayout btnPick, location_lin;
	RelativeLayout base_clear;
	PopupWindow DialogPopupWindow;
	TimeDiagnosisdapter myListAdapter;
	JSONExchange jsonExchange;
	List<String> ListDate;
	ArrayList<String> stringList;
	/**
	 * Key into the inherited mCitisDatasMap, chosen once in setUpData; updateCities reuses it so
	 * later wheel positions index into that same array.
	 */
	String pCurrentStr;
	String paramedicId;
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	PopupWindow timePopupWindow = null;
	PopupWindow dayPopupWindow = null;
	View popupWindow_view = null;
	/**
	 * Stays null until a row in the day popup is tapped; the confirm handler refuses to submit
	 * while it is null.
	 */
	String serviceDateStr = null;
	/**
	 * Hospital id from the result code 3 branch of onActivityResult, sent as hospitalId.
	 */
	private String id;
	/**
	 * Encoding used in the payload and in the summary: 1 for the man radio, 0 for the woman radio.
	 */
	private int sex = 1;
	/**
	 * Compared against the result code, not the request code, in onActivityResult.
	 */
	private static final int history = 3;
	/**
	 * The "result" string from the consumable query, shown in the summary popup.
	 */
	private String selectConsumable = null;
	/**
	 * Built on the first focus gain, so the back paths that show it depend on that event having
	 * happened.
	 */
	private AlertPopupwindow alert = null;
	/**
	 * Single payload reused across submissions: filled on confirm, read back by Conpopupwindow,
	 * posted by OrderThread.
	 */
	private JSONObject jsonObject = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_serviceobject_diagnosis_order);
		init();
		onCreateTimePopupWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The alert is created only once; later focus changes keep the same instance.
		if (hasFocus && alert == null) {
			alert = new AlertPopupwindow(this, cancelListener,
					"退出编辑后将不会保存输入的内容");
		}
	}

	private void setUpListener() {
		mViewTimeDate.addChangingListener(this);
	}

	/**
	 * Fills the wheel with the array mapped from the entry at the wheel's current index in the
	 * inherited mProvinceDatas, then seeds mCurrentCityName.
	 */
	private void setUpData() {
		initProvinceDatas();

		int pCurrent = mViewTimeDate.getCurrentItem();
		pCurrentStr = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(pCurrentStr);
		// A one-item placeholder keeps the adapter non-empty when the map has no entry.
		if (cities == null)
			cities = new String[] { "" };

		mViewTimeDate.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mViewTimeDate.setVisibleItems(7);
		// Sets mCurrentCityName before any scroll, so confirming without moving the wheel still
		// gives a value.
		updateCities();

	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		updateCities();
	}

	/**
	 * Reads mCitisDatasMap[pCurrentStr] at the wheel's current index; time confirm copies the
	 * result into time_start_text.
	 */
	private void updateCities() {
		int pCurrent = mViewTimeDate.getCurrentItem();
		mCurrentCityName = mCitisDatasMap.get(pCurrentStr)[pCurrent];
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the leave-edit alert rather than closing; returning false afterwards keeps
		// the base class from handling the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			alert.showAtLocation((View) findViewById(R.id.titlebar), Gravity.CENTER, 0,
					0);
		} else
			return super.onKeyDown(keyCode, event);
		return false;
	}

	/**
	 * Used as the alert's action; NEW_TASK with CLEAR_TASK starts the home page in a fresh task,
	 * so this activity and its back stack are discarded.
	 */
	private OnClickListener cancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(
					Ecare_HG_ServiceObject_DiagnosisOrder.this,
					Ecare_HG_HomePage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	};

	@Override
	public void onClick(View v) {
		try {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.location_lin:
				intent = new Intent(getApplication(),
						E_caer_Hg_LocChooseActivity.class);
				// Request code 3 here and 0 below are not examined later; onActivityResult
				// branches on the returned result code instead.
				startActivityForResult(intent, 3);
				break;
			case R.id.btn_right:
				intent = new Intent(Ecare_HG_ServiceObject_DiagnosisOrder.this,
						Ecare_HG_ServiceObjectList.class);
				startActivityForResult(intent, 0);
				break;
			case R.id.btn_confirm:
				// Checks run in order and the first failure shows its toast and returns; for
				// example, a one-letter name stops at the first check even if the phone is empty.
				try {
					if (user_name_text.getText().length() < 2) {
						Toast.makeText(this, "名称不能小于两个字符", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (tv_hospitalName.getText().length() < 1) {
						Toast.makeText(this, "请填写需要陪诊的医院", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (!FileUtil.isMobileNO(user_phone_text.getText()
							.toString())) {
						Toast.makeText(getApplicationContext(), "请输入正确的手机号码",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (serviceDateStr == null) {
						Toast.makeText(getApplicationContext(), "请选择服务日期",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Catch-all for the starred fields; age and start time are checked only here,
					// so an empty age or unset start time ends here.
					if (user_age_text.getText().length() < 1
							|| user_phone_text.getText().length() < 1
							|| user_name_text.getText().length() < 2
							|| time_start_text.getText().length() < 1) {
						Toast.makeText(this, "带星号项为必填字段，请完善", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// put replaces any value left from an earlier attempt, so resubmitting
					// overwrites every key.
					jsonObject.put("sex", sex);
					jsonObject.put("age", user_age_text.getText().toString());
					// The hospital is the one picked; the count is always "1".
					jsonObject.put("hospitalId", id);
					jsonObject.put("totalCount", "1");
					jsonObject.put("hospitalName", tv_hospitalName.getText()
							.toString());
					jsonObject.put("phoneNumber", user_phone_text.getText()
							.toString());
					jsonObject.put("fullName", user_name_text.getText()
							.toString());
					jsonObject.put("beginTime", time_start_text.getText()
							.toString());
					jsonObject.put("serviceDate", serviceDateStr);
					jsonObject.put("serviceDateStr", serviceDateStr);
					jsonObject.put("userId", userClass.getUserId());
					jsonObject.put("orderType", "0");
					jsonObject.put("cityCode", "310100");
					jsonObject.put("itemId", "1");
					jsonObject.put("itemName", "陪诊");
					jsonObject.put("orderChannel", "1");
					jsonObject.put("parentId", "1");
					jsonObject.put("situationType", "0");

					// Progress dialog; mHandler dismisses it on every message, success or error.
					Dialog.showAsDropDown(findViewById(R.id.titlebar));
					// This only queries consumables; the order itself is posted later from the
					// summary popup.
					new Thread(new selectThread()).start();
				} catch (Exception e) {
				}
				break;
			case R.id.back_button:
				alert.showAtLocation((View) findViewById(R.id.titlebar), Gravity.CENTER, 0,
						0);
				break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 carries name, age, phone and sex extras; a code equal to history carries
		// the hospital.
		switch (resultCode) {
		case 1:
			try {
				user_name_text.setText(data.getStringExtra("name"));
				user_age_text.setText(data.getStringExtra("age"));
				user_phone_text.setText(data.getStringExtra("phoneNumber"));

				// A sex extra other than 0 or 1 leaves the radios and sex unchanged; a non-numeric
				// one throws, but the text already set stays.
				switch (Integer.parseInt(data.getStringExtra("sex"))) {
				case 0:
					((RadioButton) findViewById(R.id.women_radio))
							.setChecked(true);
					sex = 0;
					break;
				case 1:
					((RadioButton) findViewById(R.id.man_radio))
							.setChecked(true);
					sex = 1;
					break;
				}
			} catch (Exception e) {
			}
			break;
		case history:
			// The hospital name comes from the "dizhi" extra and its id from "id".
			if (data != null) {
				String result = data.getStringExtra("dizhi");
				id = data.getStringExtra("id");
				tv_hospitalName.setText(result);
			}
			break;
		}
		// Base handling runs after this activity's own handling, for every result code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void init() {
		try {
			serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
					getApplicationContext());
			// userClass supplies userId for the payload.
			userClass = sqliteCRUD.query();
			paramedicId = getIntent().getStringExtra("paramedicId");

			location_lin = (LinearLayout) findViewById(R.id.location_lin);
			tv_hospitalName = (TextView) findViewById(R.id.tv_hospitalName);
			location_lin.setOnClickListener(this);
			time_start_text = (TextView) findViewById(R.id.time_start_text);
			user_phone_text = (EditText) findViewById(R.id.user_phone_text);
			user_name_text = (EditText) findViewById(R.id.user_name_text);
			user_age_text = (EditText) findViewById(R.id.user_year_text);
			findViewById(R.id.btn_right).setOnClickListener(this);

			group1 = (RadioGroup) findViewById(R.id.sex_radiogroup);
			// Keeps sex in step with the radios, so the payload and summary match what is shown.
			group1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.man_radio:
						sex = 1;
						break;
					case R.id.women_radio:
						sex = 0;
						break;
					}
				}
			});

			ListDate = new ArrayList<String>();
			time_text = (TextView) findViewById(R.id.time_text);
			btnPick = (LinearLayout) findViewById(R.id.select_serve_time);
			onCreateDayPopupWindow();
			btn_confirm = (Button) findViewById(R.id.btn_confirm);
			btn_confirm.setOnClickListener(this);
			findViewById(R.id.back_button).setOnClickListener(this);
			Dialog = new MainDiaLogPopupwindow(this);

			// Created on the main thread in onCreate, so the worker threads' messages are handled
			// here on the UI thread: -1 is a network failure, 3 the consumable reply, 2 the order
			// reply.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Dialog.dismiss();
					try {
						switch (msg.what) {
						case -1:
							ImageFactory.myToastErrorHTTP(
									getApplicationContext(),
									getResources().getString(
											R.string.ehutong_http_error));
							break;
						case 2:
							// State only marks a completed request; ErrorCode 0 means the order
							// was accepted, and anything else shows the server's ErrorMessage.
							if (jsonExchange.ErrorCode == 0) {
								Intent intent = new Intent(
										Ecare_HG_ServiceObject_DiagnosisOrder.this,
										Ecare_HG_ServicePersonnel_List.class);
								startActivity(intent);
							} else {
								ImageFactory.myToastErrorHTTP(
										getApplicationContext(),
										jsonExchange.ErrorMessage);
							}
							break;
						case 3:
							JSONObject jsonObject;
							// The reply body is parsed as JSON; a missing "result" key throws and
							// is swallowed, so no summary appears.
							jsonObject = new JSONObject(
									jsonExchange.Message);
							selectConsumable = jsonObject.getString("result");
							Conpopupwindow(getWindow().getDecorView());
							break;
						}
					} catch (Exception e) {
					}
					super.handleMessage(msg);
				}
			};

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wires the time button to a bottom popup holding the wheel; its confirm button writes the
	 * chosen value to time_start_text.
	 */
	protected void onCreateTimePopupWindow() {
		findViewById(R.id.btn_service_time).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(final View v) {
						try {
							// Built once on the first click; later clicks reshow the same view, so
							// the wheel keeps its last position.
							if (timePopupWindow == null) {
								View popupWindow_view = getLayoutInflater()
										.inflate(
												R.layout.activity_popupwindow_selectortime,
												null, false);
								timePopupWindow = new PopupWindow(
										popupWindow_view,
										LayoutParams.MATCH_PARENT,
										ImageFactory.dip2px(
												getApplicationContext(), 240),
										true);
								timePopupWindow
										.setAnimationStyle(R.style.AnimationFadeVertical);
								timePopupWindow.showAtLocation(v,
										Gravity.BOTTOM, 0, 0);
								WindowManager.LayoutParams params1 = getWindow()
										.getAttributes();
								// The window dims to 0.7 while a popup is open; the cancel,
								// confirm and back paths restore 1.
								params1.alpha = 0.7f;
								getWindow().setAttributes(params1);
								popupWindow_view.setFocusable(true);
								popupWindow_view.setFocusableInTouchMode(true);
								timePopupWindow.setFocusable(true);

								popupWindow_view.findViewById(R.id.btn_canel)
										.setOnClickListener(
												new OnClickListener() {

													@Override
													public void onClick(View v) {
														if (timePopupWindow != null
																&& timePopupWindow
																		.isShowing()) {
															timePopupWindow
																	.dismiss();
															WindowManager.LayoutParams params = getWindow()
																	.getAttributes();
															params.alpha = 1f;
															getWindow()
																	.setAttributes(
																			params);
														}
													}
												});

								popupWindow_view.findViewById(R.id.btn_confirm)
										.setOnClickListener(
												new OnClickListener() {

													@Override
													public void onClick(View v) {
														try {
															if (timePopupWindow != null
																	&& timePopupWindow
																			.isShowing()) {
																timePopupWindow
																		.dismiss();
																WindowManager.LayoutParams params = getWindow()
																		.getAttributes();
																params.alpha = 1f;
																getWindow()
																		.setAttributes(
																				params);
																// mCurrentCityName is whatever updateCities last
																// stored, so it tracks the wheel as last scrolled.
																time_start_text
																		.setText(mCurrentCityName);
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												});

								// The wheel must be found before setUpListener and setUpData,
								// since both dereference it.
								mViewTimeDate = (WheelView) popupWindow_view
										.findViewById(R.id.id_timedate);
								setUpListener();
								setUpData();

								popupWindow_view
										.setOnKeyListener(new View.OnKeyListener() {

											@Override
											public boolean onKey(View v,
													int keyCode, KeyEvent event) {
												if (keyCode == KeyEvent.KEYCODE_BACK) {
													if (timePopupWindow != null
															&& timePopupWindow
																	.isShowing()) {
														timePopupWindow
																.dismiss();
														WindowManager.LayoutParams params = getWindow()
																.getAttributes();
														params.alpha = 1f;
														getWindow()
																.setAttributes(
																		params);
														return true;
													}
												}
												return false;
											}
										});
							} else {
								timePopupWindow.showAtLocation(v,
										Gravity.BOTTOM, 0, 0);
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 0.7f;
								getWindow().setAttributes(params);
							}

						} catch (Exception e) {
						}
					}
				});
	}

	/**
	 * Wires the date row to a bottom popup listing seven dates; tapping a row sets serviceDateStr
	 * and time_text.
	 */
	protected void onCreateDayPopupWindow() {
		btnPick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					// The list is built only on first open, so the dates stay those computed then
					// for the rest of the activity's life.
					if (dayPopupWindow == null) {
						View popupWindow_view = getLayoutInflater().inflate(
								R.layout.activity_popupwindow_day_selector,
								null, false);
						dayPopupWindow = new PopupWindow(popupWindow_view,
								LayoutParams.MATCH_PARENT, ImageFactory.dip2px(
										getApplicationContext(), 300), true);
						dayPopupWindow
								.setAnimationStyle(R.style.AnimationFadeVertical);
						ListView listView = (ListView) popupWindow_view
								.findViewById(R.id.listView);
						// the next seven days, starting tomorrow
						stringList = new ArrayList<String>();
						Date dt = new Date();
						SimpleDateFormat matter1 = new SimpleDateFormat(
								"yyyy-MM-dd");
						Calendar calendar = Calendar
								.getInstance();
						calendar.setTime(dt);
						for (int i = 0; i < 7; i++) {
							// The day is added before formatting, so i = 0 gives tomorrow and i =
							// 6 gives seven days ahead; Calendar.add carries month and year over.
							calendar.add(Calendar.DATE, 1);
							Date dt1 = new Date(
									calendar.getTimeInMillis());
							stringList.add(matter1.format(dt1));
						}

						myListAdapter = new TimeDiagnosisdapter(stringList,
								Ecare_HG_ServiceObject_DiagnosisOrder.this);
						listView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								try {
									if (dayPopupWindow != null
											&& dayPopupWindow
													.isShowing()) {
										dayPopupWindow.dismiss();
										WindowManager.LayoutParams params = getWindow()
												.getAttributes();
										params.alpha = 1f;
										getWindow()
												.setAttributes(
														params);
										// The only place serviceDateStr is assigned; the popup's
										// list and the adapter share stringList, so the position
										// indexes the same dates.
										serviceDateStr = stringList.get(position);
										time_text
												.setText(stringList
														.get(position));
									}
								} catch (Exception e) {
								}
							}
						});
						listView.setAdapter(myListAdapter);

						dayPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
						WindowManager.LayoutParams params1 = getWindow()
								.getAttributes();
						params1.alpha = 0.7f;
						getWindow().setAttributes(params1);
						popupWindow_view.setFocusable(true);
						popupWindow_view.setFocusableInTouchMode(true);
						dayPopupWindow.setFocusable(true);

						popupWindow_view.findViewById(R.id.btn_canel)
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										if (dayPopupWindow != null
												&& dayPopupWindow
														.isShowing()) {
											dayPopupWindow.dismiss();
											WindowManager.LayoutParams params = getWindow()
													.getAttributes();
											params.alpha = 1f;
											getWindow().setAttributes(params);
										}
									}
								});

						// This popup has no confirm step; tapping a row is the selection.
						popupWindow_view.findViewById(R.id.btn_confirm)
								.setVisibility(View.GONE);

						popupWindow_view
								.setOnKeyListener(new View.OnKeyListener() {

									@Override
									public boolean onKey(View v, int keyCode,
											KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											if (dayPopupWindow != null
													&& dayPopupWindow
															.isShowing()) {
												dayPopupWindow.dismiss();
												WindowManager.LayoutParams params = getWindow()
														.getAttributes();
												params.alpha = 1f;
												getWindow().setAttributes(
														params);
												return true;
											}
										}
										return false;
									}
								});
					} else {
						dayPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
						WindowManager.LayoutParams params = getWindow()
								.getAttributes();
						params.alpha = 0.7f;
						getWindow().setAttributes(params);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Builds a new full-screen summary from jsonObject on each call; back or its back button
	 * closes it and drops the references so the next call rebuilds it.
	 */
	private void Conpopupwindow(View v) {
		try {
			popupWindow_view = getLayoutInflater()
					.inflate(
							R.layout.activity_ecare_hg_serviceobject_diagnosis_order_detail,
							null, false);
			DialogPopupWindow = new PopupWindow(popupWindow_view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			popupWindow_view.findViewById(R.id.back_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								popupWindow_view = null;
							}
						}
					});
			TextView tv_name = (TextView) popupWindow_view
					.findViewById(R.id.tv_name);
			TextView tv_age = (TextView) popupWindow_view
					.findViewById(R.id.tv_age);
			TextView tv_sex = (TextView) popupWindow_view
					.findViewById(R.id.tv_sex);
			TextView tv_address = (TextView) popupWindow_view
					.findViewById(R.id.tv_address);
			TextView tv_phone = (TextView) popupWindow_view
					.findViewById(R.id.tv_phone);
			TextView tv_time = (TextView) popupWindow_view
					.findViewById(R.id.tv_time);
			TextView tv_start_time = (TextView) popupWindow_view
					.findViewById(R.id.tv_start_time);
			TextView tv_toolbar = (TextView) popupWindow_view
					.findViewById(R.id.tv_toolbar);
			TextView tv_itemName = (TextView) popupWindow_view
					.findViewById(R.id.tv_itemName);
			// Values other than 0 or 1 leave the sex text as the layout set it.
			switch (sex) {
			case 0:
				tv_sex.setText("女");
				break;
			case 1:
				tv_sex.setText("男");
				break;
			}
			// getString throws on a missing key; the confirm handler puts every key read here
			// before the query thread starts.
			tv_name.setText(jsonObject
					.getString("fullName"));
			tv_age.setText(jsonObject.getString("age") + "岁");
			tv_phone.setText(jsonObject
					.getString("phoneNumber"));
			tv_address.setText(jsonObject
					.getString("hospitalName"));
			tv_start_time.setText(jsonObject
					.getString("beginTime"));
			tv_time.setText(jsonObject
					.getString("serviceDate"));
			tv_toolbar.setText(selectConsumable);
			tv_itemName.setText(jsonObject.getString("itemName"));
			popupWindow_view
					.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (DialogPopupWindow != null
										&& DialogPopupWindow
												.isShowing()) {
									DialogPopupWindow.dismiss();
									DialogPopupWindow = null;
									popupWindow_view = null;
									return true;
								}
							}
							return false;
						}
					});
			popupWindow_view.findViewById(R.id.btn_confirm)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Second network step: posts the already-filled payload, with the
							// reply handled as message 2 or -1.
							Dialog.showAsDropDown(findViewById(R.id.titlebar));
							new Thread(new OrderThread()).start();
						}

					});

		} catch (Exception e) {
		}
	}

	/**
	 * GETs the consumable query, then posts one message: 3 when State is true, -1 when it is false
	 * or any exception occurs.
	 */
	public class selectThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				// jsonExchange is the shared field mHandler reads afterwards, so the handler sees
				// this thread's reply.
				jsonExchange = JsonObjectFactory
						.GET(getResources().getString(R.string.ehutong_url)
								+ "service/serviceItem/queryConsumable/1");
				if (jsonExchange.State) {
					msg.what = 3;
				} else if (!jsonExchange.State) {
					msg.what = -1;
				}
			} catch (Exception e) {
				msg.what = -1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * POSTs jsonObject to the order endpoint and posts 2 on a completed request, -1 otherwise;
	 * mHandler then checks ErrorCode.
	 */
	public class OrderThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/order/createOrder", jsonObject);
				if (jsonExchange.State) {
					msg.what = 2;
				} else if (!jsonExchange.State) {
					msg.what = -1;
				}
			} catch (Exception e) {
				msg.what = -1;
			}
			mHandler.sendMessage(msg);
		}
	}
}
