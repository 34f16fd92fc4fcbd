/*
 * Displays a success message and, once setTimes is called, closes itself after a delay, calling an
 * optional success listener first.
 */
package com.obvador.tianyuan.dialog;

import android.os.Handler;
import android.widget.TextView;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class PaySuccessDialog extends PageDialog
{
	TextView message;

	Handler handler = null;

	onSuccessBack listener = null;

	public PaySuccessDialog(PageSingle pageToken)
	{
		super(pageToken);

		// The no-argument Handler binds to the looper of the constructing thread, and the delayed
		// runnable later runs there.
		handler = new Handler();

		setContentView(R.layout.dialog_paysuccess);

		message = (TextView) findViewById(R.id.message);
	}

	public void setMessage(String msg)
	{
		message.setText(msg);
	}

	public void setTimes(int time)
	{
		// Time is in seconds, so setTimes(3) posts after 3000 ms; each call posts another
		// runnable.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.onSuccess();
				}
				hide();
			}
		}, time * 1000);
	}

	public void setSuccessListener(onSuccessBack listener)
	{
		this.listener = listener;
	}

	public static interface onSuccessBack
	{
		public void onSuccess();
	}
}
