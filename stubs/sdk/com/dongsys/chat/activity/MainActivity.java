package com.dongsys.chat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the camera vendor's chat home screen (conversations and contacts): a plain screen
 * that names itself.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("消息");
		setContentView(text);
	}
}
