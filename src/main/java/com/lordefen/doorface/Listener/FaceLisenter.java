/*
 * Callbacks that report a face task's progress as pos out of count, its completion or an error.
 */
package com.lordefen.doorface.Listener;

public interface FaceLisenter {
    void Progress(int pos,int count);
    void Complete();
    void Error();
}
