package com.pelvanix.deployment;

/**
 * Limits of what a deployment (all its platform nodes) verifies: devices, entities and rules.
 */
public class PlatformLimits {

    private final int numDevices;
    private final int veriflowEntityCount;
    private final int veriflowDeviceRuleCount;
    private final int veriflowNetworkRuleCount;

    public PlatformLimits(int numDevices, int veriflowEntityCount, int veriflowDeviceRuleCount,
                          int veriflowNetworkRuleCount) {
        this.numDevices = numDevices;
        this.veriflowEntityCount = veriflowEntityCount;
        this.veriflowDeviceRuleCount = veriflowDeviceRuleCount;
        this.veriflowNetworkRuleCount = veriflowNetworkRuleCount;
    }

    public int getNumDevices() {
        return numDevices;
    }

    public int getVeriflowEntityCount() {
        return veriflowEntityCount;
    }

    /** @return the most rules one device may hold */
    public int getVeriflowDeviceRuleCount() {
        return veriflowDeviceRuleCount;
    }

    /** @return the most rules all devices together may hold */
    public int getVeriflowNetworkRuleCount() {
        return veriflowNetworkRuleCount;
    }
}
