/*
 * Hosts a gesture-pattern screen. onCreate inflates the layout, makes the close button finish with
 * RESULT_CANCELED, and registers this activity as the GestureView listener, so pattern values
 * arrive through onGestureValue.
 */
package com.obvador.tianyuan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.tianyuan.view.GestureView;

public class AppGesture extends Activity implements GestureView.OnGestureListener {

    GestureView gestureView;
    TextView remindText;
    int faileCount = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_gesture);
        // Closing here returns RESULT_CANCELED to whichever activity started this one for a
        // result.
        Button closeBttn = (Button) findViewById(R.id.closeBttn);
        closeBttn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }});
        remindText = (TextView) findViewById(R.id.remindText);
        gestureView = (GestureView) findViewById(R.id.gestureView);
        gestureView.setOnGestureListener(this);
    }

    public void onGestureValue(String patterValue) {
    }
}
