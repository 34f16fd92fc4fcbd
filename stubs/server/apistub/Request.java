package apistub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.obvador.tianyuan.object.SafeEncode;

/**
 * Part of the stand-in for the shop's API server (see ApiServer). One API call as the app sent it: c and a from the query, the parameters from the body. A form body
 * carries them in the field safejson (SafeEncode.encodeZhaocai of the JSON text); CrashReporter's JSON
 * itself holds a "safejson" key with plain JSON text, which is unwrapped too. Multipart bodies give
 * their text parts as parameters and their file parts in files. A GET has no parameters.
 */
public class Request {

	public static class Part {
		public final String filename;
		public final byte[] data;

		Part(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
	}

	public final String c, a;
	public JSONObject params = new JSONObject();
	public final Map<String, Part> files = new LinkedHashMap<>();
	final Store store;

	Request(Store store, String c, String a, String contentType, byte[] body) throws Exception {
		this.store = store;
		this.c = c;
		this.a = a;
		String type = contentType == null ? "" : contentType.toLowerCase();
		if (type.startsWith("application/x-www-form-urlencoded")) {
			Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
			for (Map.Entry<String, String> en : form.entrySet())
				params.put(en.getKey(), en.getValue());
			if (form.containsKey("safejson"))
				params = new JSONObject(SafeEncode.decodeZhaocai(form.get("safejson")));
			if (params.length() == 1 && params.opt("safejson") instanceof String)
				params = new JSONObject(params.getString("safejson"));
		} else if (type.startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
			if (m.find())
				parseMultipart(body, m.group(1));
		}
	}

	public String str(String key) {
		return params.optString(key, "");
	}

	public int integer(String key, int fallback) {
		return params.optInt(key, fallback);
	}

	/**
	 * The user named by userid (Userid at farm/index, farm/detail, main/index, main/maindata), or null
	 * when none is named ("" or absent). A user whose current token differs gives error 2.
	 */
	public Store.User optUser() {
		String id = params.optString("userid", params.optString("Userid", ""));
		if (id.isEmpty())
			return null;
		Store.User u = store.userById(id);
		if (u == null || u.token == null || !u.token.equals(str("token")))
			throw new ApiError(2, "登录已过期，请重新登录");
		return u;
	}

	/** As optUser, but a request without a user also gives error 2. */
	public Store.User user() {
		Store.User u = optUser();
		if (u == null)
			throw new ApiError(2, "请先登录");
		return u;
	}

	static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<>();
		if (text == null || text.isEmpty())
			return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}

	/** Splits a multipart/form-data body at its boundary lines. */
	void parseMultipart(byte[] body, String boundary) throws Exception {
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// The first boundary line has no CRLF before it: search from -2 as if it had.
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;
		while (pos >= -2) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			start += 2;
			int head = indexOf(body, headEnd, start);
			int next = indexOf(body, delim, head + 4);
			if (head < 0 || next < 0)
				break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, head + 4, next);
			String name = attr(headers, "(?i)[; ]name=\"([^\"]*)\"");
			String filename = attr(headers, "(?i)filename=\"([^\"]*)\"");
			if (filename == null)
				params.put(name, new String(data, StandardCharsets.UTF_8));
			else
				files.put(name, new Part(filename, data));
			pos = next;
		}
	}

	static String attr(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
