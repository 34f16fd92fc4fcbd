/*
 * Shows a live video feed for one viewing session, opened either with a plan id (page 1) or with
 * ready-made stream credentials (page 2). With a plan id it first posts a requireit request, and
 * the decoded reply either shows a wait-or-exit dialog or supplies the stream credentials. Login
 * through CmdDispose then runs in two callback steps: the group node named bigtitle is found, then
 * its child node named avid is played in myPlayView. Starting playback sends a success notice and
 * schedules runnable to end the session after two minutes. Closing sends a quit notice, logs out
 * and stops the player, and four direction buttons send PTZ commands while playing.
 */
package com.obvador.tianyuan.pages;

import a.b.Result;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dongsys.GlobalValues;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.RemindDialog;
import com.obvador.tianyuan.dialog.VideoDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.qly.sdk.CameraInfo;
import com.qly.sdk.CmdDispose;
import com.qly.sdk.CmdHandleListener;
import com.qly.sdk.MyPlayView;
import com.qly.sdk.NodeInfo;
import com.qly.sdk.PlayListener;
import com.qly.sdk.PlaybackInfo;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class VideoPage extends PageUMSingle implements View.OnTouchListener{
	
	
	/**
	 * Request code for the login page; onPagementResult matches it to retry getRequireitData.
	 */
	final int REQUEST_LOGIN = 1;
	/**
	 * Set from the "page" extra in onBuild; 1 takes the plan-id flow, 2 the direct-credential
	 * flow, and any other value starts neither.
	 */
	int page=-1;
	int planid;
	/**
	 * Filled from extras on page 2, or from a successful requireit reply on page 1; bigtitle is
	 * matched against group node names and avid against child node names.
	 */
	String avid="",username="",password="",bigtitle="";
	MyPlayView	myPlayView;
	VideoDialog videoDialog;
	RemindDialog remDialog;
	LoadingDialog loadDialog;
	Handler mHandler = new Handler();
	/**
	 * groupNodes and childNodes are appended to on each successful callback and never cleared
	 * here.
	 */
	LinkedList<NodeInfo> groupNodes = new LinkedList<NodeInfo>();
	LinkedList<NodeInfo> childNodes = new LinkedList<NodeInfo>();
	/**
	 * Reassigned while the node lists are scanned; after a match it is the playing node whose id
	 * onTouch passes to ptzControl.
	 */
	NodeInfo nodeInfo = null;
	View[] bttnView;
	
	@Override
	public void onBuild(){
		super.onBuild();
		setContentView(R.layout.video_page);
		videoDialog = new VideoDialog(this);
		remDialog = new RemindDialog(this);
		loadDialog = new LoadingDialog(this);
		// The remaining extras are read only for the mode chosen here; planid stays 0 on page 2.
		page = getExtras().getInt("page");
		if(page==1){
			planid = getExtras().getInt("planid");
		}else if(page==2){
			avid = getExtras().getString("avid");
			username = getExtras().getString("username");
			password = getExtras().getString("password");
			bigtitle = getExtras().getString("bigtitle");
		}
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		// Keep-waiting button: reports typeid 1 to the notify endpoint and leaves the page open.
		videoDialog.setPositiveButton("继续等待", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				getNotifyData(1);
				dialog.hide();
			}
		});
		
		// Exit button: reports typeid 0, then closes the page.
		videoDialog.setNegativeButton("退出", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				getNotifyData(0);
				dialog.hide();
				close();
			}
		});
		
		myPlayView = (MyPlayView)findViewById(R.id.playViewId);
		// Play callbacks are forwarded through runOnUiThread so the toast is shown on the UI
		// thread.
		myPlayView.setOnPlayListener(new PlayListener(){
			@Override
			public void OnPlaySuccess() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			@Override
			public void OnPlayFailed() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doToast("播放失败");
					}
				});
			}
			@Override
			public void onPlayMalv(long malv) {
			}
		});
		
		// The order of these ids fixes the order of views in bttnView.
		initView(R.id.video_top,R.id.video_down,R.id.video_left,R.id.video_right);
		
		
		// Closes with result -1, the value callers here treat as success.
		remDialog.setPositiveButton("去农场转转", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				setResult(-1,null);
				dialog.hide();
				close();
			}
		});
		
		// Closing from the remind callback ends the page after the timeout dialog.
		remDialog.setOnRemindCallBack(new RemindDialog.OnRemindCallBack(){
			@Override
			public void onRemindCallBack() {
				close();
			}
		});
		
		if(page==1){
			getRequireitData();
		}else if(page==2){
			// Page 2 skips the server check and logs straight in with the credentials from the
			// extras.
			GlobalValues.getInstance().init(getApplicationContext());
			CmdDispose.getInstance().setCmdHandleListener(cmdHandleListener);
			CmdDispose.getInstance().userLogin(username, password);
		}
		
		ImageView shareBttn = (ImageView)findViewById(R.id.shareBttn);
		shareBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app = (App) getApplication();
				// Sharing needs a logged-in user; without a token the login page is opened
				// instead.
				if(app.getUserToken()==null){
					PageIntent intent = new PageIntent(VideoPage.this, UsrLogin.class);
					startPagement(intent);
					return;
				}
				UMSharedInterface(2,-4);
			}
		});
		
	}
	
	@Override
    public void onClose() {
        super.onClose();
        // Drops a pending two-minute timeout so it cannot show the remind dialog after the page
        // has closed.
        mHandler.removeCallbacks(runnable);
    }
	
	
	/**
	 * Looks up each id and attaches this page as touch listener, so onTouch receives every
	 * direction button.
	 */
	private void initView(int ...resid){
		int length = resid.length;
		bttnView = new View[length];
		for(int index=0;index<length;++index){
			bttnView[index] = findViewById(resid[index]);
			bttnView[index].setOnTouchListener(this);
		}
	}
	
	 @Override
	 public void close() {
		// Sends the quit notice and logs out on every close, even when playback never started.
		super.close();
		getQuitNData();
		CmdDispose pose = CmdDispose.getInstance();
		pose.userLogout();
		// myPlayView is nulled only after a stop, so the null checks in onTouch and runnable then
		// skip the player.
		if(myPlayView!=null && myPlayView.isPlaying()){
			myPlayView.stop();
			myPlayView = null;
		}
	}
	 
	 /**
	  * Posts Userid, token and planid; errors call onRequireitResult with null so it can tell a
	  * failed load from a bad reply.
	  */
	 private void getRequireitData(){
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			JSONObject obj = new JSONObject();
			try {
				obj.put("Userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("planid", planid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost("https://farm-api.example/apisecond.php?c=videoit&a=requireit", obj, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onRequireitResult(response);
				}

				@Override
				public void onErrorResult(String errorMsg) {
					onRequireitResult(null);
				}
			});
		}
	 
	 	/**
	 	 * Parses the requireit reply and picks the next step: wait dialog, stream login, re-login
	 	 * or a toast.
	 	 */
	 	private void onRequireitResult(String response){
			boolean success = false;
			String message = "";
			int error_code = -1;
			int canuseornot = -1;
			String returntext = "";
			try {
				// A null response makes this constructor throw, which lands in the catch with the
				// load-failure message.
				JSONObject json = new JSONObject(response);

				// The reply is an outer object whose safejson string is decoded with SafeEncode
				// and parsed again as the real payload.
				String safejson = json.getString("safejson");
				safejson = SafeEncode.decodeZhaocai(safejson);
				json = new JSONObject(safejson);
				success = json.getBoolean("success");
				error_code = json.getInt("error_code");
				message = json.getString("message");

				if (success) {
					canuseornot = json.getInt("canuseornot");
					returntext = json.getString("returntext");
					avid = json.getString("avid");
					username = json.getString("username");
					password = json.getString("password");
					bigtitle = json.getString("bigtitle");
				}
			} catch (Exception e) {
				// Null means the request itself failed; a non-null response that throws anywhere
				// above counts as a parse failure.
				if (response == null)
					message = getResources().getString(R.string.load_exception);
				else
					message = getResources().getString(R.string.analytical_exception);
				success = false;
			}

			if (success) {
				// canuseornot 0 shows returntext in the wait-or-exit dialog, 1 logs in to the
				// stream, and any other value does nothing.
				if(canuseornot==0){
					videoDialog.setMessage(returntext);
					videoDialog.show();
				}else if(canuseornot==1){
					GlobalValues.getInstance().init(getApplicationContext());
					CmdDispose.getInstance().setCmdHandleListener(cmdHandleListener);
					CmdDispose.getInstance().userLogin(username, password);
				}
			}else {
				// error_code 2 discards the stored token and opens login for a result; a -1 result
				// then repeats this request.
				if(error_code==2){
					App app = (App) getApplication();
					app.setUserToken(null);
					PageIntent intent = new PageIntent(VideoPage.this, UsrLogin.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				}else{
					doToast(message);
				}
			}

		}
	 
	 
	 /**
	  * typeid is 1 from the keep-waiting button and 0 from the exit button.
	  */
	 private void getNotifyData(int typeid){
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			JSONObject obj = new JSONObject();
			try {
				obj.put("Userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("planid", planid);
				obj.put("typeid",typeid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost("https://farm-api.example/apisecond.php?c=videoit&a=notify", obj, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onNotifyResult(response);
				}

				@Override
				public void onErrorResult(String errorMsg) {
					onNotifyResult(null);
				}
			});
		}
	 
	 /**
	  * On any failure the message is toasted, and error_code 2 also clears the stored token.
	  */
	 private void onNotifyResult(String response){
		 boolean success = false;
			String message = "";
			int error_code = -1;
			try {
				JSONObject json = new JSONObject(response);
				String safejson = json.getString("safejson");
				safejson = SafeEncode.decodeZhaocai(safejson);
				json = new JSONObject(safejson);
				success = json.getBoolean("success");
				error_code = json.getInt("error_code");
				message = json.getString("message");

				if (success) {
					int getit = json.getInt("getit");
					String returntext = json.getString("returntext");
				}
			} catch (Exception e) {
				if (response == null)
					message = getResources().getString(R.string.load_exception);
				else
					message = getResources().getString(R.string.analytical_exception);
				success = false;
			}

			if (!success) {
				if(error_code==2){
					App app = (App) getApplication();
					app.setUserToken(null);
				}
				doToast(message);
			}

		}
	 
	 /**
	  * Sent from the child-list callback right after playback starts.
	  */
	 private void getSuccessNData(){
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			JSONObject obj = new JSONObject();
			try {
				obj.put("Userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("planid", planid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost("https://farm-api.example/apisecond.php?c=videoit&a=successnotify", obj, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onSuccessNResult(response);
				}

				@Override
				public void onErrorResult(String errorMsg) {
					onSuccessNResult(null);
				}
			});
		}
	 
	 /**
	  * Unlike onNotifyResult, error_code 2 clears the token without a toast; other failures are
	  * toasted.
	  */
	 private void onSuccessNResult(String response){
		 boolean success = false;
			String message = "";
			int error_code = -1;
			try {
				JSONObject json = new JSONObject(response);
				String safejson = json.getString("safejson");
				safejson = SafeEncode.decodeZhaocai(safejson);
				json = new JSONObject(safejson);
				success = json.getBoolean("success");
				error_code = json.getInt("error_code");
				message = json.getString("message");

				if (success) {
					int getit = json.getInt("getit");
					String returntext = json.getString("returntext");
				}
			} catch (Exception e) {
				if (response == null)
					message = getResources().getString(R.string.load_exception);
				else
					message = getResources().getString(R.string.analytical_exception);
				success = false;
			}

			if (!success) {
				if(error_code==2){
					App app = (App) getApplication();
					app.setUserToken(null);
				}
				else
					doToast(message);
			}
		}
	 
	 /**
	  * Called from close; the reply is handled like the success notice.
	  */
	 private void getQuitNData(){
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			JSONObject obj = new JSONObject();
			try {
				obj.put("Userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("planid", planid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpRequest.getInstance().executePost("https://farm-api.example/apisecond.php?c=videoit&a=quitnotify", obj, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onQuitNResult(response);
				}

				@Override
				public void onErrorResult(String errorMsg) {
					onQuitNResult(null);
				}
			});
		}
	 
	 private void onQuitNResult(String response){
		 boolean success = false;
			String message = "";
			int error_code = -1;
			try {
				JSONObject json = new JSONObject(response);
				String safejson = json.getString("safejson");
				safejson = SafeEncode.decodeZhaocai(safejson);
				json = new JSONObject(safejson);
				success = json.getBoolean("success");
				error_code = json.getInt("error_code");
				message = json.getString("message");

				if (success) {
					int getit = json.getInt("getit");
					String returntext = json.getString("returntext");
				}
			} catch (Exception e) {
				if (response == null)
					message = getResources().getString(R.string.load_exception);
				else
					message = getResources().getString(R.string.analytical_exception);
				success = false;
			}

			if (!success) {
				if(error_code==2){
					App app = (App) getApplication();
					app.setUserToken(null);
				}
				else
					doToast(message);
			}
		}
	 
	 /**
	  * Handles only the login reply; its other callbacks are empty.
	  */
	 private CmdHandleListener cmdHandleListener = new CmdHandleListener() {
			@Override
			public void onLoginRet(final int nRet, final LinkedList lNodeInfos, final String sError) {
				getActivity().runOnUiThread(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						// nRet 1 is success; otherwise sError is toasted and nothing is played.
						if(nRet==1){
							groupNodes.addAll(lNodeInfos);
							int length = groupNodes.size();
							for(int index=0;index<length;++index){
								nodeInfo = groupNodes.get(index);
								if(nodeInfo.getsNodeName().equals(bigtitle)){
									// The listener is swapped before the request so the list reply
									// reaches cmdChildHandleListener; the returned command id is
									// stored on the node.
									CmdDispose.getInstance().setCmdHandleListener(cmdChildHandleListener);
									nodeInfo.setnCmdId(CmdDispose.getInstance().getCameraList(nodeInfo.getsNodeId()));
								}
							}
						}
						else{
							doToast(sError);
						}
					}
				});
			}

			@Override
			public void handleResult(Result result) {
			}

			@Override
			public void onCameraInfoRet(int nRet, CameraInfo cameraInfo, String sError) {
			}

			@Override
			public void onGetCameraListRet(int nRet, LinkedList lNodeInfos, String sError) {
			}

			@Override
			public void onGetAllCameraListRet(int nRet, HashMap hashMapNode, String sError) {
			}

			@Override
			public void onPlaybackRet(int nRet, PlaybackInfo playbackInfo, String sError) {
			}
		};
		
		/**
		 * Handles only the child-list reply, playing the child whose name equals avid.
		 */
		private CmdHandleListener cmdChildHandleListener = new CmdHandleListener() {
				@Override
				public void onLoginRet(int nRet, LinkedList lNodeInfos, String sError) {
				}

				@Override
				public void handleResult(Result result) {
				}

				@Override
				public void onGetCameraListRet(final int nRet, final LinkedList lNodeInfos, String sError) {
					getActivity().runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							if(nRet==1){
								// Scans every child received so far and plays the first whose name
								// equals avid.
								childNodes.addAll(lNodeInfos);
								int length = childNodes.size();
								for(int index=0;index<length;++index){
									nodeInfo = childNodes.get(index);
									if(nodeInfo.getsNodeName().equals(avid)){
										myPlayView.play(nodeInfo.getsMediaIP(), nodeInfo.getnMediaPort(), nodeInfo.getsNodeId(),false);
										getSuccessNData();
										// end the viewing session after two minutes
										mHandler.postDelayed(runnable, 120000);
										// keep nodeInfo on the playing camera for PTZ control
										break;
									}
								}
							}
						}
					});
			}

				@Override
				public void onGetAllCameraListRet(int nRet, HashMap hashMapNode, String sError) {
				}

				@Override
				public void onPlaybackRet(int nRet, PlaybackInfo playbackInfo, String sError) {
				}

				@Override
				public void onCameraInfoRet(int nRet, CameraInfo cameraInfo, String sError) {
				}
		};
		
		/**
		 * Runs 120000 ms after playback starts: stops the player if still playing and shows the
		 * end-of-time dialog, whose callback or button closes the page.
		 */
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(myPlayView!=null && myPlayView.isPlaying()){
					myPlayView.stop();
				}
				remDialog.setMessage("您的视频观看时间已结束");
				remDialog.show();
			}
		};
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Press sends direction code 1 (top), 2 (down), 3 (left) or 4 (right); release of any
			// of the four sends 15.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				switch(view.getId()){
				case R.id.video_top:
					if(myPlayView!=null && myPlayView.isPlaying()){
						myPlayView.ptzControl(nodeInfo.getsNodeId(), 1);
					}
					break;
				case R.id.video_down:
					if(myPlayView!=null && myPlayView.isPlaying()){
						myPlayView.ptzControl(nodeInfo.getsNodeId(), 2);
					}
					break;
				case R.id.video_left:
					if(myPlayView!=null && myPlayView.isPlaying()){
						myPlayView.ptzControl(nodeInfo.getsNodeId(), 3);
					}
					break;
				case R.id.video_right:
					if(myPlayView!=null && myPlayView.isPlaying()){
						myPlayView.ptzControl(nodeInfo.getsNodeId(), 4);
					}
					break;
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				switch(view.getId()){
				case R.id.video_top:
				case R.id.video_down:
				case R.id.video_left:
				case R.id.video_right:
					if(myPlayView!=null && myPlayView.isPlaying()){
						myPlayView.ptzControl(nodeInfo.getsNodeId(), 15);
					}
					break;
				}
			}
			// Returning false leaves the event unconsumed.
			return false;
		}

		@Override
		public void onPagementResult(int requestCode, int resultCode, Bundle data) {
			// Only a -1 result from the login page retries the requireit request; a cancelled
			// login leaves the page idle.
			if (requestCode == REQUEST_LOGIN && resultCode == -1) {
				getRequireitData();
			}
		}
}
