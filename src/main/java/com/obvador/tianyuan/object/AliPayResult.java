package com.obvador.tianyuan.object;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析支付宝返回结果：resultStatus={9000};memo={...};result={...}
 */
public class AliPayResult {
	private String resultStatus = "";
	private String result = "";

	public AliPayResult(String rawResult) {
		if (rawResult != null) {
			resultStatus = getValue(rawResult, "resultStatus");
			result = getValue(rawResult, "result");
		}
	}

	// The value runs from "key={" to the "}" that ends the field (followed by ";" or the end).
	private static String getValue(String rawResult, String key) {
		Matcher m = Pattern.compile("(?:^|;)" + key + "=\\{(.*?)\\}(?:;|$)", Pattern.DOTALL).matcher(rawResult);
		return m.find() ? m.group(1) : "";
	}

	/** 9000 支付成功，8000 结果确认中，其它为失败 */
	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
