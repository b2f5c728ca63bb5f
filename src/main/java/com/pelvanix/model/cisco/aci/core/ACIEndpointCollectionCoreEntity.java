package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACIEndpointCollection;

public class ACIEndpointCollectionCoreEntity extends BaseACICoreEntity<ACIEndpointCollection> {
}
