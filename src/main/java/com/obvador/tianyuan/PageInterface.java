/*
 * Callback contract that receives a page's request code, result code and result Bundle.
 */
package com.obvador.tianyuan;

import android.os.Bundle;

public interface PageInterface {

    /**
     * 收到一个activityForResult回调信息
     */
    void onPagementResult(int requestCode, int resultCode, Bundle data);
}
