// Stand-in for the ArcSoft face SDK (not served): the similarity of two features, 0..1.
package com.arcsoft.face;

public class FaceSimilar {
    float score;

    public float getScore() {
        return score;
    }
}
