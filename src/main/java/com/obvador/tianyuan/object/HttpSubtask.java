/*
 * Runs one HTTP request on a background thread and posts exactly one result callback to the main
 * thread. The constructor's arguments pick the mode: a JSON body gives a form POST, files give a
 * multipart POST, and neither gives a GET. The body is built first and then sent by request, which
 * turns any non-2xx status into an exception. cancle only stops the callback; the request itself
 * still runs. The static methods use the same request and body code synchronously.
 */
package com.obvador.tianyuan.object;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 单个网络请求任务，wire format见HttpRequest顶部说明
 */
public class HttpSubtask implements Runnable {
	final String url;
	final JSONObject json;
	final Map<String, String> params;
	final Map<String, File> files;
	final HttpRequest.ResultListener listener;
	// Created per task so delivery always goes to the current main looper.
	final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because it is set from the caller's thread and read on the main thread.
	 */
	volatile boolean isCancle = false;

	/** json set: form POST; files set: multipart POST; neither: GET */
	HttpSubtask(String url, JSONObject json, Map<String, String> params, Map<String, File> files, HttpRequest.ResultListener listener) {
		this.url = url;
		this.json = json;
		this.params = params;
		this.files = files;
		this.listener = listener;
	}

	@Override
	public void run() {
		String response = null;
		String error = null;
		try {
			// json is checked before files, so a task with both sends a form POST.
			if (json != null) {
				response = request(url, "application/x-www-form-urlencoded; charset=UTF-8", formBody(json));
			} else if (files != null) {
				// A random UUID without dashes after "----" makes a boundary that is unlikely to
				// occur in the parts.
				String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
				response = request(url, "multipart/form-data; boundary=" + boundary, multipartBody(boundary, params, files));
			} else {
				response = request(url, null, null);
			}
		} catch (Exception e) {
			// The exception's toString becomes the error message, e.g. "java.io.IOException: HTTP
			// 404".
			error = e.toString();
		}
		final String res = response;
		final String err = error;
		// Exactly one callback fires on the main thread, and none once cancle() was called.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isCancle)
					return;
				// A non-null response is success, including an empty body, which arrives as "".
				if (res != null)
					listener.onRightResult(res);
				else
					listener.onErrorResult(err);
			}
		});
	}

	/** 取消回调，不阻塞 */
	public void cancle() {
		isCancle = true;
	}

	/** 同步GET，在非主线程调用；失败时抛出异常 */
	public static String execute_get(String url) throws IOException {
		return request(url, null, null);
	}

	/** 同步POST，在非主线程调用；失败时返回null */
	public static String executePost(String url, JSONObject params) {
		try {
			return request(url, "application/x-www-form-urlencoded; charset=UTF-8", formBody(params));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	static byte[] formBody(JSONObject json) throws IOException {
		// The JSON text is encoded with SafeEncode.encodeZhaocai, then URL-encoded as the safejson
		// field.
		String body = "safejson=" + URLEncoder.encode(SafeEncode.encodeZhaocai(json.toString()), "UTF-8");
		return body.getBytes("UTF-8");
	}

	static byte[] multipartBody(String boundary, Map<String, String> params, Map<String, File> files) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (Map.Entry<String, String> en : params.entrySet()) {
			bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + en.getKey()
					+ "\"\r\n\r\n" + en.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> en : files.entrySet()) {
			File file = en.getValue();
			String name = file.getName().toLowerCase();
			// The type comes from the lowercased file name, so "A.JPG" gets image/jpeg; other
			// files get octet-stream.
			String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
			bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + en.getKey()
					+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
			FileInputStream fis = new FileInputStream(file);
			copy(fis, bos);
			fis.close();
			bos.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary has a trailing "--" and ends the body.
		bos.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return bos.toByteArray();
	}

	/** body为null时GET，否则POST；非2xx抛出IOException */
	static String request(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// The body is fully built in memory, so its exact length is set and sent without
				// chunking.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			int code = conn.getResponseCode();
			// Any status outside 200..299 throws before the body is read.
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(is, bos);
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			// Runs on success and on every exception, so the connection is always released.
			conn.disconnect();
		}
	}

	static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buff = new byte[8 * 1024];
		int readlen;
		// Copies until read returns -1 or 0, 8 KB at a time.
		while ((readlen = is.read(buff)) > 0) {
			os.write(buff, 0, readlen);
		}
	}
}
