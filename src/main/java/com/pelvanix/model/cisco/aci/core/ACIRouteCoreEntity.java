package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACIRoute;

public class ACIRouteCoreEntity extends BaseACICoreEntity<ACIRoute> {
}
