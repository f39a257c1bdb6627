// Stand-in for play-services-nearby's RangingSessionCallback (not served here).
package com.google.android.gms.nearby.uwb;

public interface RangingSessionCallback {
    void onRangingInitialized(UwbDevice device);
    void onRangingResult(UwbDevice device, RangingPosition position);
    void onRangingSuspended(UwbDevice device, int reason);
}
