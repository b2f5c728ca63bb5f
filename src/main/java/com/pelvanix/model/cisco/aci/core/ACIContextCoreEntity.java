package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACIContext;

public class ACIContextCoreEntity extends BaseACICoreEntity<ACIContext> {
}
