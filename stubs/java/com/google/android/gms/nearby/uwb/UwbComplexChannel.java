// Stand-in for play-services-nearby's UwbComplexChannel (not served here).
package com.google.android.gms.nearby.uwb;

public final class UwbComplexChannel {
    private int channel, preambleIndex;

    public int getChannel() { return channel; }
    public int getPreambleIndex() { return preambleIndex; }

    public static final class Builder {
        private final UwbComplexChannel built = new UwbComplexChannel();

        public Builder setChannel(int channel) { built.channel = channel; return this; }
        public Builder setPreambleIndex(int preambleIndex) { built.preambleIndex = preambleIndex; return this; }
        public UwbComplexChannel build() { return built; }
    }
}
