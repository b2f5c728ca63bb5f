package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACIApplicationProfile;

public class ACIApplicationProfileCoreEntity extends BaseACICoreEntity<ACIApplicationProfile> {
}
