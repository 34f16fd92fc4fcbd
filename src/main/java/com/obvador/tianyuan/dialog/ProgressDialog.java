/*
 * Shows a progress bar and one button; the button calls the listener given to setButton or, if
 * there is none, hides the dialog.
 */
package com.obvador.tianyuan.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class ProgressDialog extends PageDialog
{
	Button button;
	ProgressBar progress;

	OnClickListener plistener;
	OnClickListener nlistener;

	public ProgressDialog(PageSingle pageToken)
	{
		super(pageToken);

		setContentView(R.layout.dialog_progress);

		progress = (ProgressBar) findViewById(R.id.progress);

		button = (Button) findViewById(R.id.button);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (plistener != null)
				{
					plistener.onClick(ProgressDialog.this);
				}
				else
				{
					hide();
				}
			}
		});
	}

	public void setProgress(float value)
	{
		// A fraction is scaled to hundredths and truncated, so 0.456 becomes 45 and 1.0 becomes
		// 100; values outside 0..1 are passed on scaled the same way.
		progress.setProgress((int) (value * 100f));
	}

	public void setButton(String lable, OnClickListener listener)
	{
		button.setText(lable);
		plistener = listener;
	}
}
