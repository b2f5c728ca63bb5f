package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACIApplicationProfile;

/**
 * A Cisco ACI vendor object as its store program receives it, with the canonical object built from it.
 */
public class ACIApplicationProfileCoreEntity extends BaseACICoreEntity<ACIApplicationProfile> {
}
