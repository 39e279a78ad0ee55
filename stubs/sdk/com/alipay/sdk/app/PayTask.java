// Stand-in for the Alipay payment SDK (written from the calls the payment screen makes). There is
// no payment service here: pay() answers through PayTask.payer, whose default, UNPAID, answers
// every order "cancelled, not paid" (resultStatus 6001). Main code never replaces it; only test
// code may set another payer (setPayer) to answer paid, e.g. resultStatus 9000.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	/** Answers one pay request with an Alipay result string. */
	public interface Payer {
		String pay(String orderInfo);
	}

	/** 默认: 不付款, 用户中途取消 (6001) */
	public static final Payer UNPAID = new Payer() {
		@Override
		public String pay(String orderInfo) {
			return result("6001", "用户中途取消", "");
		}
	};

	private static volatile Payer payer = UNPAID;

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Pays one order; the answer has the form resultStatus={..};memo={..};result={..}
	 * (9000 paid, 8000 being handled, 4000 failed, 6001 cancelled, 6002 network error).
	 */
	public String pay(String orderInfo, boolean showLoading) {
		return payer.pay(orderInfo);
	}

	/** For test code only: sets who answers pay requests; null sets UNPAID back. */
	public static void setPayer(Payer newPayer) {
		payer = newPayer == null ? UNPAID : newPayer;
	}

	/** Builds a result string resultStatus={status};memo={memo};result={result}. */
	public static String result(String status, String memo, String result) {
		return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
	}
}
