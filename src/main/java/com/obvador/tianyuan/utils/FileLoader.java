/*
 * Downloads remote files on background threads into a fixed external-storage folder. A shared
 * instance keeps the application context and a pool of up to four threads. createTask builds a
 * FileQueue, and startTaskQueue submits it once. Each task writes a temporary .download file,
 * renames it to the save path, then broadcasts FILELOADER_DONE with the queue id and a success
 * flag.
 */
package com.obvador.tianyuan.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLoader {
	public static final String FILELOADER_DONE=FileLoader.class.getName()+".FILELOADER_DONE";
	private static FileLoader instance;
	private Context mContext;
	private ExecutorService executor;
	
	private FileLoader(Context context) {
		mContext=context;
		// Pool size is the processor count capped at 4, so 8 cores give 4 threads and 2 cores give
		// 2.
		executor=Executors.newFixedThreadPool(Math.min(Runtime.getRuntime().availableProcessors(), 4));
	}
	
	public static FileLoader getInstance(Context context) {
		if (instance==null) {
			// Only the application context is stored, so the singleton does not hold the caller's
			// context.
			instance=new FileLoader(context.getApplicationContext());
		}
		return instance;
	}
	
	//建立下载任务：参数资源地址、文件扩展名
	public FileQueue createTask(String file_url,String extension) {
		// The id is random for each task, so two tasks for one URL share a save path but have
		// different ids.
		String queue_id=UUID.randomUUID().toString();
		String savepath=getSavePath(file_url, extension);
		return new FileQueue(queue_id, file_url, savepath);
	}
	
	//开启下载队列
	public void startTaskQueue(FileQueue task) {
		if (task.runnable==null) {
			QueueTask runnable=new QueueTask(task);
			task.runnable=runnable;
			executor.execute(runnable);
		}
	}
	
	//下载文件保存路径:参数地址、文件扩展名
	public static String getSavePath(String file_url,String extension) {
		String fpath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/tianyuan/resource/download/";
		File file=new File(fpath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Names are the MD5 of the URL plus the extension: "png" and ".png" both give <md5>.png,
		// while null or empty gives <md5>.file.
		if (extension==null||extension.equals("")) {
			extension="file";
		}
		if (extension.startsWith(".")) {
			fpath=fpath+Encryptor.md5(file_url)+extension;
		}else {
			fpath=fpath+Encryptor.md5(file_url)+"."+extension;
		}
		return fpath;
	}
	
	//下载任务队列
	class QueueTask implements Runnable {
		FileQueue queue;
		public QueueTask(FileQueue queue) {
			this.queue=queue;
		}
		@Override
		public void run() {
			//下载临时文件路径
			String keeppath=getSavePath(queue.file_url, ".download");
			//如果临时文件已存在（正在下载）或者已经被取消掉了
			if (new File(keeppath).exists()||queue.isCancle) {
				return ;
			}
			boolean success=true;
			try {
				URL mUrl=new URL(queue.file_url);
				HttpURLConnection conn=(HttpURLConnection) mUrl.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.connect();
				if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
					InputStream is=conn.getInputStream();
					FileHelper.writeToFile(keeppath, is);
					is.close();
					new File(keeppath).renameTo(new File(queue.savepath));
				}else {
					success=false;
				}
				conn.disconnect();
			} catch (Exception e) {
				success=false;
			}finally {
				// After a rename the temp name no longer exists, and otherwise a partial download
				// is removed here.
				File file=new File(keeppath);
				if (file.exists()) {
					file.delete();
				}
			}
			Intent intent=new Intent(FILELOADER_DONE);
			intent.putExtra("id", queue.queue_id);
			intent.putExtra("success", success);
			mContext.sendBroadcast(intent);
		}
	}
	
	public class FileQueue {
		public final String queue_id;
		public final String file_url;
		public final String savepath;
		QueueTask runnable;
		boolean isCancle;
		public FileQueue(String qid,String url,String path) {
			queue_id=qid;
			file_url=url;
			savepath=path;
		}
		public boolean downloaded() {
			return new File(savepath).exists();
		}
		public void cancleTask() {
			isCancle=true;
		}
	}
}
