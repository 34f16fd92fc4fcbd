/*
 * Shows a message with a positive and a negative button, and wires each button to a listener field
 * that can be filled after construction. A click reads that field at click time, so
 * setPositiveButton or setNegativeButton may be called before or after the dialog is shown. When
 * the field is empty, the button just hides the dialog.
 */
package com.obvador.tianyuan.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class ConfirmDialog extends PageDialog
{
	Button positive;
	Button negative;

	OnClickListener plistener;
	OnClickListener nlistener;

	TextView message;

	public ConfirmDialog(PageSingle pageToken)
	{
		super(pageToken);

		setContentView(R.layout.dialog_confirm);

		message = (TextView) findViewById(R.id.message);

		positive = (Button) findViewById(R.id.positive);
		negative = (Button) findViewById(R.id.negative);

		positive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A listener that is set replaces the default hide, so it must close the dialog
				// itself if that is wanted.
				if (plistener != null)
				{
					plistener.onClick(ConfirmDialog.this);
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
					nlistener.onClick(ConfirmDialog.this);
				}
				else
				{
					hide();
				}
			}
		});
	}

	public void setMessage(String msg)
	{
		message.setText(msg);
	}

	public void setMessage(int res)
	{
		message.setText(res);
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
