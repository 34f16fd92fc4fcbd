/*
 * A picker anchored to the bottom whose option values are a number followed by the style text.
 * Picking an option shows a total price and an expected-yield range, worked out from the seed
 * figures given to setOptionData. setOptionData must run before any pick, because onPickChange
 * reads datalist, style and the prices. The confirm button hides the dialog and then hands the
 * last picked option to the listener, if both exist.
 */
package com.obvador.tianyuan.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.view.PickListView;

import java.text.DecimalFormat;
import java.util.List;

public class SowAreaDialog extends PageDialog implements PickListView.OnPickChangeListener
{
	PickListView picklist;
	TextView amountText;
	TextView profit;

	OnPickerListener listener;

	List<PickerOption> datalist;

	PickerAdapter mAdapter;
	PickerOption selected;
	String style;

	float seedPrice;
	float seedMin;
	float seedMax;

	public SowAreaDialog(PageSingle pageToken)
	{
		super(pageToken);

		setContentView(R.layout.dialog_sowarea);

		picklist = (PickListView) findViewById(R.id.picklist);

		picklist.setOnPickChangeListener(this);

		amountText = (TextView) findViewById(R.id.amount);

		profit = (TextView) findViewById(R.id.profit);

		TextView okeyButton = (TextView) findViewById(R.id.okeyButton);

		okeyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hide();

				// Without a pick, selected stays null, and confirming only closes the dialog.
				if ((listener != null) && (selected != null))
				{
					listener.onPickerOption(selected);
				}
			}
		});
	}

	public void setOptionData(String style, List<PickerOption> datalist, float seedPrice, float seedMin, float seedMax)
	{
		this.style = style;
		this.datalist = datalist;

		this.seedPrice = seedPrice;
		this.seedMin = seedMin;
		this.seedMax = seedMax;

		if (mAdapter == null)
		{
			mAdapter = new PickerAdapter(getLayoutInflater(), datalist);
			picklist.setAdapter(mAdapter);
		}
		else
		{
			mAdapter.notifyDataSetChanged();
		}

		// A seedMin of -1 hides the yield range view, but onPickChange still computes and sets its
		// text.
		profit.setVisibility(seedMin == -1 ? View.GONE : View.VISIBLE);
	}

	public interface OnPickerListener
	{
		void onPickerOption(PickerOption option);
	}

	public void setOnPickerListener(OnPickerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getDefaultLayoutGravity()
	{
		return Gravity.BOTTOM;
	}

	@Override
	public void onPickChange(int index)
	{
		selected = datalist.get(index);

		String v = selected.pickerVal;

		// The last occurrence of style ends the number; if style is absent, c is -1 and substring
		// throws.
		int c = v.lastIndexOf(style);

		float amount = Float.valueOf(v.substring(0, c));

		float area = amount;

		float account = area * seedPrice;

		float minValue = area * seedMin;
		float maxValue = area * seedMax;

		String profitText = "";

		// For a pickerVal of "2.5" followed by style, with seedPrice 10, seedMin 3 and seedMax 4,
		// the total is 25.00 and the range is 7.50~10.00; the pattern always prints two decimals.
		profitText += new DecimalFormat("########0.00").format(minValue);
		profitText += "~";
		profitText += new DecimalFormat("########0.00").format(maxValue);

		amountText.setText("合计:@num元".replace("@num", new DecimalFormat("########0.00").format(account)));

		profit.setText("预计收获:@numkg".replace("@num", profitText));
	}
}
