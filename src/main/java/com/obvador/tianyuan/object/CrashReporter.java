/*
 * Uploads crash-log files from one folder on a background thread. run lists the folder, skips
 * names ending in upload.txt, and hands each remaining path to sendError. sendError wraps the file
 * text and its metadata in JSON and posts it to the error-log endpoint. A non-null response
 * renames the file with that suffix so that later runs skip it.
 */
package com.obvador.tianyuan.object;

import android.util.Log;

import com.obvador.tianyuan.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CrashReporter extends Thread {

	final String version;
	final String filedir;
	
	public CrashReporter(String filedir,String version) {
		this.filedir = filedir;
		this.version = version;
	}
	
	@Override
	public void run() {
		try {
			List<String> tasklist = new ArrayList<String>();
			// listFiles returns null when filedir is missing or is not a folder; the loop then
			// throws NullPointerException, which the catch below prints, and nothing is sent.
			File[] files = new File(filedir).listFiles();
			for (File file : files) {
				if (!file.getName().endsWith("upload.txt")) {
					tasklist.add(file.getAbsolutePath());
				}
			}
			
			for (String filepath : tasklist) {
				sendError(filepath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sendError(String filepath) throws Exception {
		// For crash42.txt the key is crash42, and after a successful upload the file becomes
		// crash42upload.txt.
		String key = new File(filepath).getName().replace(".txt", "");
		String error = StringUtils.stringFromFile(filepath);
		JSONObject safejson = new JSONObject();
		safejson.put("appkey", key);
		safejson.put("type", "android");
		safejson.put("version",version);
		safejson.put("error", error);
		
		JSONObject safeobj = new JSONObject();
		try {
			safeobj.put("safejson", safejson.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String res = HttpSubtask.executePost(Constants.API_ERROR_REPORTER_CODE, safeobj);
		Log.i("---", "debug");
		if (res!=null) {
			// mark the report as uploaded so it is not sent again
			File file = new File(filepath);
			String movepath = file.getParent()+"/"+key+"upload.txt";
			file.renameTo(new File(movepath));
		}
	}


}
