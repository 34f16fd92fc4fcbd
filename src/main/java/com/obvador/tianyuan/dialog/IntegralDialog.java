/*
 * Builds a titled message dialog with three controls: a dismiss image, a positive text button and
 * a negative area that holds its own label view. Each control reads its listener field when
 * clicked. If the field is null the control just hides the dialog; otherwise the listener receives
 * this dialog and decides what happens. The negative area is made visible only by
 * setNegativeButton, which writes the label into negativeText rather than into the FrameLayout.
 */
package com.obvador.tianyuan.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class IntegralDialog extends PageDialog
{
	TextView title = null;
	ImageView dissmiss = null;
	TextView message = null;

	TextView positive = null;
	FrameLayout negative = null;
	TextView negativeText = null;

	OnClickListener dlistener = null;
	OnClickListener plistener = null;
	OnClickListener nlistener = null;

	public IntegralDialog(PageSingle pageToken)
	{
		super(pageToken);

		setContentView(R.layout.dialog_integral);

		title = (TextView) findViewById(R.id.title);

		dissmiss = (ImageView) findViewById(R.id.dissmiss);

		message = (TextView) findViewById(R.id.message);

		positive = (TextView) findViewById(R.id.positive);
		negative = (FrameLayout) findViewById(R.id.negative);
		negativeText = (TextView) findViewById(R.id.negativeText);

		dissmiss.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passing a listener to setDissmissButton takes over closing, and the dialog stays
				// open unless that listener hides it.
				if (dlistener != null)
				{
					dlistener.onClick(IntegralDialog.this);
				}
				else
				{
					hide();
				}
			}
		});

		positive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (plistener != null)
				{
					plistener.onClick(IntegralDialog.this);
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
					nlistener.onClick(IntegralDialog.this);
				}
				else
				{
					hide();
				}
			}
		});
	}

	public void setTitle(String tit)
	{
		title.setText(tit);
	}

	public void setMessage(String msg)
	{
		message.setText(msg);
	}

	public void setDissmissButton(OnClickListener listener)
	{
		dlistener = listener;
	}

	public void setPositiveButton(String lable, OnClickListener listener)
	{
		positive.setText(lable);
		plistener = listener;
	}

	public void setNegativeButton(String lable, OnClickListener listener)
	{
		// Visibility is forced on here, so a caller that adds a negative action also reveals its
		// container.
		negative.setVisibility(View.VISIBLE);
		negativeText.setText(lable);
		nlistener = listener;
	}
}
