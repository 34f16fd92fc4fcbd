/*
 * Sets a gesture password by asking for the same pattern twice. Each value from GestureView goes
 * to onGestureValue, which rejects short patterns, stores the first valid one and compares the
 * next against it. On a match the value is returned under GESTURE_CODE_RESULT with result code -1,
 * and the page closes.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.view.GestureView;

public class GestureCode extends PageSingle implements GestureView.OnGestureListener {
	/**
	 * Bundle key for the confirmed pattern, prefixed with the class name.
	 */
	public static final String GESTURE_CODE_RESULT =GestureCode.class.getName()+".GESTURE_CODE_RESULT";
	TextView remindText;
	/**
	 * First accepted pattern; null until then.
	 */
	String lastString;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.gesture_code);
		Button closeBttn = (Button)findViewById( R.id.closeBttn );
		closeBttn.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				close();
			}
		});	
		
		remindText=(TextView)findViewById(R.id.remindText);
		GestureView gestureView=(GestureView)findViewById(R.id.gestureView);
		gestureView.setOnGestureListener(this);
	}
	
	@Override
	public void onGestureValue(String value) {
		String remindString;
		// Values shorter than three characters are rejected without touching lastString.
		if(value.length()<3){
			remindString="至少连接三个点,请重试";
		}else{
			if(lastString==null){
				remindString="再输一次密码";
				lastString=value;
			}else{
				// A mismatch keeps the first pattern, so the next try is again compared with it.
				if(!lastString.equals(value)){
					remindString="两次密码不一致,请重新输入";
				}else{
					remindString="设置手势密码成功";			
					Bundle bundle=new Bundle();
					bundle.putString(GESTURE_CODE_RESULT, value);			
					setResult(-1, bundle);			
					close();
				}
			}
		}		
		remindText.setText(remindString);
	}
}
