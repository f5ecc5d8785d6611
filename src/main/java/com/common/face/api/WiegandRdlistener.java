package com.common.face.api;

public interface WiegandRdlistener {
    void onRecv(String value);
}
