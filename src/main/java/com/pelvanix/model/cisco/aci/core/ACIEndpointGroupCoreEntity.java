package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACIEndpointGroup;

public class ACIEndpointGroupCoreEntity extends BaseACICoreEntity<ACIEndpointGroup> {
}
