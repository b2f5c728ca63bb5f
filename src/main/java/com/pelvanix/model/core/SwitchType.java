package com.pelvanix.model.core;

/**
 * Values of switch type.
 */
public enum SwitchType {
    VMWARE_SWITCH_DVS,
    PHYSICAL_SWITCH,
    VMWARE_SWITCH_LOGICAL_SWITCH,
    VMWARE_SWITCH_STANDARD;
}
