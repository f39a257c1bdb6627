// Stand-in for play-services-nearby's RangingCapabilities (not served here): the stand-in chip's
// fixed capabilities, distance and azimuth but no elevation.
package com.google.android.gms.nearby.uwb;

import java.util.List;

public final class RangingCapabilities {
    public boolean supportsDistance() { return true; }
    public boolean supportsAzimuthalAngle() { return true; }
    public boolean supportsElevationAngle() { return false; }
    public int getMinRangingInterval() { return 200; }
    public List<Integer> getSupportedConfigIds() { return List.of(1, 4); }
    public List<Integer> getSupportedRangingUpdateRates() { return List.of(1, 2, 3); }
    public List<Integer> getSupportedSlotDurations() { return List.of(1, 2); }
}
