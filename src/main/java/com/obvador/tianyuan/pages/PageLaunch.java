/*
 * Shows the launch layout for two seconds, then opens the main page and closes itself, ignoring
 * the back key in the meantime.
 */
package com.obvador.tianyuan.pages;

import android.os.Handler;
import android.view.KeyEvent;

import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class PageLaunch extends PageSingle {
    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.page_launch);
        // The Handler is bound to the creating thread's looper, and the runnable runs once after
        // 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PageIntent intent = new PageIntent(PageLaunch.this, MainGroup.class);
                startPagement(intent);
                close();
            }
        },2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is swallowed while the launch screen is shown
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
