// Stand-in for play-services-nearby's RangingPosition (not served here): one reading; a missing
// measurement is null.
package com.google.android.gms.nearby.uwb;

public final class RangingPosition {
    private final RangingMeasurement distance, azimuth, elevation;
    private final long elapsedRealtimeNanos;

    public RangingPosition(RangingMeasurement distance, RangingMeasurement azimuth, RangingMeasurement elevation, long elapsedRealtimeNanos) {
        this.distance = distance; this.azimuth = azimuth; this.elevation = elevation; this.elapsedRealtimeNanos = elapsedRealtimeNanos;
    }
    public RangingMeasurement getDistance() { return distance; }
    public RangingMeasurement getAzimuth() { return azimuth; }
    public RangingMeasurement getElevation() { return elevation; }
    public long getElapsedRealtimeNanos() { return elapsedRealtimeNanos; }
}
