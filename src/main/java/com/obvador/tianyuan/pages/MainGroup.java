/*
 * Hosts the main screen: four bottom menu views each show their own page class in the container,
 * and a version check at startup can download and install a newer package. onBuild creates the
 * progress dialog, sets the container and menus, then asks the server for the current version.
 * onVersionResult compares that version with the installed versionCode and, if the user confirms,
 * starts an AppLoader whose callbacks update the progress dialog. onComplete opens the installer
 * only after isOwnPackage finds the same package name and signatures. onClose cancels the version
 * request and any download in progress.
 */
package com.obvador.tianyuan.pages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageGroup;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.dialog.ConfirmDialog;
import com.obvador.tianyuan.dialog.ProgressDialog;
import com.obvador.tianyuan.object.AppLoader;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * 页面视图组，主页面的入口。
 * 根布局中的 container 控件用于显示子页面，底部菜单切换子页面；
 * 启动时检查新版本，并可下载安装。
 */
public class MainGroup extends PageGroup implements AppLoader.OnLoaderListener {

	/**
	 * Maps each menu view to the page class it shows; its keys are also the views whose selected
	 * state setSelected updates.
	 */
	HashMap<View, Class<? extends PageSingle>> children;
	@Override
	public void onBuild() {
		uiProgress = new ProgressDialog(this);
		// The cancel button stops the download that apploader is running; this dialog is only
		// shown after apploader has been created.
		uiProgress.setButton("取消下载", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				apploader.cancleTask();
				dialog.hide();
			}
		});
		
		setContentView(R.layout.maingroup);
		FrameLayout container = (FrameLayout)findViewById(R.id.container);
		setContainer(container);
		// The container must be set first, because setChildren immediately displays the first
		// page.
		setChildren();
		
		
		updatetask = HttpRequest.getInstance().execute_get("https://api.example/apisecond.php?c=main&a=versionid", new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onVersionResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onVersionResult(null);
			}
		});
	}
	
	@Override
	public void onClose() {
		updatetask.cancle();
		// apploader is null unless a download was confirmed.
		if(apploader!=null)
			apploader.cancleTask();
	}
	
	HttpSubtask updatetask;
	
	public void onVersionResult(String response){
		String apk_url = null;
		boolean haveNewVersion = false;
		try {
			// A null response or a missing field throws, and haveNewVersion stays false, so no
			// dialog appears; for example, a server version of 12 against an installed 11 shows
			// the dialog.
			JSONObject json = new JSONObject(response);
			json = new JSONObject(SafeEncode.decodeZhaocai(json.getString("safejson")));
			int serv_version = json.getInt("version");
			apk_url = json.getString("downloadaddress");
			Context context = getApplicationContext();
			PackageManager manager = context.getPackageManager();
			int app_version = manager.getPackageInfo(context.getPackageName(), 0).versionCode;
			haveNewVersion = serv_version > app_version;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(haveNewVersion){
			final String au = apk_url;
			final ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage("检测到新版本，是否更新?");
			dialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
				
				@Override
				public void onClick(PageDialog dialog) {
					dialog.hide();
					// Each confirmation creates a new loader, which replaces the one held in the
					// field.
					apploader = new AppLoader(au, MainGroup.this);
					apploader.start();
					uiProgress.show();
				}
			});
			dialog.setNegativeButton("取消", new PageDialog.OnClickListener() {
				
				@Override
				public void onClick(PageDialog dialog) {
					dialog.hide();
				}
			});
			dialog.show();
		}
	}
	

	AppLoader apploader;
	ProgressDialog uiProgress;

	@Override
	public void onProgress(float percent) {
		uiProgress.setProgress(percent);
	}
	@Override
	public void onBreakDown() {
		// Only shows a toast; the progress dialog stays open.
		Toast.makeText(getApplicationContext(),"下载出错，重新开始下载",Toast.LENGTH_LONG).show();
	}

	@Override
	public void onComplete(String filepath) {
		uiProgress.hide();
		// A file that fails the check is not installed; the user only sees a toast.
		if(!isOwnPackage(filepath)){
			Toast.makeText(getApplicationContext(),"安装包校验失败",Toast.LENGTH_LONG).show();
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        //执行动作
	        intent.setDataAndType(Uri.fromFile(new File(filepath)),"application/vnd.android.package-archive");
	        startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean isOwnPackage(String filepath){
		try {
			Context context = getApplicationContext();
			PackageManager manager = context.getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(filepath, PackageManager.GET_SIGNATURES);
			// An unreadable or unsigned archive is rejected.
			if(archive==null || archive.signatures==null || archive.signatures.length==0)
				return false;
			if(!context.getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same number of signatures, equal in the same order.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void setChildren(){
		
		View menu_sy = findViewById(R.id.menu_sy);
		View menu_sc = findViewById(R.id.menu_sc);
		View menu_sq = findViewById(R.id.menu_sq);
		View menu_wd = findViewById(R.id.menu_wd);
		
		children = new HashMap<View, Class<? extends PageSingle>>();
		children.put(menu_sy, MainDefault.class);
		children.put(menu_sc, MainMarket.class);
		children.put(menu_sq, SeedSelect.class);
		children.put(menu_wd, MainMember.class);
		
		Set<View> keyset = children.keySet();
		// Every menu click goes through setSelected with the clicked view.
		for (final View menu : keyset) {
			menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelected(v);
				}
			});
		}
		
		setSelected(menu_sy);
	}
	
	
	public void setSelected(View selected){
		// Shows the mapped page, then marks only the clicked menu view as selected.
		Class<? extends PageSingle> mClass = children.get(selected);
		displayChild(mClass, null);
		
		Set<View> keyset = children.keySet();
		for (View menu : keyset) {
			menu.setSelected(menu==selected);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports every key as unhandled.
		return false;
	}
	
}
