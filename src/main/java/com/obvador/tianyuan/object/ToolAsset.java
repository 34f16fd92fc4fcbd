/*
 * Immutable holder of three strings, a kind id, a file URL and a zip path, each set once by the
 * constructor.
 */
package com.obvador.tianyuan.object;

public class ToolAsset {
	public final String kindid;
	public final String fileurl;
	public final String zippath;
	public ToolAsset(String kindid, String fileurl,String zippath) {
		this.kindid = kindid;
		this.fileurl = fileurl;
		this.zippath = zippath;
	}
	
}
