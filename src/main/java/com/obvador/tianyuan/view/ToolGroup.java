/*
 * Lays out its children in one horizontal row, each given the same exact width. installChild
 * replaces every child and requests a layout. onMeasure derives one child width from the container
 * width and child count, clamps it between 22.2% and 25% of the padded width, and measures each
 * child with it. onLayout then places the children edge to edge from the left, aligned to the top
 * padding. The parent must supply an exact width, or measuring throws.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 分散平铺子控件的布局
 */
public class ToolGroup extends ViewGroup {
	OverScroller mScroller;

	public ToolGroup(Context context) {
		this(context,null);
	}

	public ToolGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToolGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	//给布局分配子控件
	public void installChild(List<View> list){
		// The InLayout variants add and remove children without a layout pass for each one, so the
		// single requestLayout below covers the whole batch.
		removeAllViewsInLayout();//在布局中移除所有子控件
		for(View v:list){//遍历所有需要加入的子控件
			LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Appending at getChildCount keeps the list order, and onLayout turns that order into
			// left-to-right placement.
			addViewInLayout(v, getChildCount(), lp);//给布局添加子控件
		}
		requestLayout();//	请求重新布局
	}


	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width_mode = MeasureSpec.getMode(widthMeasureSpec);
		int height_mode = MeasureSpec.getMode(heightMeasureSpec);
		// 组控件本身的宽度要求是精确统一分配的
		if (width_mode != MeasureSpec.EXACTLY) {
			throw new RuntimeException(getClass().getName()+" width must exactly");
		}
		int width_size = MeasureSpec.getSize(widthMeasureSpec);
		// The share is taken from the full width_size, then clamped. With a 1000 px width and no
		// padding, 3 children give 333, clamped down to 250. 6 children give 166, raised to 222.
		// No children give 0, raised to 222, but the loop then measures nothing.
		int child_count = getChildCount();
		//25%的容器宽度
		int child_width_max = (int) ((width_size -getPaddingLeft() - getPaddingRight()) * 0.25);
		//一页最多约4.5个的容器的宽度
		int child_width_min = (int) ((width_size -getPaddingLeft()- getPaddingRight()) * 0.222);
		//分配后的实际宽度
		int child_width = child_count > 0 ? width_size / child_count : 0;
		//实际宽度控制到最小宽度和最大宽度范围内
		child_width=Math.min(Math.max(child_width, child_width_min),child_width_max);
		//修改测量规格中的尺寸为实测尺寸
		int willChildWidthSpec=MeasureSpec.makeMeasureSpec(child_width, MeasureSpec.EXACTLY) ;
		int height_max = 0;//组控件的最大高度
		for (int i = 0; i < child_count; i++) {
			View child = getChildAt(i);
			// The cast expects each child to carry this class's LayoutParams, as installChild
			// supplies. Their height, WRAP_CONTENT there, decides each child's height spec.
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			//先算一下子控件的高度测量规格
			int willChildHeightSpec = getChildMeasureSpec(heightMeasureSpec,getPaddingTop()+getPaddingBottom(), lp.height);
			//让子控件按照规格测量
			child.measure(willChildWidthSpec, willChildHeightSpec);
			//得到当前一行中最高的子控件高度
			height_max = Math.max(height_max, child.getMeasuredHeight());
		}
		int height_size;
		//对待组控件的高度要求 精确父辈要求的高度--按照父辈要求的布 或者 按子控件最大高度
		if(height_mode==MeasureSpec.EXACTLY){
			height_size=MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width_size, height_size);
		}else{
			// Without an exact height, the group is as tall as its tallest child plus vertical
			// padding.
			height_size=getPaddingTop()+height_max+getPaddingBottom();
			setMeasuredDimension(width_size, height_size);
		}
	}



	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int child_count=getChildCount();
		// child_left starts at 0 rather than the left padding. Because widths are clamped, the row
		// can be wider than the group: 6 children of 222 px reach 1332 px inside a 1000 px group.
		int child_left=0;
		int child_top=getPaddingTop();
		int child_right=0;
		int child_bottom=0;
		//子控件从左到右依次排列
		for(int i=0;i<child_count;i++){
			View child=getChildAt(i);
			child_right=child_left+child.getMeasuredWidth();
			child_bottom=child_top+child.getMeasuredHeight();
			child.layout(child_left, child_top, child_right, child_bottom);
			child_left=child_right;
		}
	}
	

	
	public static class LayoutParams extends MarginLayoutParams {
		
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
          
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }
}
