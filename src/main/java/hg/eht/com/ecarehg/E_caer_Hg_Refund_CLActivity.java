/*
 * Shows the details of an order under refund. It inflates the refund_cl layout and looks up the
 * order, patient, nurse and payment views, keeping each in a field. Only the back button gets a
 * click listener, and both that button and the back key just finish the activity.
 */
package hg.eht.com.ecarehg;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ui.PickerView.OnWheelChangedListener;
import ui.PickerView.WheelView;

public class E_caer_Hg_Refund_CLActivity extends Ecare_HG_BaseDiagnosisActivity
		implements View.OnClickListener, OnWheelChangedListener {
	private TextView user_name_text;// 用户姓名
	private TextView service_adrss_tv;// 地址
	private TextView service_time_tv;// 预约时间
	private TextView order_item_tv;// 项目名称

	private TextView order_staus;// 状态
	private TextView order_numberv_t;// 订单号
	private RelativeLayout back_button;

	private RatingBar room_ratingbar;// 评价星级
	private TextView service_pirce;// 服务费
	private TextView goodat_sreves;// 服务简介
	private TextView JY_adrss;// 经营地址
	private TextView service_Zc;// 专长
	private TextView YH_money;// 优惠金额
	private TextView look_TP;// 点击查看退改规则
	private TextView order_money_tv;// 排班费

	private TextView user_other_text;// 其他地址
	private Button call_phone;// 拨打电话号
	private TextView service_age;// 服务年龄
	private TextView service_name;// 服务名字
	private TextView service_sex;// 护士性别

	private TextView frist_time;// 初诊时间
	private TextView before_time;// 以往病史

	private TextView user_staus_text;// 得病状态
	private TextView user_age_text;// 用户年龄
	private TextView user_sex;// 用户性别

	private TextView pay_money;// 实付金额

	/**
	 * setContentView must run before init, because findViewById returns null until the layout is
	 * inflated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.refund_cl);

		init();
	}

	/**
	 * Empty: the interface requires it, and init wires no wheel to this listener.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {

	}

	/**
	 * Each lookup casts to the widget type declared in refund_cl; a mismatched type in the layout
	 * throws ClassCastException here.
	 */
	public void init() {
		goodat_sreves = (TextView) findViewById(R.id.goodat_sreves);
		JY_adrss = (TextView) findViewById(R.id.JY_adrss);
		room_ratingbar = (RatingBar) findViewById(R.id.room_ratingbar);
		service_pirce = (TextView) findViewById(R.id.service_pirce);

		service_Zc = (TextView) findViewById(R.id.goodat_sreves);
		service_age = (TextView) findViewById(R.id.service_age);
		service_name = (TextView) findViewById(R.id.service_name);
		service_sex = (TextView) findViewById(R.id.service_sex);
		pay_money = (TextView) findViewById(R.id.pay_money);// 实付金额
		YH_money = (TextView) findViewById(R.id.YH_money);// 优惠金额
		order_money_tv = (TextView) findViewById(R.id.order_money_tv);// 排班费
		user_other_text = (TextView) findViewById(R.id.user_other_text);// 其他地址

		look_TP = (TextView) findViewById(R.id.look_TP);
		before_time = (TextView) findViewById(R.id.before_time);
		call_phone = (Button) findViewById(R.id.call_phone);

		frist_time = (TextView) findViewById(R.id.frist_time);
		user_staus_text = (TextView) findViewById(R.id.user_staus_text);
		user_age_text = (TextView) findViewById(R.id.user_age_text);
		user_sex = (TextView) findViewById(R.id.user_sex);

		user_name_text = (TextView) findViewById(R.id.user_name_text);
		service_adrss_tv = (TextView) findViewById(R.id.service_adrss_tv);
		service_time_tv = (TextView) findViewById(R.id.service_time_tv);
		order_item_tv = (TextView) findViewById(R.id.order_item_tv);

		order_staus = (TextView) findViewById(R.id.order_staus);
		order_numberv_t = (TextView) findViewById(R.id.order_numberv_t);

		back_button = (RelativeLayout) findViewById(R.id.back_button);
		// Registering this activity routes the tap to onClick.
		back_button.setOnClickListener(this);
	}

	/**
	 * back_button is the only view registered, so every other id falls through to the empty
	 * default.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}

	/* 监听返回键 */

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly and returns false without calling super; other keys
		// keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

}
