package com.obvador.tianyuan.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Trade password box: at most 6 digits, shown masked.
 */
public class SpecialEdit extends EditText {

	static final int PASSWORD_LENGTH = 6;

	public SpecialEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_LENGTH) });
	}

	/**
	 * Takes the focus and opens the soft keyboard. The dialog is usually shown right after this
	 * call, so the keyboard request waits until the view is on screen.
	 */
	public void openInputMethod() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(SpecialEdit.this, 0);
			}
		}, 200);
	}
}
