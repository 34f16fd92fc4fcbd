/*
 * A Serializable holder that lets the login's node list travel from MainActivity to ListActivity
 * as one intent extra.
 */
package com.example.kanshipingsdk;

import com.qly.sdk.NodeInfo;

import java.io.Serializable;
import java.util.LinkedList;

public class NodeListInfo implements Serializable {	private static final long serialVersionUID = 1L;
	public static long getSerialversionuid() {		return serialVersionUID;	}
	private LinkedList<NodeInfo> lNodeInfos;
	public LinkedList<NodeInfo> getlNodeInfos() {		return lNodeInfos;	}
	public void setlNodeInfos(LinkedList<NodeInfo> lNodeInfos) {		this.lNodeInfos = lNodeInfos;	}
}
