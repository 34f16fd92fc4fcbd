/*
 * Downloads the area list on a background thread and turns it into provinces, each with its city
 * names. A failed fetch or parse is retried after a growing pause, and the pause is capped. The
 * listener receives the finished list on that worker thread, not on the UI thread.
 * startAddrDownload and pauseAddrDownload start and stop the single task.
 */
package com.obvador.tianyuan.object;

import com.obvador.tianyuan.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddrLoader {

	public interface OnAddrListener {
		public void onAddrListener(List<AddrObject> list);
	}

	AddrTask addrTask = null;
	OnAddrListener listener = null;
	List<AddrObject> list = null;

	public AddrLoader() {
		super();
	}

	public void setOnAddrListener(OnAddrListener listener) {
		this.listener = listener;
	}

	/**
	 * While a task exists, further calls do nothing, so at most one fetch runs at a time.
	 */
	public void startAddrDownload() {
		if (addrTask == null) {
			addrTask = new AddrTask();
			addrTask.start();
		}
	}

	/**
	 * Only sets the exit flag. The loop checks it before each attempt, so an attempt already in
	 * progress still runs to its end.
	 */
	public void pauseAddrDownload() {
		if (addrTask != null) {
			addrTask.exit();
			addrTask = null; 
		}
	}

	class AddrTask extends Thread {

		boolean taskExit = false;
		long lastTime = 0;


		@Override
		public void run() {
			// The first attempt waits 100 ms before sending the request.
			int sleepTime = 100;
			boolean load = false;
			while(!load && !taskExit){
				try{
					Thread.sleep(sleepTime);
					String content = HttpSubtask.execute_get("https://www.shop-service.example/apisecond.php?c=Shop&a=get_areas");
					JSONObject json = new JSONObject(content);
					String safejson = json.getString("safejson");
					safejson = SafeEncode.decodeZhaocai(safejson);
					JSONObject json1 = new JSONObject(safejson);
					String data = RegHelper.getJSONArrayText(json1, "areas");
					// The list is rebuilt from scratch on each attempt.
					list = new ArrayList<AddrObject>();
					JSONArray array = new JSONArray(data);
					int length = array.length();
					for(int index = 0; index<length; index++) {
						JSONObject child = array.getJSONObject(index);
						AddrObject address = new AddrObject(child.getString("name"));
						String city = RegHelper.getJSONArrayText(child, "values");
						JSONArray cityArray = new JSONArray(city);
						int lengthCity = cityArray.length();
						for (int indey = 0; indey < lengthCity; indey++) {
							address.citylist.add(cityArray.getString(indey));
						}
						list.add(address);
					}
					load = true;
					// Runs on this worker thread, so a listener that touches views must switch
					// threads itself.
					if (listener != null) {
						listener.onAddrListener(list);
					}
				}catch (Exception e) { 
					// The delay after n failures is 100 + 100n ms: 200 after the first failure,
					// reaching the 2000 cap after 19 failures.
					sleepTime +=100;
					sleepTime = Math.min(sleepTime, 2000);
					e.printStackTrace();
				}
			}
		}

		public void exit() {
			taskExit = true;
		}
	}
}
