/*
 * A message dialog with two buttons. By default each button simply hides the dialog. Once a
 * listener is set for a button, that listener gets the click instead, and it decides whether the
 * dialog closes.
 */
package com.obvador.tianyuan.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class VideoDialog extends PageDialog {

	TextView message;
	Button positive;
	Button negative;

	OnClickListener plistener;
	OnClickListener nlistener;

	public VideoDialog(PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_video);

		message = (TextView)findViewById(R.id.message);
		positive = (Button)findViewById(R.id.positive);
		negative = (Button)findViewById(R.id.negative);

		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting a listener replaces the default hide, so the listener must hide the
				// dialog itself if that is wanted.
				if (plistener != null) {
					plistener.onClick(VideoDialog.this);
				} else {
					hide();
				}
			}
		});

		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nlistener != null) {
					nlistener.onClick(VideoDialog.this);
				} else {
					hide();
				}
			}
		});
	}

	public void setMessage(String msg) {
		message.setText(msg);
	}

	/**
	 * Takes a string resource id rather than literal text.
	 */
	public void setMessage(int res) {
		message.setText(res);
	}

	public void setPositiveButton(String lable, OnClickListener listener) {
		positive.setText(lable);
		plistener = listener;
	}

	public void setNegativeButton(String lable, OnClickListener listener) {
		negative.setText(lable);
		nlistener = listener;
	}

}
