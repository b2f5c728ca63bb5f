package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACINode;

public class ACINodeCoreEntity extends BaseACICoreEntity<ACINode> {
}
