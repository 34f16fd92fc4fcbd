/*
 * Pairs a calling PageInterface with the PageSingle subclass to open; extrasData stays null until
 * setExtras supplies a Bundle.
 */
package com.obvador.tianyuan;

import android.os.Bundle;

public class PageIntent {

    PageInterface callObject;
    Class<? extends PageSingle> openObject;
    Bundle extrasData;

    public PageIntent(PageInterface callObject, Class<? extends PageSingle> openObject) {
        this.callObject = callObject;
        this.openObject = openObject;
    }

    public void setExtras(Bundle extras) {
        extrasData = extras;
    }
}
