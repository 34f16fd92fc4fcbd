/*
 * Feeds PickerOption rows to a list view, each row one centred single-line TextView showing the
 * option's pickerVal, reusing a recycled row when given.
 */
package com.obvador.tianyuan.dialog;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 滚轮选择器（PickListView）的数据适配器，每行显示PickerOption.pickerVal
 */
public class PickerAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<PickerOption> datalist;

	public PickerAdapter(LayoutInflater inflater, List<PickerOption> datalist) {
		this.inflater = inflater;
		this.datalist = datalist;
	}

	@Override
	public int getCount() {
		return datalist.size();
	}

	@Override
	public Object getItem(int position) {
		return datalist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// PickListView sizes and places the row itself, so a centred TextView is the whole row.
		TextView text = (TextView) convertView;
		// Styling is done only for a new TextView; a recycled one keeps it.
		if (text == null) {
			text = new TextView(inflater.getContext());
			text.setGravity(Gravity.CENTER);
			text.setSingleLine(true);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			text.setTextColor(Color.parseColor("#333333"));
		}
		// The text is set on every call, since a recycled row last showed another option.
		text.setText(datalist.get(position).pickerVal);
		return text;
	}
}
