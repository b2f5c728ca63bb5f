package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACIBridgeDomain;

public class ACIBridgeDomainCoreEntity extends BaseACICoreEntity<ACIBridgeDomain> {
}
