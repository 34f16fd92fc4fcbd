/*
 * Bottom-anchored one-line input dialog that opens the soft keyboard. On Enter it hands trimmed,
 * non-empty text to Callback, together with the id set through setCommitId. It closes on an
 * outside touch, on Enter, and through hide, which also dismisses the keyboard.
 */
package com.obvador.tianyuan.dialog;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class ComitDialog extends PageDialog {

    EditText comitText;
    Callback callback;
    int id;

    public interface Callback {
        void onInputResult(int id, String inputResult);
    }

    public ComitDialog(PageSingle pageToken) {
        super(pageToken);
        setCloseTouchOutSide(true);
        setContentView(R.layout.dialog_comit);
        comitText = (EditText) findViewById(R.id.comitText);
        openInputMethod(comitText);
        comitText.setOnKeyListener(new View.OnKeyListener(){

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both down and up, so the EditText never handles it; the
                // action runs once, on key up.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        String text = comitText.getText().toString().trim();
                        if(callback != null) {
                            // Blank or whitespace-only input, or a missing callback, skips the
                            // report but still hides the dialog. The field is cleared only after a
                            // successful report, so unsent text stays.
                            if(!TextUtils.isEmpty(text)) {
                                callback.onInputResult(id, text);
                                hideInputMethod();
                                comitText.setText("");
                            }
                        }
                        hide();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void setHitEdit(String edit) {
        comitText.setHint(edit);
        comitText.setHintTextColor(0xffd2d2d2);
    }

    public void setCommitId(int ids) {
        id = ids;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getDefaultLayoutGravity() {
        return Gravity.BOTTOM;
    }

    public void hide() {
        hideInputMethod();
        super.hide();
    }
}
