package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACIRouterInterface;

public class ACIRouterInterfaceCoreEntity extends BaseACICoreEntity<ACIRouterInterface> {
}
