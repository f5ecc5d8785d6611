// Stand-in for the ArcSoft face SDK (not served): a face feature (FacePixels.FEATURE_SIZE bytes).
package com.arcsoft.face;

public class FaceFeature {
    private byte[] featureData;

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
