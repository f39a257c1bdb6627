// Stand-in for play-services-nearby's UwbAddress (not served here).
package com.google.android.gms.nearby.uwb;

public final class UwbAddress {
    private final byte[] address;

    public UwbAddress(byte[] address) { this.address = address; }
    public byte[] getAddress() { return address; }
}
