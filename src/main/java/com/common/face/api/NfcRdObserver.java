/*
 * Turns Observable notifications into NFC listener calls by converting each update argument to a
 * string and splitting it into a message and an integer.
 */
package com.common.face.api;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * Parses "data;flag" updates and forwards them to the NFC listener.
 */
public class NfcRdObserver implements Observer {
    private final static String TAG="NfcRdObserver";
    private NfcRdlistener mNfcRdlistener=null;

    public NfcRdObserver(NfcRdlistener nfcRdlistener){
        mNfcRdlistener = nfcRdlistener;
    }

    @Override
    public void update(Observable observable, Object o) {
        String strvalue = o.toString();
        Log.e(TAG, "update: " + strvalue);
        String[] ss = strvalue.split(";");
        String msg = ss[0];
        // A missing second field or non-numeric text throws out of update before the listener is
        // called.
        int is_tib = Integer.parseInt(ss[1]);

        mNfcRdlistener.onSwipe(msg, is_tib);
    }
}
