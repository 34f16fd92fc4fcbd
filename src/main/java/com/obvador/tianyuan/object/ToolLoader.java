/*
 * Downloads a server-supplied set of zip tool packages on one background thread. ToolTask.run
 * polls the fortool endpoint with a growing delay until the list parses, hands the listener its
 * own copy, then fetches each package not yet on disk. get appends into a hidden temp file,
 * renames it to the zip path, and deletes that zip unless it opens with at least one entry.
 */
package com.obvador.tianyuan.object;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class ToolLoader {
	/**
	 * Null when idle. startDownload ignores calls while a task is set, and pauseDownload clears it
	 * so the next start builds a new task that fetches the list again.
	 */
	ToolTask toolTask = null;
	OnToolListener listener = null;

	public void setOnToolListener(OnToolListener listener) {
		this.listener = listener;
	}


	public void startDownload() {
		if(toolTask==null) {
			toolTask = new ToolTask();
			toolTask.start();
		}
	}

	public void pauseDownload() {
		if(toolTask!=null) {
			// This only sets the exit flag, so a transfer already inside get runs to its end
			// before the loops see it.
			toolTask.exit();
			toolTask=null;
		}
	}


	public static interface OnToolListener {
		/**
		 * Called on the ToolTask thread, not the UI thread, after a successful list fetch.
		 */
		public void onToolList(List<ToolAsset> toolList);
	}

	class ToolTask extends Thread {
		boolean taskExit=false;
		long lasttime=0;

		@Override
		public void run() {
			List<ToolAsset> toollist=new ArrayList<ToolAsset>();
			List<ToolAsset> copylist = new ArrayList<ToolAsset>();
			boolean requestsucc=false;
			// Delay before each attempt: 100 ms first, then 100 ms more per failure, capped at
			// 2000 ms from the 19th failure on.
			int sleeptime=100;

			while(!requestsucc && !taskExit) {
				long sleepms = sleeptime;
				try {
					Thread.sleep(sleepms);

					String url = "https://www.app-host.example/apisecond.php?c=main&a=fortool";
					String content = HttpSubtask.execute_get(url);
					JSONObject json = new JSONObject(content);

					String safejson = json.getString("safejson");
					safejson = SafeEncode.decodeZhaocai(safejson);

					json = new JSONObject(safejson);
					json = json.getJSONObject("ziptools");
					Iterator<?> it = json.keys();
					while (it.hasNext()) {
						String toolcode = it.next().toString();
						String file_url = json.getString(toolcode);
						String zippath = getZipPath(file_url);
						toollist.add(new ToolAsset(toolcode, file_url, zippath));
						// A second, separate list is filled so the listener's list is untouched
						// when toollist is drained below.
						copylist.add(new ToolAsset(toolcode, file_url, zippath));
					}

					requestsucc=true;
					if(listener!=null) {listener.onToolList(copylist);}
				}catch(Exception ex) {
					sleeptime+=100;
					sleeptime = Math.min(sleeptime, 2000);
				}
			}

			// The head entry is removed only once its zip exists, so a failed or invalid download
			// is retried until it succeeds or exit is called.
			while(!toollist.isEmpty() && !taskExit) {
				ToolAsset data = toollist.get(0);
				String zip_path = getZipPath(data.fileurl);
				File zipfile = new File(zip_path);
				if (!zipfile.exists()) {
					get(data.fileurl);
				}
				if (zipfile.exists()) {
					toollist.remove(0);
				}
			}
		}


		public void get(String fileurl) {
			String tmp_path=getTmpPath(fileurl);
			String zip_path=getZipPath(fileurl);

			HttpURLConnection conn=null;
			try {
				long currtime = System.currentTimeMillis();
				// A call within 500 ms of the recorded time sleeps 500 ms, and lasttime is updated
				// only on calls that were not throttled.
				if(currtime - lasttime<500) {
					Thread.sleep(500);
				}else{
					lasttime=currtime;
				}

				URL mUrl=new URL(fileurl);
				conn=(HttpURLConnection)mUrl.openConnection();
				File tmpfile=new File(tmp_path);
				if (tmpfile.exists() && tmpfile.length()>0) {
					// To resume, a temp file already holding 1000 bytes asks for bytes=1000- and
					// the stream below appends to those bytes.
					conn.setRequestProperty("Range", "bytes=" + tmpfile.length() + "-");
				}else {
					new File(tmp_path).getParentFile().mkdirs();
				}

				conn.setAllowUserInteraction(true);
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.connect();

				FileOutputStream fos=new FileOutputStream(tmp_path, true);
				InputStream is=conn.getInputStream();
				byte[] buffer = new byte[1024*50];
				while(true) {
					int readlen = is.read(buffer);
					if(readlen==-1) {
						fos.close();
						is.close();
						tmpfile.renameTo(new File(zip_path));
						break;
					}
					fos.write(buffer, 0, readlen);
					fos.flush();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			if(conn!=null) {
				conn.disconnect();
			}

			if (new File(zip_path).exists()) {
				boolean fileRight=false;
				try {
					//验证是否zip文件
					ZipFile zipFile = new ZipFile(zip_path);
					fileRight=zipFile.entries().hasMoreElements();
					zipFile.close();
				} catch (Exception e) {}

				// Deleting an empty or unreadable zip makes the run loop download it again from an
				// empty temp file, since the old one was renamed.
				if(!fileRight) {
					new File(zip_path).delete();
				}
			}
		}

		public void exit() {
			taskExit=true;
		}

	}  

	static String getZipPath(String fileurl) {
		String tmppath="";
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			// MessageFormat fills {0} with MD5.GetMD5Code of the URL. Without mounted external
			// storage, a relative path is used.
			tmppath=Environment.getExternalStorageDirectory()+"/tianyuan/zip/{0}.zip";
		}else{
			tmppath="sdcard/tianyuan/zip/{0}.zip";
		}
		return MessageFormat.format(tmppath, MD5.GetMD5Code(fileurl));
	}

	static String getTmpPath(String fileurl) {
		String tmppath="";
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			tmppath=Environment.getExternalStorageDirectory()+"/tianyuan/zip/.{0}.download";
		}else{
			tmppath="sdcard/tianyuan/zip/.{0}.download";
		}
		return MessageFormat.format(tmppath, MD5.GetMD5Code(fileurl)); 
	}

}
