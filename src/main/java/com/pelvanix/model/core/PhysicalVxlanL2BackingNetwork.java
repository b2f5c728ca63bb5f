package com.pelvanix.model.core;

/**
 * A physical vxlan L2 backing network, as part of the model: its network id is the VXLAN id.
 */
public class PhysicalVxlanL2BackingNetwork extends VlanBackingNetwork {
}
