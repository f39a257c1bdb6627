// Stand-in for play-services-nearby's RangingMeasurement (not served here).
package com.google.android.gms.nearby.uwb;

public final class RangingMeasurement {
    private final float value;

    public RangingMeasurement(float value) { this.value = value; }
    public float getValue() { return value; }
}
