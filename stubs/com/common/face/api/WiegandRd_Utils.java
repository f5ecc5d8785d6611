package com.common.face.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Stand-in for the TPS970 Wiegand reader: an open reader hands each frame that arrives on the
 * Wiegand input ("value;bits", see receive) to its observers.
 */
public class WiegandRd_Utils extends Observable {
    private static final List<WiegandRd_Utils> OPEN = new ArrayList<>();

    public WiegandRd_Utils(Context context) {
    }

    public boolean isOpen() {
        synchronized (OPEN) {
            if (!OPEN.contains(this)) {
                OPEN.add(this);
            }
        }
        return true;
    }

    public void addListener(WiegandRdlistener listener) {
        addObserver(new WiegandRdObserver(listener));
    }

    public void removeListeners() {
        deleteObservers();
    }

    public void close() {
        synchronized (OPEN) {
            OPEN.remove(this);
        }
    }

    /** A frame arriving on the Wiegand input line, delivered to every open reader. */
    public static void receive(String frame) {
        synchronized (OPEN) {
            for (WiegandRd_Utils reader : OPEN) {
                reader.setChanged();
                reader.notifyObservers(frame);
            }
        }
    }
}
