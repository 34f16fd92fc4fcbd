/*
 * Plays recorded video for the camera node passed in the launching Intent. The playback button
 * registers this activity for command replies on the shared CmdDispose instance, sends the node id
 * with the typed start and end times, and shows a progress dialog. onPlaybackRet closes the dialog
 * and either starts MyPlayView on the returned relay address and playback id or shows the error.
 * Player success or failure appears as a toast, and playback stops when the activity is destroyed.
 */
package com.example.kanshipingsdk;

import a.b.Result;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dongsys.R;
import com.qly.sdk.CameraInfo;
import com.qly.sdk.CmdDispose;
import com.qly.sdk.CmdHandleListener;
import com.qly.sdk.MyPlayView;
import com.qly.sdk.NodeInfo;
import com.qly.sdk.PlayListener;
import com.qly.sdk.PlaybackInfo;

import java.util.HashMap;
import java.util.LinkedList;

public class PlayBackActivity extends Activity implements CmdHandleListener{
	private MyPlayView myPlayView;
	private EditText et_starttime, et_endtime;
	private NodeInfo nodeInfo;
	private ProgressDialog mProgressDialog;//进度提示
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback);
		// Serialized node put under "node" by the tree list's playback button; its id selects the
		// recordings.
		nodeInfo = (NodeInfo) getIntent().getSerializableExtra("node");
		
		myPlayView = (MyPlayView) findViewById(R.id.playViewId);
		et_starttime = (EditText) findViewById(R.id.showdate);
		et_endtime = (EditText) findViewById(R.id.showtime);
		
		findViewById(R.id.btn_playback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 设置接收命令返回接口
				CmdDispose.getInstance().setCmdHandleListener(PlayBackActivity.this);
				
				String startTime = et_starttime.getText().toString();
				String endTime = et_endtime.getText().toString();

				// Times go out exactly as typed; no format is applied here.
				CmdDispose.getInstance().playback(nodeInfo.getsNodeId(), startTime, endTime);
				showProgressDlg("获取录像回放信息...");
			}
		});
		myPlayView.setOnPlayListener(new PlayListener() {
			
			@Override
			public void OnPlaySuccess() {
				
				// Player callbacks may arrive off the main thread, so the toast is posted to it.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PlayBackActivity.this, "播放成功", Toast.LENGTH_LONG).show();
					}
				});
			}
			
			@Override
			public void OnPlayFailed() {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PlayBackActivity.this, "播放失败", Toast.LENGTH_LONG).show();
					}
				});
			}
			
			@Override
			public void onPlayMalv(long lMalv) {
				
			}
		});
	}
	/**
	 * 显示进度框
	 * @param strTips 提示语句
	 */
	public void showProgressDlg(String strTips) {
		// Indeterminate and cancelable, so the user can dismiss it with back while waiting.
		mProgressDialog = ProgressDialog.show(PlayBackActivity.this, "", strTips, true, true);
	}
	/**
	 * 隐藏进度框
	 */
	public void hideProgressDlg() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Cleared so a second hide call does nothing.
			mProgressDialog = null;
		}
	}
	@Override
	public void onLoginRet(int nRet, LinkedList lNodeInfos, String sError) {
		
	}
	@Override
	public void onGetCameraListRet(int nRet, LinkedList lNodeInfos, String sError) {
		
	}
	@Override
	public void onGetAllCameraListRet(int nRet, HashMap hashMapNode, String sError) {
	
	}
	@Override
	public void onPlaybackRet(final int nRet, final PlaybackInfo playbackInfo, final String sError) {
		// The reply may come from a worker thread, and view work must run on the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hideProgressDlg();
				// Only 1 counts as success; any other value shows sError.
				if (nRet == 1) {
					int nWidth = myPlayView.getWidth();
					int nHeight = myPlayView.getHeight();
					myPlayView.play(playbackInfo.getTranspondIP(), playbackInfo.getTranspondPort(), playbackInfo.getPlaybackId(), true);
				}
				else {
					Toast.makeText(PlayBackActivity.this, sError, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	@Override
	public void onCameraInfoRet(int nRet, CameraInfo cameraInfo, String sError) {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the stream so it does not outlive the screen.
		myPlayView.stop();
	}
	@Override
	public void handleResult(Result ret) {
		
	}
	
}
