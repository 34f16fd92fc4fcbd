package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the payment SDK's pay task. pay() answers at once in the SDK's result format
 * resultStatus={..};memo={..};result={..}. The answer is 6001 (the user cancelled: not paid) unless a
 * test has called setNextResult, which sets the status of the next payment only. A paid ("9000")
 * payment is first reported to the order's notify_url, as the payment service tells the merchant.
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
			notifyMerchant(payInfo);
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

	/** Posts out_trade_no, total_fee and trade_status TRADE_SUCCESS to the order's notify_url. */
	private static void notifyMerchant(String payInfo) {
		try {
			String form = "out_trade_no=" + URLEncoder.encode(field(payInfo, "out_trade_no"), "UTF-8") + "&total_fee="
					+ URLEncoder.encode(field(payInfo, "total_fee"), "UTF-8") + "&trade_status=TRADE_SUCCESS";
			HttpURLConnection conn = (HttpURLConnection) new URL(field(payInfo, "notify_url")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
			conn.getInputStream().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String field(String payInfo, String key) {
		Matcher m = Pattern.compile("(?:^|&)" + key + "=\"([^\"]*)\"").matcher(payInfo);
		return m.find() ? m.group(1) : "";
	}

	/** No payment account is set up on this device. */
	public boolean checkAccountIfExist() {
		return false;
	}

	public String getVersion() {
		return "stand-in";
	}
}
