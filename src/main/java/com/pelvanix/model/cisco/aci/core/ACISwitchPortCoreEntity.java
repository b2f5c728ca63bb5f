package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACISwitchPort;

public class ACISwitchPortCoreEntity extends BaseACICoreEntity<ACISwitchPort> {
}
