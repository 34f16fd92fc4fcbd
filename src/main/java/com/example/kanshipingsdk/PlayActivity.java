/*
 * Plays the stream for the node passed in the "node" extra on MyPlayView, using its media IP, port
 * and node id. Success and failure are shown as toasts. Playback starts when the window gains
 * focus and the view has a measured size, and stops in onDestroy.
 */
package com.example.kanshipingsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.dongsys.R;
import com.qly.sdk.MyPlayView;
import com.qly.sdk.NodeInfo;
import com.qly.sdk.PlayListener;

public class PlayActivity extends Activity {
	private NodeInfo nodeInfo;
	
	private MyPlayView myPlayView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		
		nodeInfo = (NodeInfo) this.getIntent().getSerializableExtra("node");
		myPlayView = (MyPlayView) findViewById(R.id.playViewId);
		myPlayView.setOnPlayListener(new PlayListener() {
			
			@Override
			public void OnPlaySuccess() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PlayActivity.this, "播放成功", Toast.LENGTH_LONG).show();
					}
				});
			}
			
			@Override
			public void OnPlayFailed() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PlayActivity.this, "播放失败", Toast.LENGTH_LONG).show();
					}
				});
			}
			
			@Override
			public void onPlayMalv(long lMalv) {
				
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This runs each time the window regains focus, so play is called again after a dialog or
		// a return from another screen.
		if (hasFocus) {
			
			// The picture is half the view's size in each direction; a 1080x720 view gives
			// 540x360.
			int nPlayWidth1 = myPlayView.getWidth() / 2;
			int nPlayHeight1 = myPlayView.getHeight() / 2;
			 
			myPlayView.setPlayShowSize(nPlayWidth1, nPlayHeight1);
			
			myPlayView.play(nodeInfo.getsMediaIP(), nodeInfo.getnMediaPort(), nodeInfo.getsNodeId(), false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops playback so it does not outlive the screen.
		myPlayView.stop();
	}
	
	
}
