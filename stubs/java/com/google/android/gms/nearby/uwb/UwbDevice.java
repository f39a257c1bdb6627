// Stand-in for play-services-nearby's UwbDevice (not served here).
package com.google.android.gms.nearby.uwb;

public final class UwbDevice {
    final UwbAddress address;

    private UwbDevice(UwbAddress address) { this.address = address; }
    public static UwbDevice createForAddress(byte[] address) { return new UwbDevice(new UwbAddress(address)); }
}
