package apistub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the shop's API server (see ApiServer). A failed call: the router answers success false with this error_code and message. The codes mean
 * what the pages make of them: 2 the token is no longer valid (log in again), 8 the balance is too low.
 */
public class ApiError extends RuntimeException {
	public final int code;

	public ApiError(int code, String message) {
		super(message);
		this.code = code;
	}

	/** Turns a prepared answer into this failure, keeping its other keys (for pages that read them all). */
	public JSONObject fill(JSONObject answer) throws JSONException {
		return answer.put("success", false).put("error_code", code).put("message", getMessage());
	}
}
