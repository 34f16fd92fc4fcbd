/*
 * A thread that downloads the file at a URL into a hidden temporary file, named from the URL's MD5
 * under tianyuan/zip, and renames it to an .apk once the byte count matches. run keeps calling get
 * until a download succeeds or cancleTask is called. Later attempts resume with a Range header.
 * Progress, completion and oversize failures reach the listener through a Handler.
 */
package com.obvador.tianyuan.object;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

public class AppLoader extends Thread
{
	public interface OnLoaderListener
	{
		void onBreakDown();
		void onProgress(float progress);
		void onComplete(String path);
	}

	/**
	 * The Handler binds to the constructing thread's Looper, so the callbacks run there, and the
	 * constructing thread must have a Looper.
	 */
	Handler mHandler = new Handler();

	HttpURLConnection connection;

	boolean isCancle = false;;
	boolean download = false;
	long lasttime;
	
	final String file_url;
	
	OnLoaderListener listener;

	public AppLoader(String file_url, OnLoaderListener listener)
	{
		this.file_url = file_url;
		this.listener = listener;
	}

	/**
	 * Disconnecting breaks a blocking read, so the current get returns and the run loop exits on
	 * the flag.
	 */
	public void cancleTask()
	{
		isCancle = true;
		if(connection != null)
		{
			connection.disconnect();
		}
	}

	/**
	 * When external storage isn't mounted, the code falls back to a relative sdcard path.
	 */
	static String getApkPath(final String fileurl)
	{
		String result;
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			result = Environment.getExternalStorageDirectory() + "/tianyuan/zip/{0}.apk";
		}
		else
		{
			result = "sdcard/tianyuan/zip/{0}.apk";
		}
		return MessageFormat.format(result, MD5.GetMD5Code(fileurl));
	}

	static String getTmpPath(final String fileurl)
	{
		String result;
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			result = Environment.getExternalStorageDirectory() + "/tianyuan/zip/.{0}.download";
		}
		else
		{
			result = "sdcard/tianyuan/zip/.{0}.download";
		}
		return MessageFormat.format(result, MD5.GetMD5Code(fileurl));
	}

	@Override
	public void run()
	{
		final String tmp_path = getTmpPath(file_url);
		final String apk_path = getApkPath(file_url);

		// Leftovers from an earlier run are removed, so each run starts at zero bytes. Partial
		// data written during this run can still be resumed by later retries.
		if(new File(tmp_path).exists())
		{
			new File(tmp_path).delete();
		}

		if(new File(apk_path).exists())
		{
			new File(apk_path).delete();
		}

		// Retries without limit. The pacing between attempts happens inside get.
		while(!isCancle && !download)
		{
			download = get(file_url);
		}

		if(download)
		{
			if(listener != null){
				mHandler.post(new Runnable(){
					@Override
					public void run()
					{
						listener.onComplete(apk_path);
					}
				});	
			}
		}
	}

	public boolean get(final String fileurl)
	{
		final String tmp_path = getTmpPath(fileurl);
		final String apk_path = getApkPath(fileurl);

		long recvLength = 0;
		long readLength = 0;
		long leftLength = 0;

		FileOutputStream fos = null;
		try 
		{
			// Attempts less than 500 ms apart sleep for 500 ms. lasttime moves only when no sleep
			// was needed.
			long currtime = System.currentTimeMillis();
			if(currtime - lasttime < 500)
			{
				Thread.sleep(500);
			}
			else
			{
				lasttime = currtime;
			}
			
			File tmpfile = new File(tmp_path);
			File dir = tmpfile.getParentFile();
			if(!dir.exists())
			{
				dir.mkdirs();
			}

			connection = (HttpURLConnection)(new URL(fileurl)).openConnection();
			// Asking for identity encoding keeps Content-Length equal to the number of bytes
			// written to disk.
			connection.setRequestProperty("Accept-Encoding", "identity");
			if(tmpfile.exists() && tmpfile.length() > 0)
			{
				//断点续传的HTTP请求标识头
				connection.setRequestProperty("range", "bytes=" + tmpfile.length() + "-");
			}
			connection.setAllowUserInteraction(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();

			int responseCode = connection.getResponseCode();
			if(responseCode == 200 || responseCode == 206) 
			{
				//206的时候,表示断点续传成功,接着下载
				if(responseCode == 206)
				{
					// A 206 reply means the server is resuming, so the bytes already on disk count
					// toward progress, and the file is opened in append mode. A 200 reply
					// truncates the file.
					recvLength = tmpfile.length();
				}

				String headContentLength = connection.getHeaderField("Content-Length");
				// For a resumed request this is the remaining length, not the total. It is -1 when
				// the header is missing.
				leftLength = headContentLength != null ? Long.valueOf(headContentLength) : -1;

				fos = new FileOutputStream(tmp_path, responseCode == 206);
				InputStream is = connection.getInputStream();
				byte[] buffer = new byte[50 * 1024];
				long lasttime = System.currentTimeMillis();
				while (!isCancle) {
					int readlen = is.read(buffer);
					if (readlen <= 0) 
					{
						break;
					}
					
					readLength += readlen;
					fos.write(buffer, 0, readlen);
					fos.flush();
					// Progress is posted at most every 500 ms and only when the length is known.
					// For example, 1000 bytes already on disk, 500 read and 3000 remaining give
					// 1500/4000 = 0.375.
					if(leftLength > 0 && System.currentTimeMillis() - lasttime > 500){
						if(listener != null){
							lasttime = System.currentTimeMillis();
							final float progress = (float)(readLength + recvLength)/(leftLength + recvLength);
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									listener.onProgress(Math.min(progress, 1));
								}
							});
						}
					}
				}
				// Without a length header, a completed read uses the bytes read as the expected
				// size, so the equality check below passes.
				if(leftLength < 0 && !isCancle)
				{
					leftLength = readLength;
				}
				is.close();
			}
			else
			{
				throw new IOException("responseCode error:" + responseCode);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if(connection != null){
			connection.disconnect();
		}
		
		// fos is still null if the attempt failed before the file was opened. Any exception from
		// closing is ignored.
		try
		{
			fos.close();
		}
		catch(Exception e2){}
		
		// A length of zero or less counts as failure. More bytes than expected deletes the
		// temporary file and reports onBreakDown. An exact match renames the file. Fewer bytes
		// returns false and keeps the partial file for a Range retry.
		if(leftLength <= 0)
		{
			return false;
		}
		else if(readLength > leftLength)
		{
			new File(tmp_path).delete();

			if(listener != null){
				mHandler.post(new Runnable(){
					@Override
					public void run()
					{
						listener.onBreakDown();
					}
				});
			}
			return false;
		}
		else if(readLength == leftLength)
		{
			return new File(tmp_path).renameTo(new File(apk_path));
		}
		return false;
	}
}
