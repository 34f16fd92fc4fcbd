/*
 * Immutable record of one home-screen item. It pairs the section's server fields (id, name,
 * images, active flag and titles) with the centre point and angle used to place it on screen, and
 * all of them are set once in the constructor.
 */
package com.obvador.tianyuan.object;

/** 主界面展示对象 */
public class HomeData {

	/** 专场唯一ID */
	final public int spanid;
	/** 名称 如:猪肉 */
	final public String salename;
	/** 央图默认路径 "" */
	final public String defalutpic;
	/** 图片路径*/
	final public String span;
	/** 是否已经处于活动 1：处于活动，0：未处于活动 */
	final public int havedone;
	/** 小标题 */
	final public String smalltitle;
	/** 副标题1 */
	final public String smallcontent1;
	/** 副标题2 */
	final public String smallcontent2;
	
	/** 主界面 中心不动圈的X */
	final public float centerX;
	/** 主界面 中心不动圈的Y */
	final public float centerY;
	
	/** 主界面 当前的角度 */
	final public float uiAngle;

	/**
	 * Stores each argument exactly as given, with no null or range checks, so havedone can hold
	 * values other than 0 and 1.
	 */
	public HomeData(int spanid, String salename, String defalutpic, String span,int havedone,
			String smalltitle, String smallcontent1, String smallcontent2,float centerX,float centerY,float uiAngle) {
		this.spanid = spanid;
		this.salename = salename;
		this.defalutpic = defalutpic;
		this.span = span;
		this.havedone = havedone;
		this.smalltitle = smalltitle;
		this.smallcontent1 = smallcontent1;
		this.smallcontent2 = smallcontent2;
		this.centerX = centerX;
		this.centerY = centerY;
		this.uiAngle = uiAngle;
	}
}
