/*
 * A message dialog with positive and negative buttons, whose message colour is switched by a flag.
 * Each button calls its listener if one was set through the matching setter, and otherwise hides
 * the dialog. A listener receives this dialog and must hide it itself.
 */
package com.obvador.tianyuan.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class RechargeDialog extends PageDialog
{
	Button positive;
	Button negative;

	OnClickListener plistener;
	OnClickListener nlistener;

	TextView message;

	public RechargeDialog(PageSingle pageToken)
	{
		super(pageToken);

		setContentView(R.layout.dialog_recharge);

		message = (TextView) findViewById(R.id.message);

		positive = (Button) findViewById(R.id.positive);
		negative = (Button) findViewById(R.id.negative);

		positive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener field is read on each click, so it can be replaced while the dialog
				// is showing.
				if (plistener != null)
				{
					plistener.onClick(RechargeDialog.this);
				}
				else
				{
					hide();
				}
			}
		});

		negative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (nlistener != null)
				{
					nlistener.onClick(RechargeDialog.this);
				}
				else
				{
					hide();
				}
			}
		});
	}

	public void setMessageColor(boolean printed)
	{
		// Both values are fully opaque ARGB colours; printed true picks the first and false picks
		// the second.
		message.setTextColor(printed ? 0xfff36566 : 0xffee9b00);
	}

	public void setPositiveButton(String lable, OnClickListener listener)
	{
		positive.setText(lable);
		plistener = listener;
	}

	public void setNegativeButton(String lable, OnClickListener listener)
	{
		negative.setText(lable);
		nlistener = listener;
	}
}
