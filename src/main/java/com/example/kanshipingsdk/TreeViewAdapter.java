/*
 * Binds a flat list of NodeInfo entries to tree-style rows. Each row is indented by the node's
 * level. A node with children shows an icon chosen from its expanded and alive flags, plus an
 * "[alive/total]" count. A node without children shows an online, offline or expired icon and two
 * buttons. The playback button opens PlayBackActivity with the node, while the play button sends
 * the node in a "cn.getcamerainfo.broadcast" broadcast. Row views are recycled through a
 * ViewHolder.
 */
package com.example.kanshipingsdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dongsys.R;
import com.qly.sdk.NodeInfo;

import java.util.LinkedList;

public class TreeViewAdapter extends ArrayAdapter {
	/**
	 * The same list is handed to the ArrayAdapter superclass, so the rows read it directly.
	 */
	private LinkedList<NodeInfo> mfilelist;
	private LayoutInflater mInflater;
	private Bitmap alive_expaned, noalive_expaned;
	private Bitmap alive_noexpaned, noalive_noexpaned;
	private Bitmap online, offline, expired;
	private Context context;

	public TreeViewAdapter(Context context, int layoutid, LinkedList objects) {
		super(context, layoutid, objects);
		mInflater = LayoutInflater.from(context);
		mfilelist = objects;
		this.context = context;

		// Icons are decoded once here and shared by every row, rather than on each getView call.
		initIcon(context);
	}

	public void initIcon(Context context) {
		alive_expaned = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.alive_expaned);
		noalive_expaned = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.noalive_expaned);
		alive_noexpaned = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.alive_noexpaned);
		noalive_noexpaned = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.noalive_noexpaned);
		offline = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.offline);
		online = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.online);
		expired = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.expired);
	}

	public int getCount() {
		return mfilelist.size();
	}

	/**
	 * Returns the position itself as an Integer, not the NodeInfo; callers needing the node must
	 * read the list.
	 */
	public Object getItem(int dwCurSelId) {
		return dwCurSelId;
	}

	public long getItemId(int dwCurSelId) {
		return dwCurSelId;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A recycled row already keeps its child views in the tag, so view lookups happen only
		// when a row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.tree_node, null);
			holder.iconDev = (ImageView) convertView.findViewById(R.id.icon);
			holder.text = (TextView) convertView.findViewById(R.id.treetext);
			holder.text_extra = (TextView) convertView
					.findViewById(R.id.treetext2);
			holder.btn_playback = (Button) convertView
					.findViewById(R.id.button1);
			holder.btn_play = (Button) convertView.findViewById(R.id.button2);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			final NodeInfo treeNode = mfilelist.get(postion);

			// Listeners are replaced on each bind because a recycled row may have shown a
			// different node.
			holder.btn_playback.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent intent = new Intent(context,
							PlayBackActivity.class);
					intent.putExtra("node", treeNode);
					context.startActivity(intent);
				}
			});
			holder.btn_play.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction("cn.getcamerainfo.broadcast");
					intent.putExtra("node", treeNode);
					context.sendBroadcast(intent);
				}
			});

			int level = treeNode.getnLevel();
			// Left padding grows by 30 per level (level 2 gives 60), which produces the tree
			// indentation; top and bottom padding are kept.
			holder.iconDev.setPadding(level * 30,
					holder.iconDev.getPaddingTop(), 0,
					holder.iconDev.getPaddingBottom());
			holder.text.setText(treeNode.getsNodeName());
			// Reset to black first, because a recycled row may still carry the grey of an offline
			// node.
			holder.text.setTextColor(Color.parseColor("#000000"));
			if (treeNode.getbHasChild())// 是目录
			{
				if (treeNode.getbExpanded())// 已经展开了的
				{
					if (treeNode.getbIsAlive())// 目录在线了
					{
						holder.iconDev.setImageBitmap(alive_expaned);
					} else// 目录下线了
					{
						holder.text.setTextColor(Color.parseColor("#939393"));
						holder.text_extra.setTextColor(Color
								.parseColor("#939393"));
						holder.iconDev.setImageBitmap(noalive_expaned);
					}
				} else// 是目录，并且还没有展开
				{
					if (treeNode.getbIsAlive())// 目录在线了
					{
						holder.iconDev.setImageBitmap(alive_noexpaned);
					} else// 目录下线了
					{
						holder.text.setTextColor(Color.parseColor("#939393"));
						holder.text_extra.setTextColor(Color
								.parseColor("#939393"));
						holder.iconDev.setImageBitmap(noalive_noexpaned);
					}
				}

				holder.btn_playback.setVisibility(View.GONE);
				holder.btn_play.setVisibility(View.GONE);
				holder.text_extra.setVisibility(View.VISIBLE);
				// For example, 3 alive out of 5 gives "[3/5]".
				holder.text_extra.setText("[" + treeNode.getnAliveCount() + "/"
						+ treeNode.getnSxtCount() + "]");
			} else// 不是目录
			{
				if (treeNode.getbIsAlive()) {
					holder.iconDev.setImageBitmap(online);
				} else {
					holder.text.setTextColor(Color.parseColor("#939393"));
					holder.iconDev.setImageBitmap(offline);
				}
				// Checked after the alive test, so an expired node shows the expired icon and grey
				// text whether or not it is online.
				if (treeNode.getbExpired()) {
					holder.text.setTextColor(Color.parseColor("#939393"));
					holder.iconDev.setImageBitmap(expired);
				}
				holder.btn_playback.setVisibility(View.VISIBLE);
				holder.btn_play.setVisibility(View.VISIBLE);
				holder.text_extra.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		TextView text, text_extra;
		ImageView iconDev;
		Button btn_playback, btn_play;
	}
}
