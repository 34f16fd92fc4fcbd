/*
 * A two-column picker, anchored to the bottom, for a province and one of its cities, fed from a
 * list of AddrObject entries. The province column is built once, on the first show. Choosing a
 * province rebuilds the city column from that entry's citylist, and choosing a city reports the
 * pair through Callback. Every show also reports a fixed default pair before the dialog appears.
 */
package com.obvador.tianyuan.dialog;

import android.view.Gravity;
import android.view.LayoutInflater;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.object.AddrObject;
import com.obvador.tianyuan.view.PickListView;

import java.util.ArrayList;
import java.util.List;

public class ProvinceCityDialog extends PageDialog
{
	PickListView provlist;
	PickListView citylist;
	List<AddrObject> arealist;

	Callback callback;

	@Override
	public int getDefaultLayoutGravity()
	{
		return Gravity.BOTTOM;
	}

	String database_path;
	int version = 1;

	List<PickerOption> provdata = null;
	List<PickerOption> citydata = null;

	PickerOption selectProv;
	PickerOption selectCity;

	public ProvinceCityDialog(PageSingle pageToken)
	{
		super(pageToken);
		setCloseTouchOutSide(true);
		setContentView(R.layout.dialog_provincecity);

		provlist = (PickListView) findViewById(R.id.provlist);
		citylist = (PickListView) findViewById(R.id.citylist);

		provlist.setOnPickChangeListener(new PickListView.OnPickChangeListener()
		{
			@Override
			public void onPickChange(int position)
			{
				onProvChanged(position);
			}
		});

		citylist.setOnPickChangeListener(new PickListView.OnPickChangeListener()
		{
			@Override
			public void onPickChange(int position)
			{
				onCityChanged(position);
			}
		});
	}

	public void setCallback(Callback callback)
	{
		this.callback = callback;
	}

	/**
	 * Must be called before the first show, which reads the list; later calls do not rebuild a
	 * province column that is already built.
	 */
	public void setAreaList(List<AddrObject> arealist)
	{
		this.arealist = arealist;
	}

	private List<PickerOption> getProvlist()
	{
		List<PickerOption> list = new ArrayList<PickerOption>();

		for (int i = 0, length = arealist.size(); i < length; i++)
		{
			AddrObject object = arealist.get(i);

			// Keys are list positions as strings, so the third entry gets key "2"; the value is
			// the province name.
			list.add(new PickerOption(i + "", object.province));
		}

		return list;
	}

	private List<PickerOption> getCitylist(int pos)
	{
		List<PickerOption> list = new ArrayList<PickerOption>();

		AddrObject item = arealist.get(pos);

		List<String> citylist = item.citylist;

		for (int i = 0, length = citylist.size(); i < length; i++)
		{
			list.add(new PickerOption(i + "", citylist.get(i)));
		}

		return list;
	}

	private void onProvChanged(int pos)
	{
		selectProv = provdata.get(pos);

		citydata = getCitylist(pos);

		LayoutInflater layoutInflater = getLayoutInflater();

		PickerAdapter citylistAdapter = new PickerAdapter(layoutInflater, citydata);

		citylist.setAdapter(citylistAdapter);

		// With no cities there will be no city pick, so the province is reported at once with an
		// empty city. That city is a local that shadows the field, so selectCity is left
		// unchanged.
		if ((callback != null) && (citydata.size() == 0))
		{
			PickerOption selectCity = new PickerOption("", "");

			callback.onZonePicked(selectProv, selectCity);
		}
	}

	private void onCityChanged(int pos)
	{
		// An empty city list gives an empty option instead of indexing into citydata.
		selectCity = citydata.size() == 0 ? new PickerOption("", "") : citydata.get(pos);

		if (callback != null)
		{
			callback.onZonePicked(selectProv, selectCity);
		}
	}

	@Override
	public void show()
	{
		if (provdata == null)
		{
			provdata = getProvlist();

			LayoutInflater layoutInflater = getLayoutInflater();

			PickerAdapter provlistAdapter = new PickerAdapter(layoutInflater, provdata);

			provlist.setAdapter(provlistAdapter);
		}

		if (callback != null)
		{
			// These are locals, not the fields, so the default pair reaches the callback without
			// changing selectProv or selectCity.
			PickerOption selectProv = new PickerOption("", "北京市");

			PickerOption selectCity = new PickerOption("", "北京市");

			callback.onZonePicked(selectProv, selectCity);
		}

		super.show();
	}

	public interface Callback
	{
		public void onZonePicked(PickerOption province, PickerOption city);
	}
}
