/*
 * Holds a province name and its list of city names, which AddrLoader fills in.
 */
package com.obvador.tianyuan.object;

import java.util.ArrayList;
import java.util.List;

public class AddrObject {

	public final String province;
	public final List<String> citylist;

	public AddrObject(String province) {
		super();
		this.province = province;
		citylist = new ArrayList<String>();
	}
}
