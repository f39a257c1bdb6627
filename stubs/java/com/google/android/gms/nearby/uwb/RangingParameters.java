// Stand-in for play-services-nearby's RangingParameters (not served here).
package com.google.android.gms.nearby.uwb;

import java.util.ArrayList;
import java.util.List;

public final class RangingParameters {
    int sessionId, uwbConfigId, rangingUpdateRate, slotDuration;
    byte[] sessionKeyInfo;
    UwbComplexChannel complexChannel;
    boolean aoaDisabled;
    final List<UwbDevice> peerDevices = new ArrayList<>();

    public static final class Builder {
        private final RangingParameters built = new RangingParameters();

        public Builder setSessionId(int id) { built.sessionId = id; return this; }
        public Builder setUwbConfigId(int id) { built.uwbConfigId = id; return this; }
        public Builder setSessionKeyInfo(byte[] key) { built.sessionKeyInfo = key; return this; }
        public Builder setComplexChannel(UwbComplexChannel channel) { built.complexChannel = channel; return this; }
        public Builder addPeerDevice(UwbDevice device) { built.peerDevices.add(device); return this; }
        public Builder setRangingUpdateRate(int rate) { built.rangingUpdateRate = rate; return this; }
        public Builder setSlotDuration(int duration) { built.slotDuration = duration; return this; }
        public Builder setIsAoaDisabled(boolean disabled) { built.aoaDisabled = disabled; return this; }
        public RangingParameters build() { return built; }
    }
}
