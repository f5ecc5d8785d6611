// Stand-in for the ArcSoft face SDK (not served): a face's turn in degrees.
package com.arcsoft.face;

public class Face3DAngle {
    final float yaw, pitch, roll;

    Face3DAngle(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    public float getRoll() { return roll; }
}
