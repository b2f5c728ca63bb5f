package com.pelvanix.model.core.sdwan;

/**
 * Helpers for SD wan link enum.
 */
public final class SDWanLinkEnum {
    private SDWanLinkEnum() {
    }

    public enum NetworkMode {
        NETWORKMODE_PRIVATE,
        NETWORKMODE_PUBLIC,
        NETWORKMODE_NOT_SET;

    }
}
