package com.pelvanix.model.core;

/**
 * Entity: virtual router port.
 */
public class VirtualRouterPort extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualRouterPort.config";
    private Reference device;
    private Reference numberedInterface;
    private Reference switchPortBase;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Reference getNumberedInterface() {
        return numberedInterface;
    }

    public void setNumberedInterface(Reference numberedInterface) {
        this.numberedInterface = numberedInterface;
    }

    public Reference getSwitchPortBase() {
        return switchPortBase;
    }

    public void setSwitchPortBase(Reference switchPortBase) {
        this.switchPortBase = switchPortBase;
    }
}
