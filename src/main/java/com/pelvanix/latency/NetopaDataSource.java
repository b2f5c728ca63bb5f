package com.pelvanix.latency;

/** The sources of latency data, by the name the latency ids carry (as {@link LatencySource}). */
public enum NetopaDataSource {
    NSXV,
    NSXT
}
