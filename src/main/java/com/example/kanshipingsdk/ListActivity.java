/*
 * Shows a tree of directories and cameras as a flat ListView, where the rows are the visible nodes
 * in display order and each node's descendants follow it with a deeper level. The first rows come
 * from the "nodelist" extra. Children are cached in mMapNode under their parent's node id, filled
 * either by a per-directory getCameraList reply or by the bulk getAllCameraList reply. Tapping a
 * closed directory expands it from the cache, or else sends a request whose command id is kept on
 * the row so the asynchronous reply can find it. A "node" broadcast asks for camera info, and the
 * reply opens PlayActivity with the relay address.
 */
package com.example.kanshipingsdk;

import a.b.Result;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dongsys.R;
import com.qly.sdk.CameraInfo;
import com.qly.sdk.CmdDispose;
import com.qly.sdk.CmdHandleListener;
import com.qly.sdk.NodeInfo;
import com.qly.sdk.PlaybackInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ListActivity extends Activity {
	private ListView statusListView;
	private TreeViewAdapter treeViewAdapter;// 自定义的adapter
	/**
	 * Children cache from parent node id to its child list. Lists stay here after a collapse, so
	 * expanding again needs no new request.
	 */
	private Map<String, LinkedList<NodeInfo>> mMapNode = new HashMap<String, LinkedList<NodeInfo>>();
	/**
	 * Rows now shown, in display order. This is also the adapter's backing list, so each change
	 * here is followed by notifyDataSetChanged.
	 */
	private LinkedList<NodeInfo> mListShowingTreeNodes = new LinkedList<NodeInfo>();
	private MyBroadcastReciver myBroadcastReciver;
	/**
	 * Id of the camera whose info was last requested by the broadcast receiver; onCameraInfoRet
	 * reads it back, so only the latest request is remembered.
	 */
	private String sCameraid;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list);
		
		// The caller must supply the "nodelist" extra; without it nodeListInfo is null and the
		// next line throws.
		NodeListInfo nodeListInfo = (NodeListInfo) getIntent().getSerializableExtra("nodelist");
		mListShowingTreeNodes.addAll(nodeListInfo.getlNodeInfos());
		

		statusListView = (ListView) findViewById(R.id.dlist_treelist);
		treeViewAdapter = new TreeViewAdapter(ListActivity.this, R.layout.tree_node, mListShowingTreeNodes);
		statusListView.setAdapter(treeViewAdapter);
		statusListView.setOnItemClickListener(mOnMyItemClickListener);
		
		// Routes the SDK's replies, including onGetCameraListRet and onCameraInfoRet, to this
		// activity's listener.
		CmdDispose.getInstance().setCmdHandleListener(cmdHandleListener);
		
		this.findViewById(R.id.btn_getallcamera).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CmdDispose.getInstance().getAllCameraList();
			}
		});
		
		myBroadcastReciver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction("cn.getcamerainfo.broadcast"); 
		//注册接收
		registerReceiver(myBroadcastReciver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//注销接收
		unregisterReceiver(myBroadcastReciver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back logs the user out of the SDK and closes the screen. Every other key returns true,
		// which marks it as handled, so it skips the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CmdDispose.getInstance().userLogout();
			
			ListActivity.this.finish();
			return false;
		}
		return true;
	}

	// 得到指定命令id的位置（树节点)
	private int getNodeidPos(LinkedList<NodeInfo> mListShowingTreeNodes, int nCmdId) {
		// Returns the index of the first shown row whose stored command id equals nCmdId. It
		// returns -1 when no row matches, for example when the requesting directory was hidden by
		// collapsing its parent before the reply arrived.
		int nPos = -1;
		for (int i = 0; i < mListShowingTreeNodes.size(); i++) {
			if (nCmdId == mListShowingTreeNodes.get(i).getnCmdId()) {
				nPos = i;
				break;
			}
		}

		return nPos;
	}
	
	private void gotoPlayActivity(NodeInfo nodeInfo) {
		Intent intent = new Intent();
		// PlayActivity reads only the media IP, port and node id from this serializable extra.
		intent.putExtra("node", nodeInfo);
		intent.setClass(this, PlayActivity.class);
		startActivity(intent);
	}

	private AdapterView.OnItemClickListener mOnMyItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Log.d("mymain", "" + position);
			// A leaf is checked for an expired service before its online state, so an expired
			// offline camera shows the expiry message.
			if (!mListShowingTreeNodes.get(position).getbHasChild()) {
				//不是父节点
				if (mListShowingTreeNodes.get(position).getbExpired()){
					Toast.makeText(ListActivity.this, "服务到期，请充值!", Toast.LENGTH_SHORT).show();
				} else if (!mListShowingTreeNodes.get(position).getbIsAlive()){
					Toast.makeText(ListActivity.this, "摄像头不在线!", Toast.LENGTH_SHORT).show();
				} else {
					// 转到播放页面
					gotoPlayActivity(mListShowingTreeNodes.get(position));
				}
				
			} else {
				// A directory toggles: an open one collapses, and a closed one expands from the
				// cache or requests its cameras.
				if (mListShowingTreeNodes.get(position).getbExpanded()) {
					unExpandedTreeNode(position);
				} else {
					// 判断该目录节点下是否有子节点
					NodeInfo tNode = mListShowingTreeNodes.get(position);
					addChildNode(tNode.getsNodeId(), false, position);
				}
			}
		}
	};

	private void unExpandedTreeNode(int nPos) {
		// The flag is cleared before rows are removed. Descendants keep their own expanded flags,
		// so AddNode2TreeList reopens open subdirectories on the next expand.
		mListShowingTreeNodes.get(nPos).setbExpanded(false);

		// 收缩树节点
		NodeInfo node = mListShowingTreeNodes.get(nPos);

		ArrayList<NodeInfo> temp = new ArrayList<NodeInfo>();

		// Descendants are the unbroken run after nPos with a deeper level. With rows A(0) B(1)
		// C(2) D(1) E(0), collapsing A collects B, C and D and stops at E.
		for (int i = nPos + 1; i < mListShowingTreeNodes.size(); i++) {
			if (node.getnLevel() < mListShowingTreeNodes.get(i).getnLevel()) {
				temp.add(mListShowingTreeNodes.get(i));
			} else {
				break;
			}
		}

		// Rows are collected first and removed afterwards, because removing inside the index loop
		// would shift later rows past the counter.
		mListShowingTreeNodes.removeAll(temp);

		treeViewAdapter.notifyDataSetChanged();
	}

	private void expandedTreeNode(int nPos) {
		// An open node is collapsed first so its children are not inserted a second time.
		if (mListShowingTreeNodes.get(nPos).getbExpanded()) {
			unExpandedTreeNode(nPos);
		}
		mListShowingTreeNodes.get(nPos).setbExpanded(true);

		AddNode2TreeList(nPos, mListShowingTreeNodes.get(nPos).getsNodeId(), 1);

		if (treeViewAdapter != null) {
			treeViewAdapter.notifyDataSetChanged();
		}
	}

	// 把节点的子节点（及已展开的下级）插入显示列表，返回新的偏移
	private int AddNode2TreeList(int nPos, String nodeId, int nOffset) {

		// nOffset counts rows inserted below nPos, starting at 1, and recursion shares this
		// counter so grandchildren follow their parent. For a parent at 3 with children X (open,
		// holding x1 and x2) and Y, the rows land as X at 4, x1 at 5, x2 at 6 and Y at 7, and the
		// call returns 5.
		LinkedList<NodeInfo> listTempNodes = mMapNode.get(nodeId);

		// When no children are cached, nothing is inserted and the offset comes back unchanged.
		if (listTempNodes == null)
			return nOffset;

		for (int intPos = 0; intPos < listTempNodes.size(); intPos++) {
			NodeInfo treeNode = listTempNodes.get(intPos);
			mListShowingTreeNodes.add(nPos + nOffset, treeNode);
			nOffset++;
			if (treeNode.getbExpanded() && treeNode.getbHasChild()) {
				
				nOffset = AddNode2TreeList(nPos, treeNode.getsNodeId(), nOffset);
			}
		}

		return nOffset;
	}

	/***
	 * 添加节点的子节点
	 * 
	 * @param nodeid
	 *            要操作的节点的Id
	 */
	private void addChildNode(String nodeid, boolean isDirectory, int nPos) {

		LinkedList<NodeInfo> listNodes = mMapNode.get(nodeid);
		// An empty cached list counts as uncached. On the request path the command id from
		// getCameraList is stored on the row so addChildCamera can match the reply.
		if (listNodes != null && listNodes.size() > 0) {
			expandedTreeNode(nPos);
		} else {
			mListShowingTreeNodes.get(nPos).setnCmdId(CmdDispose.getInstance().getCameraList(nodeid));
		}
	}

	
	private void addChildCamera(LinkedList<NodeInfo> lstNodes) {
		if (lstNodes != null && lstNodes.size() > 0) {
			// The reply is matched through the command id of its first node. A null or empty
			// reply, or one whose row is no longer shown, is dropped without caching.
			int nPos = getNodeidPos(mListShowingTreeNodes, lstNodes.get(0).getnCmdId());
			if (nPos >= 0) {
				AddSxtNode(mListShowingTreeNodes.get(nPos), lstNodes);
				expandedTreeNode(nPos);
			}
		}
	}

	private void AddSxtNode(NodeInfo treeNode, LinkedList<NodeInfo> lstSxts) {
		// Each returned node becomes a leaf one level below its parent with the parent's id set.
		// The list then replaces any earlier cache entry for that parent.
		for (int intPos = 0; intPos < lstSxts.size(); intPos++) {
			NodeInfo treeNode1 = lstSxts.get(intPos);
			treeNode1.setbExpanded(false);
			treeNode1.setbHasChild(false);
			treeNode1.setbHasParent(true);
			treeNode1.setsParentId(treeNode.getsNodeId());
			treeNode1.setnLevel(treeNode.getnLevel() + 1);
		}
		mMapNode.put(treeNode.getsNodeId(), lstSxts);
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.getcamerainfo.broadcast")) {
				// Shows an indeterminate dialog that cannot be cancelled; onCameraInfoRet
				// dismisses it.
				mProgressDialog = ProgressDialog.show(ListActivity.this, "播放", "正在获取摄像头信息...", true, false);
				NodeInfo nodeInfo = (NodeInfo) intent.getSerializableExtra("node");
				sCameraid = nodeInfo.getsNodeId();
				CmdDispose.getInstance().getCameraInfo(sCameraid);
			}
		}
		
	}
	
	private CmdHandleListener cmdHandleListener = new CmdHandleListener() {

		@Override
		public void onLoginRet(int nRet, LinkedList lNodeInfos, String sError) {
			
		}
		
		@Override
		public void onGetCameraListRet(final int nRet, final LinkedList lNodeInfos, final String sError) {
			// The reply is posted to the UI thread because it changes the shown list and the
			// adapter; nRet 1 means success.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (nRet == 1) {
						addChildCamera(lNodeInfos);
					}
				}
			});
		}
		
		@Override
		public void onGetAllCameraListRet(final int nRet, HashMap hashMapNode, final String sError) {
			// Merges the bulk result into the cache, replacing entries that share a key. Nothing
			// is redrawn; directories tapped later expand from these entries.
			mMapNode.putAll(hashMapNode);
			Log.e("1212", "all camera size=" + hashMapNode.size());
		}
		
		@Override
		public void onPlaybackRet(int nRet, PlaybackInfo playbackInfo, String sError) {
			
		}
		
		@Override
		public void onCameraInfoRet(int nRet, CameraInfo cameraInfo, String sError) {
			// The dialog is dismissed whatever the result. The new node carries only the id, relay
			// IP and port that PlayActivity uses, and any exception is printed and swallowed.
			try {
				mProgressDialog.dismiss();
				if (nRet == 1) {
					NodeInfo nodeInfo = new NodeInfo();
					nodeInfo.setsNodeId(sCameraid);
					nodeInfo.setsMediaIP(cameraInfo.getTranspondIP());
					nodeInfo.setnMediaPort(cameraInfo.getTranspondPort());
					gotoPlayActivity(nodeInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void handleResult(Result result) {
			
		}
	};

}
