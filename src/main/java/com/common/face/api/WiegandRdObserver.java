/*
 * Turns Observable notifications into Wiegand listener calls that carry only text, never the
 * Observable itself.
 */
package com.common.face.api;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * Forwards the first ";"-separated field of each update to the Wiegand listener.
 */
public class WiegandRdObserver implements Observer {
    private final static String TAG="WiegandRdObserver";
    private WiegandRdlistener mWiegandRdlistener =null;

    public WiegandRdObserver(WiegandRdlistener wiegandRdlistener){
        mWiegandRdlistener = wiegandRdlistener;
    }

    @Override
    public void update(Observable observable, Object o) {
        String value = o.toString();
        Log.e(TAG, "update: " + value);
        // Only the text before the first semicolon reaches onRecv; a value with no semicolon is
        // passed whole.
        String[] ss = value.split(";");
        String msg = ss[0];

        mWiegandRdlistener.onRecv(msg);
    }
}
