package apistub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvador.tianyuan.object.SafeEncode;

/**
 * Part of the stand-in for the shop's API server (see ApiServer). The routing core: handlers registered per c and a (case as the app writes them), whatever host or
 * path (apisecond.php or api.php) the request names. A handler returns the answer's JSON object, sent
 * as {"safejson": encodeZhaocai(json)}, or a String, sent as an HTML page.
 */
public class Router {

	public interface Handler {
		Object handle(Request q) throws Exception;
	}

	private final Map<String, Handler> routes = new HashMap<>();

	public void on(String c, String a, Handler handler) {
		routes.put(c + "/" + a, handler);
	}

	/** The handler's answer; null when no handler knows c/a. */
	Object dispatch(Request q) throws Exception {
		Handler handler = routes.get(q.c + "/" + q.a);
		if (handler == null)
			return null;
		try {
			return handler.handle(q);
		} catch (ApiError e) {
			return e.fill(new JSONObject());
		}
	}

	static String wrap(JSONObject answer) throws JSONException {
		return new JSONObject().put("safejson", SafeEncode.encodeZhaocai(answer.toString())).toString();
	}

	/** success true, error_code 0 and message: the start of every answer. */
	public static JSONObject ok(String message) throws JSONException {
		return new JSONObject().put("success", true).put("error_code", 0).put("message", message);
	}
}
