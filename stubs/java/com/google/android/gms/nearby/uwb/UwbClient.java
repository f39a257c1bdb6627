// Stand-in for play-services-nearby's UwbClient (not served here). The UWB chip is a device: this
// answers with its own fixed capabilities and a random local address, and lets ranging run.
// Readings reach the app only through the RangingSessionCallback handed to startRanging.
package com.google.android.gms.nearby.uwb;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class UwbClient {
    private final UwbAddress address;

    public UwbClient() { byte[] a = new byte[2]; new SecureRandom().nextBytes(a); address = new UwbAddress(a); }
    public Task<Boolean> isAvailable() { return Tasks.forResult(true); }
    public Task<RangingCapabilities> getRangingCapabilities() { return Tasks.forResult(new RangingCapabilities()); }
    public Task<UwbAddress> getLocalAddress() { return Tasks.forResult(address); }
    public Task<UwbComplexChannel> getComplexChannel() {
        return Tasks.forResult(new UwbComplexChannel.Builder().setChannel(9).setPreambleIndex(10).build());
    }
    public Task<Void> startRanging(RangingParameters parameters, RangingSessionCallback callback) {
        for (UwbDevice peer : parameters.peerDevices) callback.onRangingInitialized(peer);
        return Tasks.forResult(null);
    }
    public Task<Void> stopRanging(RangingSessionCallback callback) { return Tasks.forResult(null); }
}
