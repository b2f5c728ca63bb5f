package com.pelvanix.model.core;

/**
 * What a iswitch port base offers.
 */
public interface ISwitchPortBase {
    public enum SwitchPortType {
        ;
    }
}
