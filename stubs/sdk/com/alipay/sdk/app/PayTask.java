package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the payment SDK's pay task. pay() answers at once in the SDK's result format
 * resultStatus={..};memo={..};result={..}. The answer is 6001 (the user cancelled: not paid) unless a
 * test has called setNextResult, which sets the status of the next payment only.
 */
public class PayTask {
	private static String nextResultStatus;

	public PayTask(Activity activity) {
	}

	/** Test hook: the resultStatus ("9000" paid, "8000" being confirmed, "4000" failed, ...) of the next pay(). */
	public static synchronized void setNextResult(String resultStatus) {
		nextResultStatus = resultStatus;
	}

	private static synchronized String takeNextResult() {
		String status = nextResultStatus != null ? nextResultStatus : "6001";
		nextResultStatus = null;
		return status;
	}

	public String pay(String payInfo) {
		String status = takeNextResult();
		String memo;
		String result = "";
		if ("9000".equals(status)) {
			memo = "";
			result = payInfo + "&success=\"true\"";
		} else if ("8000".equals(status)) {
			memo = "正在处理中";
		} else if ("6001".equals(status)) {
			memo = "用户中途取消";
		} else if ("6002".equals(status)) {
			memo = "网络连接出错";
		} else {
			memo = "订单支付失败";
		}
		return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
	}

	/** No payment account is set up on this device. */
	public boolean checkAccountIfExist() {
		return false;
	}

	public String getVersion() {
		return "stand-in";
	}
}
