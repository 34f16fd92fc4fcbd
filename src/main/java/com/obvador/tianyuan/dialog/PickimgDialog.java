/*
 * A menu anchored to the bottom that offers photo, album and close choices; tapping outside also
 * closes it. The photo and album entries call the matching OnPickerListener method when a listener
 * is set and then always hide the menu. The close entry only hides it.
 */
package com.obvador.tianyuan.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class PickimgDialog extends PageDialog
{
	public PickimgDialog(PageSingle pageToken)
	{
		super(pageToken);

		setContentView(R.layout.dialog_pickimg);

		setCloseTouchOutSide(true);

		Button menuPhoto = (Button) findViewById(R.id.menuPhoto);
		Button menuAlbum = (Button) findViewById(R.id.menuAlbum);

		Button menuClose = (Button) findViewById(R.id.menuClose);

		menuPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.onPickPhoto();
				}

				// The hide runs whether or not a listener is set, so the listener cannot keep the
				// menu open.
				hide();
			}
		});

		menuAlbum.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.onPickAlbum();
				}

				hide();
			}
		});

		menuClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hide();
			}
		});
	}

	public interface OnPickerListener
	{
		void onPickPhoto();

		void onPickAlbum();
	}

	OnPickerListener listener;

	public void setOnPickerListener(OnPickerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getDefaultLayoutGravity()
	{
		// Anchors the menu to the bottom edge in place of the PageDialog default.
		return Gravity.BOTTOM;
	}
}
