package com.obvador.tianyuan.object;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * Wire format (shared with HttpSubtask's static methods):
 * executePost: POST application/x-www-form-urlencoded; charset=UTF-8, body
 *   safejson=URLEncoder.encode(SafeEncode.encodeZhaocai(json), "UTF-8"), json = params or {} when null.
 * execute_get: plain GET. uploadFile/uploadFiles: multipart/form-data POST, every params entry a text
 *   part; uploadFile names each file part by its map key, uploadFiles names them uploadedfile0, 1, ...
 * The URL is used as given, timeouts 5000 ms, and the response body is handed over raw (no decoding).
 */
/**
 * 网络请求：在后台线程执行，结果回调在主线程
 */
public class HttpRequest {
	static HttpRequest instance;

	public interface ResultListener {
		public void onRightResult(String response);
		public void onErrorResult(String errorMsg);
	}

	// 单例模式
	private HttpRequest() {
	}

	public static HttpRequest getInstance() {
		if (instance == null)
			instance = new HttpRequest();
		return instance;
	}

	public HttpSubtask executePost(String url, JSONObject params, ResultListener listener) {
		return start(new HttpSubtask(url, params == null ? new JSONObject() : params, null, null, listener));
	}

	public HttpSubtask execute_get(String url, ResultListener listener) {
		return start(new HttpSubtask(url, null, null, null, listener));
	}

	public HttpSubtask uploadFile(String url, Map<String, String> params, Map<String, File> files, ResultListener listener) {
		return start(new HttpSubtask(url, null, params, files, listener));
	}

	public HttpSubtask uploadFiles(String url, Map<String, String> params, List<String> filePaths, ResultListener listener) {
		// The file parts are named uploadedfile0, uploadedfile1, ... in list order.
		Map<String, File> files = new LinkedHashMap<String, File>();
		for (int i = 0; i < filePaths.size(); i++) {
			files.put("uploadedfile" + i, new File(filePaths.get(i)));
		}
		return start(new HttpSubtask(url, null, params, files, listener));
	}

	private HttpSubtask start(HttpSubtask task) {
		new Thread(task).start();
		return task;
	}
}
