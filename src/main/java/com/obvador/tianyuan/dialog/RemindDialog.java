/*
 * A notice dialog with an optional title, a message and one button. The button runs its listener
 * or hides the dialog. The back key runs the OnRemindCallBack, hides the dialog and still passes
 * the event on to the parent class.
 */
package com.obvador.tianyuan.dialog;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class RemindDialog extends PageDialog
{
	TextView titleText;

	TextView message;

	Button destroy;

	OnClickListener plistener;

	OnRemindCallBack listener;

	public RemindDialog(PageSingle pageToken)
	{
		super(pageToken);
		setContentView(R.layout.dialog_remind);
		titleText = (TextView) findViewById(R.id.title);
		message = (TextView) findViewById(R.id.message);
		destroy = (Button) findViewById(R.id.destroy);
		destroy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (plistener != null)
				{
					plistener.onClick(RemindDialog.this);
				}
				else
				{
					hide();
				}
			}
		});
	}

	public void setTitle(String title)
	{
		// An empty title collapses the view with GONE so it takes no space; a null title throws on
		// equals.
		titleText.setVisibility(title.equals("") ? View.GONE : View.VISIBLE);
		titleText.setText(title);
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
		destroy.setText(lable);
		plistener = listener;
	}

	public void setOnRemindCallBack(OnRemindCallBack listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if (listener != null)
			{
				listener.onRemindCallBack();
			}
			// Hides whether or not a callback is set, then falls through to super so the parent
			// class still sees the key.
			hide();
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	public interface OnRemindCallBack
	{
		public void onRemindCallBack();
	}
}
