/*
 * Reads JSON fields leniently and checks input. Every getter goes through getJSONString, so
 * numbers, booleans and strings are first turned into text and then parsed. isMobileNO and
 * setToBig work on plain strings.
 */
package com.obvador.tianyuan.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 宽松的JSON取值与输入校验。取值方法在键缺失、值为null或无法转换时返回默认值（"", 0, 0f, false），不抛异常
 */
public class RegHelper {

	public static String getJSONString(JSONObject json, String key) {
		// isNull covers a missing key and JSON null; optString would turn JSON null into "null".
		if (json == null || key == null || json.isNull(key))
			return "";
		return json.optString(key, "");
	}

	public static int getJSONInt(JSONObject json, String key) {
		// Truncates toward zero: "12.9" gives 12 and "-3.7" gives -3, while "" and "abc" give 0.
		return (int) getJSONNumber(json, key);
	}

	public static float getJSONFloat(JSONObject json, String key) {
		return (float) getJSONNumber(json, key);
	}

	// Numbers arrive as JSON numbers or as numeric strings ("12.50").
	private static double getJSONNumber(JSONObject json, String key) {
		try {
			return Double.parseDouble(getJSONString(json, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** true, "true" and any non-zero number count as true */
	public static boolean getJSONBoolean(JSONObject json, String key) {
		// "1" and 2.5 give true; "false", "0" and "yes" give false, since the number parse fails
		// on words.
		return getJSONString(json, key).trim().equalsIgnoreCase("true") || getJSONNumber(json, key) != 0;
	}

	/** 数组的JSON文本，供new JSONArray(text)使用；缺失或为空时返回"[]" */
	public static String getJSONArrayText(JSONObject json, String key) {
		String text = getJSONString(json, key).trim();
		// A missing key and "" both become "[]", so the text parses as an empty array instead of
		// failing.
		return text.equals("") ? "[]" : text;
	}

	/** 判断字段是否有内容：缺失、null、""、"null"、"[]"（PHP的空数组/空对象）都为false */
	public static boolean getJSONObjectText(JSONObject json, String key) {
		String text = getJSONString(json, key).trim();
		return !(text.equals("") || text.equals("null") || text.equals("[]"));
	}

	/** 大陆手机号：1开头，第二位3-9，共11位 */
	public static boolean isMobileNO(String mobiles) {
		// "13812345678" passes; "12812345678" (second digit 2) and 10-digit numbers fail.
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}

	/** 将文本中的数字放大显示 */
	public static CharSequence setToBig(Context context, String text) {
		if (text == null)
			return "";
		SpannableString span = new SpannableString(text);
		// Integers and decimals both match: in "pay 12.50 now" only "12.50" is enlarged 1.5 times.
		Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(text);
		while (m.find()) {
			span.setSpan(new RelativeSizeSpan(1.5f), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}
}
