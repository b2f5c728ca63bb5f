package com.pelvanix.model.cisco.aci.core;

public class ACIPortChannelCoreEntity extends BaseACICoreEntity<ACIPortChannel> {
}
