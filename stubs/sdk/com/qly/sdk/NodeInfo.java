package com.qly.sdk;

import java.io.Serializable;

/**
 * Stand-in for the camera cloud SDK's tree node: a group of cameras or one camera, with the relay
 * address a camera streams through. Serializable because the app passes it in Intent extras.
 */
public class NodeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String sNodeId;
	String sNodeName;
	String sParentId;
	String sMediaIP;
	int nMediaPort;
	int nCmdId = -1;
	int nLevel;
	boolean bHasChild;
	boolean bHasParent;
	boolean bExpanded;
	boolean bIsAlive;
	boolean bExpired;
	int nAliveCount;
	int nSxtCount;

	public NodeInfo() {
	}

	// every reply carries its own copies, as nodes read off the network would be
	NodeInfo copy() {
		NodeInfo node = new NodeInfo();
		node.sNodeId = sNodeId;
		node.sNodeName = sNodeName;
		node.sParentId = sParentId;
		node.sMediaIP = sMediaIP;
		node.nMediaPort = nMediaPort;
		node.nCmdId = nCmdId;
		node.nLevel = nLevel;
		node.bHasChild = bHasChild;
		node.bHasParent = bHasParent;
		node.bExpanded = bExpanded;
		node.bIsAlive = bIsAlive;
		node.bExpired = bExpired;
		node.nAliveCount = nAliveCount;
		node.nSxtCount = nSxtCount;
		return node;
	}

	public String getsNodeId() {
		return sNodeId;
	}

	public void setsNodeId(String sNodeId) {
		this.sNodeId = sNodeId;
	}

	public String getsNodeName() {
		return sNodeName;
	}

	public void setsParentId(String sParentId) {
		this.sParentId = sParentId;
	}

	public String getsMediaIP() {
		return sMediaIP;
	}

	public void setsMediaIP(String sMediaIP) {
		this.sMediaIP = sMediaIP;
	}

	public int getnMediaPort() {
		return nMediaPort;
	}

	public void setnMediaPort(int nMediaPort) {
		this.nMediaPort = nMediaPort;
	}

	public int getnCmdId() {
		return nCmdId;
	}

	public void setnCmdId(int nCmdId) {
		this.nCmdId = nCmdId;
	}

	public int getnLevel() {
		return nLevel;
	}

	public void setnLevel(int nLevel) {
		this.nLevel = nLevel;
	}

	public boolean getbHasChild() {
		return bHasChild;
	}

	public void setbHasChild(boolean bHasChild) {
		this.bHasChild = bHasChild;
	}

	public void setbHasParent(boolean bHasParent) {
		this.bHasParent = bHasParent;
	}

	public boolean getbExpanded() {
		return bExpanded;
	}

	public void setbExpanded(boolean bExpanded) {
		this.bExpanded = bExpanded;
	}

	public boolean getbIsAlive() {
		return bIsAlive;
	}

	public boolean getbExpired() {
		return bExpired;
	}

	public int getnAliveCount() {
		return nAliveCount;
	}

	public int getnSxtCount() {
		return nSxtCount;
	}
}
