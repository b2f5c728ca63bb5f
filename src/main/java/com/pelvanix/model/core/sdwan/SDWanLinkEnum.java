package com.pelvanix.model.core.sdwan;

/**
 * Helpers for sdwan link enum.
 */
public final class SDWanLinkEnum {
    private SDWanLinkEnum() {
    }

    public enum NetworkMode {
        ;
    }
}
