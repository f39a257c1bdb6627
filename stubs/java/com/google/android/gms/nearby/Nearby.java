// Stand-in for play-services-nearby's Nearby (not served here): hands out the UWB stand-in client.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.uwb.UwbClient;

public final class Nearby {
    private Nearby() { }
    public static UwbClient getUwbControllerClient(Context context) { return new UwbClient(); }
    public static UwbClient getUwbControleeClient(Context context) { return new UwbClient(); }
}
