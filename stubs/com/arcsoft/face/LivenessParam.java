// Stand-in for the ArcSoft face SDK (not served): the liveness thresholds for RGB and IR frames.
package com.arcsoft.face;

public class LivenessParam {
    final float rgbThreshold, irThreshold;

    public LivenessParam(float rgbThreshold, float irThreshold) {
        this.rgbThreshold = rgbThreshold;
        this.irThreshold = irThreshold;
    }
}
