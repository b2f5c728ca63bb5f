package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACIFabric;

public class ACIFabricCoreEntity extends BaseACICoreEntity<ACIFabric> {
}
