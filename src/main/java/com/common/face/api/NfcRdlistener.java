package com.common.face.api;

public interface NfcRdlistener {
    void onSwipe(String data, int isTib);
}
