package com.pelvanix.model.cisco.aci.core;

/**
 * A Cisco ACI vendor object as its store program receives it, with the canonical object built from it.
 */
public class ACIPortChannelCoreEntity extends BaseACICoreEntity<ACIPortChannel> {
}
