package com.pelvanix.model.core;

/**
 * What a iswitch port offers.
 */
public interface ISwitchPort {
    public enum ConnectionType {
        ;
    }

    public enum UsageType {
        ;
    }
}
