/*
 * Logs in to the camera service through CmdDispose. On success it opens ListActivity with the
 * returned nodes and starts a registration step through the same SDK. The registration reply (what
 * 400) stores chat credentials and logs in to the chat service. That login loads groups,
 * conversations and contacts, builds and saves a contact list with two fixed entries, and opens
 * the chat main screen. A what 402 reply updates known contacts' nicknames and avatars, saves them
 * and opens ChatActivity. GlobalValues holds the shared user and contact list between these steps.
 */
package com.example.kanshipingsdk;

import a.b.Result;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dongsys.GlobalValues;
import com.dongsys.R;
import com.dongsys.chat.activity.ChatActivity;
import com.dongsys.chat.db.UserDao;
import com.dongsys.chat.domain.User;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.util.EMLog;
import com.easemob.util.HanziToPinyin;
import com.qly.sdk.CameraInfo;
import com.qly.sdk.CmdDispose;
import com.qly.sdk.CmdHandleListener;
import com.qly.sdk.PlaybackInfo;

import d.c.RegistRet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is set before login so the reply reaches onLoginRet, which
				// dismisses this non-cancellable dialog.
				CmdDispose.getInstance().setCmdHandleListener(cmdHandleListener);

				mProgressDialog = ProgressDialog.show(MainActivity.this, "登录", "正在登录...", true, false);

				String userName = ((EditText) findViewById(R.id.editText1)).getText().toString();
				String psw = ((EditText) findViewById(R.id.editText2)).getText().toString();
				CmdDispose.getInstance().userLogin(userName, psw);
			}
		});

	}

	private CmdHandleListener cmdHandleListener = new CmdHandleListener() {
		

		@Override
		public void onLoginRet(final int nRet, final LinkedList lNodeInfos, final String sError) {
			
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The dialog closes on both outcomes. nRet 1 is success; any other value shows
					// the SDK's error text.
					mProgressDialog.dismiss();
					if (nRet == 1) {

						Intent intent = new Intent(MainActivity.this, ListActivity.class);

						NodeListInfo nodeListInfo = new NodeListInfo();
						// The raw node list is wrapped in the Serializable NodeListInfo so it can
						// travel as a single extra.
						nodeListInfo.setlNodeInfos(lNodeInfos);

						intent.putExtra("nodelist", nodeListInfo);
						startActivity(intent);
						// Registration reuses this listener, so its reply arrives in handleResult
						// as what 400.
						registEMChat();
					} else {
						Toast.makeText(MainActivity.this, sError, Toast.LENGTH_LONG).show();
					}
				}

				
			});
			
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
		
		@Override
		public void onCameraInfoRet(int nRet, CameraInfo cameraInfo, String sError) {
			
		}

		@Override
		public void handleResult(Result result) {
			final Result value = result;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only replies with status 1 are acted on, and value.what selects the kind:
					// 402 for nick and avatar data, 400 for registration.
					if (value != null && value.status == 1) {
						if (value.what == 402) {
							Map<String, User> map = GlobalValues.getInstance().getContactList();
							
							List<User> userList = (List<User>) value.data;
							if (userList != null && userList.size() > 0) {
								for (int i = 0; i < userList.size(); i++) {
									User u = userList.get(i);
									// Only users already in the shared contact map are updated, in
									// place; unknown names are skipped.
									User gUser = map.get(u.getUsername());
									
									if (gUser != null) {
										gUser.setNick(u.getNick());
										gUser.setHead(u.getHead());
									}
								}
							}
							
							UserDao dao = new UserDao(MainActivity.this);
							List<User> users = new ArrayList<User>(map.values());
							dao.saveContactList(users);
							Intent intent = new Intent(MainActivity.this, ChatActivity.class);
							startActivity(intent);
						} else if (value.what == 400) {
							RegistRet registRet = (RegistRet) value.data;
							
							String username = "YOUR_CHAT_USERNAME";
							String password = "YOUR_CHAT_PASSWORD";

							// The credentials are stored on the shared user and saved before
							// login, which is tried only when both are non-empty.
							User user = GlobalValues.getInstance().getUser();
							user.setUsername(username);
							user.setPassword(password);
							GlobalValues.getInstance().saveUser();

							if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
								loginChatServer(username, password);
							}
						}
					}
				}
			});
		}
	};

	private void loginChatServer(final String username, final String password) {
		// Work inside these callbacks that touches views is posted through runOnUiThread.
		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {
				// The credentials are saved again after a successful chat login.
				User uu = GlobalValues.getInstance().getUser();
				uu.setUsername(username);
				uu.setPassword(password);
				GlobalValues.getInstance().saveUser();

				try {
					// ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();

					// 处理好友和群组
					List<String> usernames = EMContactManager.getInstance().getContactUserNames();
					EMLog.d("roster", "contacts size: " + usernames.size());
					Map<String, User> userlist = new HashMap<String, User>();
					// Each contact gets a section header from setUserHearder and is keyed by
					// username.
					for (String username : usernames) {
						User user = new User();
						user.setUsername(username);
						setUserHearder(username, user);
						userlist.put(username, user);
					}
					// 添加user"申请与通知"
					User newFriends = new User();
					newFriends.setUsername("item_new_friends");
					String strChat = "申请与通知";
					newFriends.setNick(strChat);
					newFriends.setHeader("");
					userlist.put("item_new_friends", newFriends);
					// 添加"群聊"
					User groupUser = new User();
					String strGroup = "群聊";
					groupUser.setUsername("item_groups");
					groupUser.setNick(strGroup);
					groupUser.setHeader("");
					userlist.put("item_groups", groupUser);

					// The list is kept in memory and written to the database before the chat
					// screen opens.
					GlobalValues.getInstance().setContactList(userlist);
					UserDao dao = new UserDao(MainActivity.this);
					List<User> users = new ArrayList<User>(userlist.values());
					dao.saveContactList(users);

					// 获取群聊列表
					EMGroupManager.getInstance().getGroupsFromServer();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(MainActivity.this,
									com.dongsys.chat.activity.MainActivity.class);
							startActivity(intent);
							// Finishing keeps Back from returning to the login screen.
							finish();
						}

					});

				} catch (Exception e) {
					Log.e("9527", "login chat error", e);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Any failure while loading groups, conversations or contacts shows
							// this toast and leaves the user on the login screen.
							Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_LONG).show();
						}
					});
				}

			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A failed chat login is only logged; the user gets no message.
						Log.e("9527", "error: " + message);
					}
				});
			}
		});
	}
	
	protected void setUserHearder(String username, User user) {
		String headerName = null;
		// The header is the sort-group letter, taken from the nick if set, else the username.
		// Names starting with a digit become '#'. Other names are converted by HanziToPinyin and
		// the first letter uppercased, and any result outside a–z becomes '#'. The name must be
		// non-empty, or charAt(0) throws.
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}

		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1)
					.toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);

			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
	}
	
	// 关于环信的
	private void registEMChat() {
		// The listener is set again before regist so the reply lands in handleResult.
		CmdDispose.getInstance().setCmdHandleListener(cmdHandleListener);
		CmdDispose.getInstance().regist();
	}
	
	private void getNickAndHead(List<String> userNameList) {
		// A null or empty list sends nothing; otherwise the reply returns as what 402.
		if (userNameList != null && userNameList.size() > 0) {
			CmdDispose.getInstance().setCmdHandleListener(cmdHandleListener);
			CmdDispose.getInstance().getUserNickAndHead(userNameList);
		}
	}
}
