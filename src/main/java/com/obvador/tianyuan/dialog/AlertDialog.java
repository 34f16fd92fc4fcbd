/*
 * Shows a full-screen, non-cancelable alert with a title, a message and one confirm button. The
 * button forwards to the listener given to setButtonListener, passing button index 0. When no
 * listener is set, the button dismisses the dialog itself, so a registered listener that wants the
 * dialog gone must dismiss it.
 */
package com.obvador.tianyuan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.tianyuan.R;

public class AlertDialog extends Dialog {

    Button sureBttn;
    DialogInterface.OnClickListener listener = null;

    protected AlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public AlertDialog(Context context) {
        this(context, 0);
    }

    public AlertDialog(Context context, int theme) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    /**
     * Because cancelable is false, Back and outside touches cannot close the dialog. The window is
     * stretched to MATCH_PARENT in both directions after the content view is set.
     */
    private void intialize(Context context) {
        setCancelable(false);
        setContentView(R.layout.alert_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        sureBttn = (Button) findViewById(R.id.sureBttn);
        sureBttn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if(listener != null) {
                    listener.onClick(AlertDialog.this, 0);
                } else {
                    AlertDialog.this.dismiss();
                }
            }});
    }

    public void setTitle(String title) {
        TextView titleText = (TextView) findViewById(R.id.title);
        // An empty title hides the title view entirely and collapses its space, rather than
        // leaving a blank line.
        titleText.setVisibility(title.equals("") ? View.GONE : View.VISIBLE);
        titleText.setText(title);
        titleText.setText(title);
    }

    public void setMessage(String msg) {
        TextView message = (TextView) findViewById(R.id.message);
        message.setText(msg);
    }

    public void setButtonListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }
}
