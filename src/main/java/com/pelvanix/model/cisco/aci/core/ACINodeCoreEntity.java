package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACINode;

/**
 * A Cisco ACI vendor object as its store program receives it, with the canonical object built from it.
 */
public class ACINodeCoreEntity extends BaseACICoreEntity<ACINode> {
}
