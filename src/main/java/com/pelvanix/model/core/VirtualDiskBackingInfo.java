package com.pelvanix.model.core;

/**
 * A virtual disk backing info, as part of the model.
 */
public class VirtualDiskBackingInfo {
    private DeltaDiskFormat deltaDiskFormat;

    public DeltaDiskFormat getDeltaDiskFormat() {
        return deltaDiskFormat;
    }

    public void setDeltaDiskFormat(DeltaDiskFormat deltaDiskFormat) {
        this.deltaDiskFormat = deltaDiskFormat;
    }
}
